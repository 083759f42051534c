package com.zalbevio.wavelength.common.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DimensionGateManagerTest {

    @Test
    void linkedGateFlipsWhileItsEventRunsAndIsKeptOnDisk(@TempDir Path dir) throws Exception {
        Method setGameDir = FMLPaths.class.getDeclaredMethod("setGameDir", Path.class);
        setGameDir.setAccessible(true);
        setGameDir.invoke(null, dir);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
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
        assertFalse(DimensionGateManager.gate("nether").linked());
    }
}
