/*
 * Runs a dedicated server on its own thread in a temp directory, with Bob and Dave listed as ops.
 * Players connect as in-memory Peers that send real payloads and decode the replies they are sent.
 * Each Peer's constructor logs in and blocks until its first friend list arrives, so the player is
 * joined before a test uses it. Tests send from one Peer and poll another's received payloads with
 * await. They cover friend requests, activity relay, broadcasts, module toggles with their audit
 * log, and permission grants, and most compare an op with Carol, who is not one.
 */
package com.zalbevio.wavelength;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalbevio.wavelength.common.network.SyncPacket;
import com.zalbevio.wavelength.common.network.SyncPacket.Named;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A dedicated server with Wavelength, and clients (Bob and Dave ops, Carol not) sending real payloads. */
class ServerHandlersTest {

    @TempDir Path dir;
    private MinecraftServer server;
    private Thread thread;
    private Peer bob, carol;

    @BeforeEach
    void start() throws Exception {
        // The loader is set up for the dedicated-server side before the server is built.
        FMLLoader.load(Dist.DEDICATED_SERVER, dir);
        Files.createDirectories(dir.resolve("world"));
        // ops.txt is written before the server is created, which is how Bob and Dave are ops and
        // Carol is not.
        Files.write(dir.resolve("world/ops.txt"), List.of("Bob", "Dave"));
        server = new MinecraftServer(dir.resolve("world"));
        // The server's run loop gets its own thread, while the test thread connects peers and
        // polls.
        thread = new Thread(server::run);
        thread.start();
        bob = new Peer("Bob");
        carol = new Peer("Carol");
    }

    @AfterEach
    void stop() throws InterruptedException {
        server.halt();
        // Joining after halt makes sure the old server has stopped before the next test starts.
        thread.join();
    }

    @Test
    void friendRequestAcceptedKeepsBothListsInStep() {
        bob.send(new SyncPacket.FriendActionC2SPayload(carol.uuid, "REQUEST"));
        // Peer.await searches every payload received so far, not just the newest, so the order
        // among payloads of the same type is never checked.
        carol.await(SyncPacket.FriendNotifyS2CPayload.class, n -> n.kind().equals("REQUEST") && n.name().equals("Bob"));
        carol.await(SyncPacket.FriendListSyncS2CPayload.class, l -> l.incoming().equals(List.of(new Named(bob.uuid, "Bob"))));
        carol.send(new SyncPacket.FriendActionC2SPayload(bob.uuid, "ACCEPT"));
        bob.await(SyncPacket.FriendNotifyS2CPayload.class, n -> n.kind().equals("ACCEPT") && n.from().equals(carol.uuid));
        // After the accept, Bob's list must hold Carol as a friend with no outgoing request left.
        // Carol's list, checked next, must hold no incoming one.
        bob.await(SyncPacket.FriendListSyncS2CPayload.class, l -> l.friends().equals(List.of(new Named(carol.uuid, "Carol"))) && l.outgoing().isEmpty());
        carol.await(SyncPacket.FriendListSyncS2CPayload.class, l -> l.friends().equals(List.of(new Named(bob.uuid, "Bob"))) && l.incoming().isEmpty());
    }

    @Test
    void activityIsRelayedButAGhostLooksIdle() {
        carol.send(new SyncPacket.ActivityReportC2SPayload("MINING"));
        // Carol is not op, yet her activity is still relayed to Bob.
        bob.await(SyncPacket.ActivitySyncPayload.class, a -> a.uuid().equals(carol.uuid) && a.activity().equals("MINING"));
        // The third field set to GHOST is what the test name calls a ghost, and the stats are all
        // zero.
        carol.send(new SyncPacket.ClientDataPushPayload("", "NONE", "GHOST", false, List.of(), "", new SyncPacket.Stats(0, 0, 0, 0, 0, 0, 0)));
        carol.send(new SyncPacket.ActivityReportC2SPayload("BUILDING"));
        // Once she is a ghost, her BUILDING report reaches Bob as IDLE.
        bob.await(SyncPacket.ActivitySyncPayload.class, a -> a.uuid().equals(carol.uuid) && a.activity().equals("IDLE"));
    }

    @Test
    void anOpsBroadcastReachesEveryoneAndOthersAreRefused() {
        bob.send(new SyncPacket.BroadcastC2SPayload("Build night at spawn"));
        carol.await(SyncPacket.BroadcastS2CPayload.class, b -> b.senderName().equals("Bob") && b.message().equals("Build night at spawn"));
        carol.send(new SyncPacket.BroadcastC2SPayload("me too"));
        // Any refusal counts, and its contents are not checked.
        carol.await(SyncPacket.ActionRefusedS2CPayload.class, r -> true);
        // This runs after Carol's refusal arrived, so it shows her message had not been broadcast
        // to Bob by then.
        assertTrue(bob.got.stream().noneMatch(p -> p instanceof SyncPacket.BroadcastS2CPayload b && b.message().equals("me too")));
    }

    @Test
    void moduleToggleReachesEveryClientAndIsAuditedForThePermitted() {
        bob.send(new SyncPacket.ModuleSetC2SPayload("friends", false));
        // Turning one module off leaves the others, such as town, in the config that every client
        // is sent.
        carol.await(SyncPacket.ModuleConfigS2CPayload.class, m -> !m.enabled().contains("friends") && m.enabled().contains("town"));
        // The newest audit entry is expected at index 0.
        bob.await(SyncPacket.AuditLogS2CPayload.class, a -> !a.entries().isEmpty() && a.entries().get(0).action().equals("Friends turned off"));
        // Carol, who is not op, is never sent the audit log.
        assertTrue(carol.got.stream().noneMatch(p -> p instanceof SyncPacket.AuditLogS2CPayload));
        // An op joining later is sent the log.
        new Peer("Dave").await(SyncPacket.AuditLogS2CPayload.class, a -> !a.entries().isEmpty() && a.entries().get(0).actor().equals("Bob"));
    }

    @Test
    void onlyAnOpGrantsAndTheGranteesToolsFollow() {
        // Carol granting a permission to herself is refused because she is not op.
        carol.send(new SyncPacket.PermissionSetC2SPayload(carol.uuid, "broadcast", true));
        carol.await(SyncPacket.ActionRefusedS2CPayload.class, r -> true);
        bob.send(new SyncPacket.PermissionSetC2SPayload(carol.uuid, "broadcast", true));
        // After Bob's grant, Carol's permission list holds exactly broadcast.
        carol.await(SyncPacket.PermissionsS2CPayload.class, p -> p.player().equals(carol.uuid) && p.permissions().equals(List.of("broadcast")));
        bob.await(SyncPacket.AuditLogS2CPayload.class, a -> !a.entries().isEmpty() && a.entries().get(0).action().equals("Granted Broadcast to Carol"));
        carol.send(new SyncPacket.BroadcastC2SPayload("now I can"));
        // The grant now lets Carol broadcast, which the broadcast test shows is refused without
        // it.
        bob.await(SyncPacket.BroadcastS2CPayload.class, b -> b.message().equals("now I can"));
    }

    /**
     * Only the payload types listed here are decoded, so await can match only these eight kinds,
     * and any other id a Peer receives is dropped.
     */
    private static final Map<Identifier, StreamCodec<RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> S2C = Map.of(
            SyncPacket.FRIEND_NOTIFY_S2C_ID.id(), SyncPacket.FriendNotifyS2CPayload.CODEC,
            SyncPacket.FRIEND_LIST_SYNC_S2C_ID.id(), SyncPacket.FriendListSyncS2CPayload.CODEC,
            SyncPacket.ACTIVITY_SYNC_ID.id(), SyncPacket.ActivitySyncPayload.CODEC,
            SyncPacket.BROADCAST_S2C_ID.id(), SyncPacket.BroadcastS2CPayload.CODEC,
            SyncPacket.MODULE_CONFIG_S2C_ID.id(), SyncPacket.ModuleConfigS2CPayload.CODEC,
            SyncPacket.PERMISSIONS_S2C_ID.id(), SyncPacket.PermissionsS2CPayload.CODEC,
            SyncPacket.ACTION_REFUSED_S2C_ID.id(), SyncPacket.ActionRefusedS2CPayload.CODEC,
            SyncPacket.AUDIT_LOG_S2C_ID.id(), SyncPacket.AuditLogS2CPayload.CODEC);

    /** A client with Wavelength's channels: logs in, keeps the payloads above that it is sent, sends its own. */
    private final class Peer {
        final java.util.UUID uuid;
        final List<CustomPacketPayload> got = new CopyOnWriteArrayList<>();
        private final Connection conn;

        Peer(String name) {
            // The id comes from the name, and tests pass it as a target, for example carol.uuid in
            // Bob's friend request.
            uuid = com.mojang.authlib.GameProfile.offline(name).id();
            Connection[] pair = Connection.memoryPair();
            conn = pair[0];
            // Each payload arrives as an id string followed by a length-prefixed body. The body is
            // read whatever the id is and decoded only when S2C has a codec for it.
            conn.setHandler((kind, buf) -> {
                if (!kind.equals("payload")) return;
                var codec = S2C.get(Identifier.parse(buf.readUtf()));
                byte[] bytes = buf.readBytes(buf.readVarInt());
                if (codec != null) got.add(codec.decode(new RegistryFriendlyByteBuf(bytes)));
            }, () -> { });
            server.connect(pair[1]);
            conn.login(name, PayloadRegistrar.channels());
            // Joined once its friend list arrived.
            await(SyncPacket.FriendListSyncS2CPayload.class, l -> true);
        }

        /**
         * The payload is written for Wavelength's channel exactly as a client would send it.
         */
        void send(CustomPacketPayload p) { conn.send("payload", buf -> PayloadRegistrar.write(buf, p, false)); }

        <T> void await(Class<T> type, Predicate<T> ok) {
            // The deadline is 5 s. The server runs its own thread, so this wait only spins, unlike
            // Singleplayer.await, which drives the client's tasks.
            long end = System.currentTimeMillis() + 5000;
            while (got.stream().noneMatch(p -> type.isInstance(p) && ok.test(type.cast(p)))) {
                // The failure message lists everything received, to show what arrived instead.
                if (System.currentTimeMillis() > end) throw new AssertionError("no matching " + type.getSimpleName() + " in " + got);
                Thread.onSpinWait();
            }
        }
    }
}
