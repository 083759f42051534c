/*
 * Exercises the project handlers end to end. Alice, hosting singleplayer, creates projects through
 * the menu, the quick-project key or a direct upsert. Carol joins the same integrated server as a
 * bare in-memory connection and sends a join request or a delete. Checks read the client and
 * server project stores, what the last frame drew, and the payload ids Carol was sent. Carol is
 * connected only by carolSends, so quit closes her only when a test used her.
 */
package com.zalbevio.wavelength;

import static com.zalbevio.wavelength.Singleplayer.await;
import static com.zalbevio.wavelength.Singleplayer.drawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mojang.authlib.GameProfile;
import com.zalbevio.wavelength.client.gui.QuickProjectScreen;
import com.zalbevio.wavelength.common.data.ClientProjectCache;
import com.zalbevio.wavelength.common.data.ProjectData;
import com.zalbevio.wavelength.common.data.ServerProjects;
import com.zalbevio.wavelength.common.network.SyncPacket;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Draw;
import net.minecraft.client.main.Main;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Alice hosts singleplayer (op) and plays through the client; Carol joins her server as a bare connection. */
class ProjectHandlersTest {

    @TempDir Path dir;
    private Minecraft mc;
    private UUID alice;
    private Connection carol;
    /** The payload ids Carol received. */
    private final List<String> carolGot = new CopyOnWriteArrayList<>();

    @BeforeEach
    void join() {
        mc = Singleplayer.join(dir);
        alice = mc.player.getUUID();
    }

    @AfterEach
    void quit() {
        // carol stays null in tests that never call carolSends.
        if (carol != null) carol.close();
        mc.stop();
    }

    @Test
    void teamProjectFromTheTabTakesAJoinRequestAcceptedFromTheToast() {
        run("key 16", "tick", "tick", "click 100 171", "tick", "click 760 76", "tick");   // Projects, + Create Project
        run("click 300 132", "type Castle", "scroll 450 300 -5", "tick", "click 301 369", "tick", "click 515 473");   // name, Public, Create
        await(mc, () -> ClientProjectCache.getAllByOwner(alice).size() == 1);
        ProjectData p = ClientProjectCache.getAllByOwner(alice).get(0);
        assertEquals("TEAM", p.collaboration);

        carolSends(new SyncPacket.ProjectActionC2SPayload(p.id, "REQUEST_JOIN", ""));
        // Ticking inside the wait renders new frames, so drawn can see the toast once it appears.
        await(mc, () -> { mc.tick(); return drawn(mc, "Carol wants to join \"Castle\"."); });
        // The toast text shows before the toast settles, so the test ticks for another 500 ms
        // before reading the Accept button's position from the frame.
        long slid = System.currentTimeMillis() + 500;   // the toast slides in
        await(mc, () -> { mc.tick(); return System.currentTimeMillis() > slid; });
        Draw accept = mc.frame.frame().stream().filter(d -> "Accept".equalsIgnoreCase(d.text())).findFirst().orElseThrow();
        // The click lands 5 px right of where the Accept label starts, on its y.
        run("click " + (accept.x() + 5) + " " + accept.y());
        // GameProfile.offline derives the id from the name, and the test relies on it matching the
        // id Carol was given when she logged in as "Carol".
        await(mc, () -> ClientProjectCache.get(p.id).isCollaborator(GameProfile.offline("Carol").id()));
        // Accepting also leaves no pending join request behind.
        assertEquals(List.of(), ClientProjectCache.get(p.id).pendingJoins);
    }

    @Test
    void quickProjectKeyOpensTheScreenAndEnterCreatesTheProject() {
        run("key 17", "tick");
        assertInstanceOf(QuickProjectScreen.class, mc.screen);
        // The typed name is submitted with key 40; after that the project exists and the quick
        // screen has closed.
        run("type Farm", "key 40");
        await(mc, () -> ClientProjectCache.getAllByOwner(alice).size() == 1);
        assertEquals("Farm", ClientProjectCache.getAllByOwner(alice).get(0).name);
        assertFalse(mc.screen instanceof QuickProjectScreen);
    }

    @Test
    void anotherPlayersUnpermittedDeleteIsRefused() {
        // Alice is the owner and sends the upsert straight over the client channel, without going
        // through a screen.
        ClientPacketDistributor.sendToServer(new SyncPacket.ProjectUpsertC2SPayload(true, "", "Tower", "", 0, new ArrayList<>(),
                false, 0L, 64L, 0L, "SOLO", new ArrayList<>(), false, "PUBLIC"));
        await(mc, () -> ClientProjectCache.getAllByOwner(alice).size() == 1);
        String id = ClientProjectCache.getAllByOwner(alice).get(0).id;

        carolSends(new SyncPacket.ProjectActionC2SPayload(id, "DELETE", ""));
        // Carol neither owns the project nor is op, so the server answers with action_refused.
        await(mc, () -> carolGot.contains("wavelength:action_refused"));
        // The project survives both on the server and in Alice's synced cache.
        assertNotNull(ServerProjects.get(id));
        assertNotNull(ClientProjectCache.get(id));
    }

    /** Carol logs in with every Wavelength channel, then sends the payload as her client would. */
    private void carolSends(CustomPacketPayload payload) {
        MinecraftServer server = mc.getSingleplayerServer();
        Connection[] pair = Connection.memoryPair();
        carol = pair[0];
        // Only the leading id of each payload is recorded, into carolGot.
        carol.setHandler((kind, buf) -> { if (kind.equals("payload")) carolGot.add(buf.readUtf()); }, () -> { });
        server.connect(pair[1]);
        carol.login("Carol", PayloadRegistrar.channels());
        // Two listed players means Carol has joined, so the payload is not sent before the server
        // knows her.
        await(mc, () -> server.getPlayerList().getPlayers().size() == 2);
        carol.send("payload", buf -> PayloadRegistrar.write(buf, payload, false));
    }

    private void run(String... commands) {
        for (String c : commands) {
            // "tick" advances the client one tick, and any other string goes to Main.run as an
            // input line.
            if (c.equals("tick")) mc.tick();
            else Main.run(mc, c);
        }
    }
}
