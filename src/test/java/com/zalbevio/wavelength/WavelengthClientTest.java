package com.zalbevio.wavelength;

import static com.zalbevio.wavelength.Singleplayer.await;
import static com.zalbevio.wavelength.Singleplayer.drawn;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalbevio.wavelength.client.ServerModules;
import com.zalbevio.wavelength.client.gui.WavelengthScreen;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.common.network.SyncPacket;
import com.zalbevio.wavelength.common.network.WlNet;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;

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
        mc = Singleplayer.join(dir);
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
        assertTrue(drawn(mc, "Mining Leaderboard"));
        Main.run(mc, "key 16");
        assertFalse(mc.screen instanceof WavelengthScreen);
    }

    @Test
    void serverModulesReachTheClientThroughTheCodec() {
        MinecraftServer server = mc.getSingleplayerServer();
        server.execute(() -> WlNet.send(server.getPlayerList().getPlayers().get(0),
                new SyncPacket.ModuleConfigS2CPayload(List.of("town"))));
        await(mc, () -> !ServerModules.isEnabled(WlModule.STATS));
        assertTrue(ServerModules.isEnabled(WlModule.TOWN));
    }
}
