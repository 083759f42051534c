/*
 * Checks that a dimension gate linked to an event opens while that event runs and closes when it
 * ends, reloading from disk after each change to show the state was saved.
 */
package com.zalbevio.wavelength.common.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DimensionGateManagerTest {

    @Test
    void linkedGateFlipsWhileItsEventRunsAndIsKeptOnDisk(@TempDir Path dir) {
        // Points the loader at a temporary directory, so saved gates land there.
        FMLLoader.load(Dist.DEDICATED_SERVER, dir);
        DimensionGateManager.load();

        DimensionGateManager.set("end", false, "", "", false);
        DimensionGateManager.set("nether", false, "ev1", "Raid", false);
        assertFalse(DimensionGateManager.isNetherOpen());
        DimensionGateManager.eventStarted("ev1");
        DimensionGateManager.load();
        assertTrue(DimensionGateManager.isNetherOpen());
        assertFalse(DimensionGateManager.isEndOpen());

        DimensionGateManager.eventEnded("ev1");
        DimensionGateManager.load();
        assertFalse(DimensionGateManager.isNetherOpen());
        // Ending the event unlinks the gate as well as closing it.
        assertFalse(DimensionGateManager.gate("nether").linked());
    }
}
