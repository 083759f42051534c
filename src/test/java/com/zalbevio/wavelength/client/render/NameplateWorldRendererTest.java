/*
 * Builds the client's world state by hand, without a server: Alice as the local player, Bob as a
 * remote player, and Bob's synced profile in RemotePlayerCache. renderNameDisplays returns one
 * description string per drawn plate. Plates are checked first with Wavelength's designed plates,
 * then with the nameplates module off and a stat badge colouring the name, and last with custom
 * plates off in the config. The finally block restores the config and clears the static caches and
 * modules, so later tests see no leftovers.
 */
package com.zalbevio.wavelength.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.zalbevio.wavelength.client.ServerModules;
import com.zalbevio.wavelength.common.data.RemotePlayerCache;
import com.zalbevio.wavelength.common.data.RemoteStatCache;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.common.network.SyncPacket;
import com.zalbevio.wavelength.config.WavelengthConfig;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Another player's name display as the game draws it, through the mod's mixin. */
class NameplateWorldRendererTest {

    @TempDir Path dir;

    @Test
    void otherPlayersGetWavelengthsPlateWhenCustomPlatesAreOnElseTheGamesTag() {
        Minecraft mc = new Minecraft(GameProfile.offline("Alice"), dir);
        FMLLoader.load(Dist.CLIENT, dir);
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, GameProfile.offline("Alice"));
        RemotePlayer bob = new RemotePlayer(mc.level, GameProfile.offline("Bob"));
        bob.setPos(3, 0, 4);
        mc.level.players().addAll(List.of(mc.player, bob));
        // Bob gets the town Riverside and the rank MAYOR, which the plate shows as "[Mayor]
        // Riverside".
        RemotePlayerCache.put(new SyncPacket.PlayerDataSyncPayload(bob.getUUID(), "Riverside", "MAYOR", "PUBLIC", false, List.of(), ""));
        WavelengthConfig cfg = WavelengthConfig.get();
        // try/finally means a failed assertion still resets the shared config and caches.
        try {
            cfg.customNameplates = true;
            List<String> plates = AvatarRenderer.renderNameDisplays(mc);
            // Only Bob gets a plate, and Alice, the local player, gets none.
            assertEquals(1, plates.size());
            String plate = plates.get(0);
            assertTrue(plate.startsWith("Bob: ") && plate.contains("text \"Bob\""), plate);
            assertTrue(plate.contains("text \"[Mayor] Riverside\""), plate);
            assertTrue(plate.contains("text(wavelength:textures/gui/white.png)"), plate);
            // Without designed plates the name takes the top badge's colour: 300 kills is Silver on
            // the combat ladder (the general one would give Bronze).
            ServerModules.apply(EnumSet.complementOf(EnumSet.of(WlModule.NAMEPLATES)));
            // The third Stats value, 300, is the kill count the comment above refers to.
            RemoteStatCache.put(bob.getUUID(), new SyncPacket.Stats(0, 0, 300, 0, 0, 0, 0));
            String silver = AvatarRenderer.renderNameDisplays(mc).get(0);
            // FFCCCCCC is the Silver colour the name takes.
            assertTrue(silver.contains("text \"Bob\" FFCCCCCC"), silver);

            cfg.customNameplates = false;
            // With custom plates off, the game's own tag is drawn in plain white, FFFFFFFF.
            assertEquals(List.of("Bob: text \"Bob\" FFFFFFFF NORMAL at 0.00,2.30,0.00"), AvatarRenderer.renderNameDisplays(mc));
        } finally {
            cfg.customNameplates = true;
            RemotePlayerCache.clear();
            RemoteStatCache.clear();
            ServerModules.reset();
            mc.level = null;
            mc.player = null;
        }
    }
}
