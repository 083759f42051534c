/*
 * Plays Alice's singleplayer client through Main.run input lines and ticks. It checks what the
 * menu draws, what the client caches keep after another player leaves, and how a module list sent
 * by the integrated server is applied. Carol appears only as a bare in-memory connection to the
 * same server.
 */
package com.zalbevio.wavelength;

import static com.zalbevio.wavelength.Singleplayer.await;
import static com.zalbevio.wavelength.Singleplayer.drawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.zalbevio.wavelength.client.ServerModules;
import com.zalbevio.wavelength.client.gui.WavelengthScreen;
import com.zalbevio.wavelength.common.data.PersistentPlayerCache;
import com.zalbevio.wavelength.common.data.RemoteStatCache;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.common.network.SyncPacket;
import com.zalbevio.wavelength.common.network.WlNet;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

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
        // Five positions 100 blocks apart along z take Alice 400 blocks in all, the distance the
        // leaderboard later shows as "400 m". A tick after each move lets the client record it.
        for (String line : List.of("move 0 64 0", "move 0 64 100", "move 0 64 200", "move 0 64 300", "move 0 64 400")) {
            Main.run(mc, line);
            mc.tick();
        }
        // key 16 opens the Wavelength screen, and two more ticks run before the first click.
        Main.run(mc, "key 16");
        mc.tick();
        assertInstanceOf(WavelengthScreen.class, mc.screen);
        mc.tick();
        mc.tick();
        Main.run(mc, "click 100 83");    // the sidebar's Players
        Main.run(mc, "click 506 315");   // its visibility pill
        mc.tick();
        // The visibility pill's popover drew Friends Only.
        assertTrue(drawn(mc, "Friends Only"));
        Main.run(mc, "key 41");          // Esc closes the popover first
        Main.run(mc, "click 100 141");   // the sidebar's Leaderboard
        mc.tick();
        assertTrue(drawn(mc, "Mining Leaderboard"));
        assertTrue(drawn(mc, "400 m"));
        // The same key closes the menu again.
        Main.run(mc, "key 16");
        assertFalse(mc.screen instanceof WavelengthScreen);
    }

    @Test
    void aPlayerWhoLeftKeepsTheirLastSyncedProfileAndStats() {
        Connection[] carol = Connection.memoryPair();
        // The handler ignores everything, because Carol only needs to be a joined player.
        carol[0].setHandler((kind, buf) -> { }, () -> { });
        mc.getSingleplayerServer().connect(carol[1]);
        carol[0].login("Carol", PayloadRegistrar.channels());
        UUID id = GameProfile.offline("Carol").id();
        // Carol must be on the roster before her push, so that her data is tied to a known player.
        await(mc, () -> PersistentPlayerCache.inCurrentRoster(id));
        carol[0].send("payload", buf -> PayloadRegistrar.write(buf, new SyncPacket.ClientDataPushPayload("Oakwood", "BUILDER",
                "PUBLIC", false, List.of(), "Hi", new SyncPacket.Stats(50_000, 0, 0, 0, 0, 0, 0)), false));
        await(mc, () -> RemoteStatCache.get(id) != null && RemoteStatCache.get(id).blocksMined == 50_000);
        carol[0].close();
        // Her live stat entry is dropped once she disconnects.
        await(mc, () -> RemoteStatCache.get(id) == null);
        // PersistentPlayerCache still holds her last pushed profile and stats.
        PersistentPlayerCache.Entry seen = PersistentPlayerCache.get(id);
        assertEquals(50_000, seen.blocksMined);
        assertEquals("Hi", seen.description);
        // The rank BUILDER and the town Oakwood combine into the line "[Builder] Oakwood".
        assertEquals("[Builder] Oakwood", seen.rankLine());
    }

    @Test
    void serverModulesReachTheClientThroughTheCodec() {
        MinecraftServer server = mc.getSingleplayerServer();
        // The send runs on the server thread through execute and goes to Alice, the only player.
        server.execute(() -> WlNet.send(server.getPlayerList().getPlayers().get(0),
                new SyncPacket.ModuleConfigS2CPayload(List.of("town"))));
        // Only "town" is listed, so STATS ends up disabled, and the wait ends once the client
        // shows that.
        await(mc, () -> !ServerModules.isEnabled(WlModule.STATS));
        assertTrue(ServerModules.isEnabled(WlModule.TOWN));
    }
}
