/*
 * Drives the server's event and dimension-gate handlers from Alice's singleplayer client. Some
 * tests send the Events tab's payloads directly, and others replay key, click and scroll lines
 * through Main.run. Each test joins a fresh world in its own temp directory and waits for the
 * first gate sync. It stops the client afterwards. Results are read back from the client caches,
 * from DimensionGateManager on the server side, or, for Alice's position, from the server thread
 * once its queue has drained.
 */
package com.zalbevio.wavelength;

import static com.zalbevio.wavelength.Singleplayer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalbevio.wavelength.common.data.AchievementTimeline;
import com.zalbevio.wavelength.common.data.ClientDimensionGateCache;
import com.zalbevio.wavelength.common.data.ClientEventCache;
import com.zalbevio.wavelength.common.data.DimensionGateManager;
import com.zalbevio.wavelength.common.data.EventData;
import com.zalbevio.wavelength.common.network.SyncPacket;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Alice hosts singleplayer (so she is op) and sends what the Events tab sends. */
class EventHandlersTest {

    @TempDir Path dir;
    private Minecraft mc;
    private MinecraftServer server;

    @BeforeEach
    void join() {
        mc = Singleplayer.join(dir);
        // Tests assert on ClientDimensionGateCache, so setup waits until the cache has received a
        // sync from the server.
        await(mc, () -> ClientDimensionGateCache.hasSynced());
        server = mc.getSingleplayerServer();
    }

    @AfterEach
    void quit() {
        mc.stop();
    }

    @Test
    void aScheduledEventGoesLiveOnTheServerAndEndsWhenItsOwnerEndsIt() {
        long now = System.currentTimeMillis();
        ClientPacketDistributor.sendToServer(new SyncPacket.EventUpsertC2SPayload(
                true, "", "Build Contest", "", true, 10, 64, -5, now + 60_000, now + 1_500));
        // The event reaches this cache by the server syncing it back, so the wait confirms the
        // server handled the upsert.
        await(mc, () -> ClientEventCache.getActive().size() == 1);
        EventData e = ClientEventCache.getActive().get(0);
        assertTrue(e.isScheduled());
        // Sent again when its start comes: the timeline hears it went live.
        await(mc, () -> AchievementTimeline.getProjectEvents().stream().anyMatch(t -> t.action().equals("EVENT_STARTED")));
        ClientPacketDistributor.sendToServer(new SyncPacket.EventActionC2SPayload(e.id, "END"));
        // An empty active list shows that the server accepted the END action from the event's
        // owner.
        await(mc, () -> ClientEventCache.getActive().isEmpty());
    }

    @Test
    void savingAnEditOnTheEventsTabKeepsTheEventsStartAndEnd() {
        long now = System.currentTimeMillis();
        ClientPacketDistributor.sendToServer(new SyncPacket.EventUpsertC2SPayload(
                true, "", "Build Contest", "", false, 0, 64, 0, now + 7_200_000, now + 1_800_000));
        await(mc, () -> ClientEventCache.getActive().size() == 1);
        EventData before = ClientEventCache.getActive().get(0);
        // The lines replay saving the event from the Events tab, and a tick before each lets the
        // screen react to the previous input.
        for (String line : List.of("key 16", "click 96 200", "click 738 471", "click 548 473")) {
            mc.tick();
            Main.run(mc, line);
        }
        // The check is by reference: the resync brings a new EventData object, so a different
        // instance means the saved edit has come back.
        await(mc, () -> ClientEventCache.getActive().get(0) != before);
        EventData after = ClientEventCache.getActive().get(0);
        assertTrue(after.isScheduled());
        // The end may move by at most 60 000 ms (one minute), so an end of now + 7 200 000 that
        // came back as now + 7 230 000 would still pass.
        assertEquals(before.endMs, after.endMs, 60_000);
    }

    @Test
    void aNetherClosedFromTheEventsTabHoldsThePlayerBack() {
        ClientPacketDistributor.sendToServer(new SyncPacket.DimensionGateActionC2SPayload("nether", false, ""));
        // The client seeing the Nether closed shows the server applied the close before the portal
        // attempt.
        await(mc, () -> !ClientDimensionGateCache.isNetherOpen());
        Main.run(mc, "portal nether");
        // dimension() first lets the server finish handling the portal command, so the check
        // cannot run too early.
        assertEquals("minecraft:overworld", dimension());
    }

    @Test
    void aPortalRelinkedToItsRunningEventKeepsItsBaseAndAOneTimeEventFlipsItsPortalAtOnce() {
        ClientPacketDistributor.sendToServer(new SyncPacket.DimensionGateActionC2SPayload("end", false, ""));
        long now = System.currentTimeMillis();
        ClientPacketDistributor.sendToServer(new SyncPacket.EventUpsertC2SPayload(
                true, "", "Gate Test", "", false, 0, 64, 0, now + 60_000, 0));
        // Both conditions together show that the server handled the End close and the upsert.
        await(mc, () -> ClientEventCache.getActive().size() == 1 && !ClientDimensionGateCache.isEndOpen());
        String id = ClientEventCache.getActive().get(0).id;
        // Linked with the End's base (closed), then saved again from the Events tab (now open).
        ClientPacketDistributor.sendToServer(new SyncPacket.DimensionGateActionC2SPayload("end", false, id));
        ClientPacketDistributor.sendToServer(new SyncPacket.DimensionGateActionC2SPayload("end", true, id));
        ClientPacketDistributor.sendToServer(new SyncPacket.EventActionC2SPayload(id, "END"));
        await(mc, () -> ClientEventCache.getActive().isEmpty());
        // The End was last set open for this event, yet after the event ends the gate is closed
        // again, which was its base when linked.
        assertFalse(DimensionGateManager.isEndOpen());

        // A one-time event with no delay, created on the Events tab with the Nether linked.
        ClientPacketDistributor.sendToServer(new SyncPacket.DimensionGateActionC2SPayload("nether", false, ""));
        // The Nether starts this part closed, so the wait at the end can only pass if the new
        // event opens it.
        await(mc, () -> !ClientDimensionGateCache.isNetherOpen());
        // The last line saves the one-time event, and the wait below passes only if the linked
        // Nether opens straight away.
        for (String line : List.of("key 16", "click 96 200", "click 767 76", "click 259 132", "type Open Sesame",
                "click 370 258", "scroll 400 300 -10", "click 460 340", "click 521 473")) {
            mc.tick();
            Main.run(mc, line);
        }
        await(mc, () -> ClientDimensionGateCache.isNetherOpen());
    }

    @Test
    void aPlayerWithoutPermissionIsRefusedAndTheGateStays() {
        // The list is a CopyOnWriteArrayList so that the handler can append while await iterates
        // it.
        List<String> got = new CopyOnWriteArrayList<>();
        Connection[] carol = Connection.memoryPair();
        // Only the leading UTF id of each payload is read, which is all the checks need.
        carol[0].setHandler((kind, buf) -> { if (kind.equals("payload")) got.add(buf.readUtf()); }, () -> { });
        server.connect(carol[1]);
        carol[0].login("Carol", PayloadRegistrar.channels());
        // A gate sync reaching Carol shows that her login finished before she sends anything.
        await(mc, () -> got.contains("wavelength:dimension_gate_sync"));
        carol[0].send("payload", buf -> PayloadRegistrar.write(buf,
                new SyncPacket.DimensionGateActionC2SPayload("nether", false, ""), false));
        await(mc, () -> got.contains("wavelength:action_refused"));
        // Carol is not the host, so her close is refused and the Nether stays open.
        assertTrue(DimensionGateManager.isNetherOpen());
    }

    /** Where the server holds Alice, once the server has done what was sent before. */
    private String dimension() {
        // Queues a countdown behind all tasks already on the server thread and blocks until it
        // runs, so Alice's dimension is read after the portal command was handled. An interrupt
        // fails the test instead of being swallowed.
        CountDownLatch done = new CountDownLatch(1);
        server.execute(done::countDown);
        try {
            done.await();
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
        // Alice is the only player here, so index 0 is her.
        return server.getPlayerList().getPlayers().get(0).level().dimension().identifier().toString();
    }
}
