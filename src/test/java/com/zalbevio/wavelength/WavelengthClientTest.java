package com.zalbevio.wavelength;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.zalbevio.wavelength.client.ServerModules;
import com.zalbevio.wavelength.client.gui.WavelengthScreen;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.common.network.SyncPacket;
import com.zalbevio.wavelength.common.network.WlNet;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A singleplayer client, driven as a player would through the client commands. */
class WavelengthClientTest {

    @TempDir Path dir;
    private Minecraft mc;

    @BeforeEach
    void join() {
        mc = new Minecraft(GameProfile.offline("Alice"), dir);
        FMLLoader.load(Dist.CLIENT, dir);
        mc.startSingleplayer();
        await(() -> mc.player != null);
    }

    @AfterEach
    void quit() {
        mc.stop();
    }

    @Test
    void menuKeyOpensTheMenuAndASidebarTabShowsItsBody() {
        Main.run(mc, "key 16");
        mc.tick();
        assertInstanceOf(WavelengthScreen.class, mc.screen);
        mc.tick();
        mc.tick();
        Main.run(mc, "click 100 141");   // the sidebar's Leaderboard
        mc.tick();
        assertTrue(drawn("Mining Leaderboard"));
        Main.run(mc, "key 16");
        assertFalse(mc.screen instanceof WavelengthScreen);
    }

    @Test
    void serverModulesReachTheClientThroughTheCodec() {
        MinecraftServer server = mc.getSingleplayerServer();
        server.execute(() -> WlNet.send(server.getPlayerList().getPlayers().get(0),
                new SyncPacket.ModuleConfigS2CPayload(List.of("town"))));
        await(() -> !ServerModules.isEnabled(WlModule.STATS));
        assertTrue(ServerModules.isEnabled(WlModule.TOWN));
    }

    private boolean drawn(String text) {
        return mc.frame.frame().stream().anyMatch(d -> text.equalsIgnoreCase(d.text()));
    }

    /** Runs the client's queued work until the condition holds (5 s at most). */
    private void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            mc.runAllTasks();
            Thread.onSpinWait();
        }
    }
}
