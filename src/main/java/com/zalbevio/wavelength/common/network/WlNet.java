/*
 * Features store one handler per payload type with serverReceiver or clientReceiver, and
 * register(PayloadRegistrar) binds every Wavelength payload's codec to one of two dispatch
 * methods. When a packet arrives, the dispatcher looks up the handler by the payload's type,
 * builds a context and runs the handler through enqueueWork. Handlers are looked up only when a
 * packet arrives, so a handler can be stored before or after register runs. Outgoing packets go
 * straight to the NeoForge distributors, and canSend and canSendC2S report whether the other side
 * has negotiated a given payload type.
 */
package com.zalbevio.wavelength.common.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Gateway between Wavelength and NeoForge networking: features register their
 * handlers and send packets through WlNet, and register(PayloadRegistrar) wires
 * every payload type to the stored handlers.
 */
public final class WlNet {

    private WlNet() {}

    /**
     * Each handler interface has a single method, so handlers can be written as lambdas; dispatch
     * supplies a fresh context for each packet.
     */
    @FunctionalInterface
    public interface ServerHandler<T extends CustomPacketPayload> {
        void handle(T payload, ServerContext ctx);
    }

    @FunctionalInterface
    public interface ClientHandler<T extends CustomPacketPayload> {
        void handle(T payload, ClientContext ctx);
    }

    /** Server-side context: who sent it and the server. */
    public interface ServerContext {
        ServerPlayer player();
        MinecraftServer server();
    }

    /** Client-side context: the client. */
    public interface ClientContext {
        Minecraft client();
    }

    /**
     * The maps are keyed by payload type with wildcard values, so one map can hold handlers of
     * every payload class. Concurrent maps let registration and dispatch lookups run without
     * explicit locking.
     */
    private static final Map<CustomPacketPayload.Type<?>, ServerHandler<?>> SERVER = new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, ClientHandler<?>> CLIENT = new ConcurrentHashMap<>();

    /** Register an inbound-on-server handler for a type. */
    public static <T extends CustomPacketPayload> void serverReceiver(
            CustomPacketPayload.Type<T> type, ServerHandler<T> h) {
        // put replaces any earlier handler for the same type, so the last registration wins.
        SERVER.put(type, h);
    }

    /** Register an inbound-on-client handler for a type. */
    public static <T extends CustomPacketPayload> void clientReceiver(
            CustomPacketPayload.Type<T> type, ClientHandler<T> h) {
        CLIENT.put(type, h);
    }

    // ── Sending ──────────────────────────────────────────────────────

    /** Send a payload from the server to one player. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // No channel check happens here; canSend is the separate test for whether this player's
        // client knows the payload.
        PacketDistributor.sendToPlayer(player, payload);
    }

    /** Send a payload from the client to the server. */
    public static void sendToServer(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }

    /** True if {@code player}'s client registered {@code type} (safe to send). */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // Payloads are registered as optional, so a connected client may lack a channel; the null
        // check covers a player with no connection.
        return player.connection != null && player.connection.hasChannel(type);
    }

    /** Client-side: true if the server registered {@code type}. */
    public static boolean canSendC2S(CustomPacketPayload.Type<?> type) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // getConnection returns null while the client is not connected to a server, which makes
        // this false rather than throwing.
        return conn != null && conn.hasChannel(type);
    }

    // ── Registration ──────────────

    private static void serverDispatch(CustomPacketPayload payload, IPayloadContext ctx) {
        // The payload reports its own type, which selects the handler; a type with no stored
        // handler is dropped after decoding.
        ServerHandler h = SERVER.get(payload.type());
        if (h == null) return;
        // serverDispatch is bound only to playToServer payloads, so the sender is the player on
        // the server side and the cast holds.
        ServerPlayer sp = (ServerPlayer) ctx.player();
        // The player and server are captured before queuing, so the context returns the same
        // references when the work runs later.
        MinecraftServer server = sp.level().getServer();
        // The anonymous ServerContext is built per packet, and the handler runs only when the
        // queued work executes.
        ctx.enqueueWork(() -> h.handle(payload, new ServerContext() {
            @Override public ServerPlayer player() { return sp; }
            @Override public MinecraftServer server() { return server; }
        }));
    }

    private static void clientDispatch(CustomPacketPayload payload, IPayloadContext ctx) {
        ClientHandler h = CLIENT.get(payload.type());
        // A missing handler ends dispatch here; otherwise ClientContext, having one method, is
        // passed as a lambda returning the current client instance.
        if (h == null) return;
        // enqueueWork runs on the client main thread.
        ctx.enqueueWork(() -> h.handle(payload, () -> Minecraft.getInstance()));
    }

    public static void register(PayloadRegistrar registrar) {
        // optional() marks these payloads as not required by the peer, so a connection to a side
        // without them is not refused; this is why the canSend checks exist.
        PayloadRegistrar reg = registrar.optional();

        // S→C
        reg.playToClient(SyncPacket.PLAYER_DATA_SYNC_ID,    SyncPacket.PlayerDataSyncPayload.CODEC,    WlNet::clientDispatch);
        // Each entry pairs an identifier with the codec that decodes it and routes the result to
        // clientDispatch; a new S→C payload needs both a line here and a clientReceiver call, or
        // it is decoded and dropped.
        reg.playToClient(SyncPacket.STAT_DATA_SYNC_ID,      SyncPacket.StatDataSyncPayload.CODEC,      WlNet::clientDispatch);
        reg.playToClient(SyncPacket.PLAYER_LEFT_ID,         SyncPacket.PlayerLeftPayload.CODEC,        WlNet::clientDispatch);
        reg.playToClient(SyncPacket.KNOWN_PLAYERS_S2C_ID,   SyncPacket.KnownPlayersS2CPayload.CODEC,   WlNet::clientDispatch);
        reg.playToClient(SyncPacket.ACTIVITY_SYNC_ID,       SyncPacket.ActivitySyncPayload.CODEC,      WlNet::clientDispatch);
        reg.playToClient(SyncPacket.PLAYER_POS_SYNC_ID,     SyncPacket.PlayerPosSyncPayload.CODEC,     WlNet::clientDispatch);
        reg.playToClient(SyncPacket.FRIEND_NOTIFY_S2C_ID,   SyncPacket.FriendNotifyS2CPayload.CODEC,   WlNet::clientDispatch);
        reg.playToClient(SyncPacket.FRIEND_LIST_SYNC_S2C_ID,SyncPacket.FriendListSyncS2CPayload.CODEC, WlNet::clientDispatch);
        reg.playToClient(SyncPacket.PROJECT_SYNC_ID,        SyncPacket.ProjectSyncPayload.CODEC,       WlNet::clientDispatch);
        reg.playToClient(SyncPacket.PROJECT_REMOVE_S2C_ID,  SyncPacket.ProjectRemoveS2CPayload.CODEC,  WlNet::clientDispatch);
        reg.playToClient(SyncPacket.PROJECT_NOTIFY_S2C_ID,  SyncPacket.ProjectNotifyS2CPayload.CODEC,  WlNet::clientDispatch);
        reg.playToClient(SyncPacket.EVENT_SYNC_ID,          SyncPacket.EventSyncPayload.CODEC,         WlNet::clientDispatch);
        reg.playToClient(SyncPacket.EVENT_REMOVE_S2C_ID,    SyncPacket.EventRemoveS2CPayload.CODEC,    WlNet::clientDispatch);
        reg.playToClient(SyncPacket.DIMENSION_GATE_SYNC_ID, SyncPacket.DimensionGateSyncPayload.CODEC, WlNet::clientDispatch);
        reg.playToClient(SyncPacket.BROADCAST_S2C_ID,       SyncPacket.BroadcastS2CPayload.CODEC,      WlNet::clientDispatch);
        reg.playToClient(SyncPacket.NAMEPLATE_S2C_ID,       SyncPacket.NameplateS2CPayload.CODEC,      WlNet::clientDispatch);
        reg.playToClient(SyncPacket.MODULE_CONFIG_S2C_ID,   SyncPacket.ModuleConfigS2CPayload.CODEC,   WlNet::clientDispatch);
        reg.playToClient(SyncPacket.PERMISSIONS_S2C_ID,     SyncPacket.PermissionsS2CPayload.CODEC,    WlNet::clientDispatch);
        reg.playToClient(SyncPacket.ACTION_REFUSED_S2C_ID,  SyncPacket.ActionRefusedS2CPayload.CODEC,  WlNet::clientDispatch);
        reg.playToClient(SyncPacket.AUDIT_LOG_S2C_ID,       SyncPacket.AuditLogS2CPayload.CODEC,       WlNet::clientDispatch);
        // C→S
        reg.playToServer(SyncPacket.ACTIVITY_REPORT_C2S_ID,      SyncPacket.ActivityReportC2SPayload.CODEC,    WlNet::serverDispatch);
        // All client-to-server payloads go through serverDispatch, so their handlers receive the
        // sending player and the server in their context.
        reg.playToServer(SyncPacket.CLIENT_DATA_PUSH_ID,         SyncPacket.ClientDataPushPayload.CODEC,       WlNet::serverDispatch);
        reg.playToServer(SyncPacket.FRIEND_ACTION_C2S_ID,        SyncPacket.FriendActionC2SPayload.CODEC,      WlNet::serverDispatch);
        reg.playToServer(SyncPacket.PROJECT_UPSERT_C2S_ID,       SyncPacket.ProjectUpsertC2SPayload.CODEC,     WlNet::serverDispatch);
        reg.playToServer(SyncPacket.PROJECT_ACTION_C2S_ID,       SyncPacket.ProjectActionC2SPayload.CODEC,     WlNet::serverDispatch);
        reg.playToServer(SyncPacket.SUBPROJECT_UPSERT_C2S_ID,    SyncPacket.SubprojectUpsertC2SPayload.CODEC,  WlNet::serverDispatch);
        reg.playToServer(SyncPacket.EVENT_UPSERT_C2S_ID,         SyncPacket.EventUpsertC2SPayload.CODEC,       WlNet::serverDispatch);
        reg.playToServer(SyncPacket.EVENT_ACTION_C2S_ID,         SyncPacket.EventActionC2SPayload.CODEC,       WlNet::serverDispatch);
        reg.playToServer(SyncPacket.DIMENSION_GATE_ACTION_C2S_ID,SyncPacket.DimensionGateActionC2SPayload.CODEC, WlNet::serverDispatch);
        reg.playToServer(SyncPacket.BROADCAST_C2S_ID,            SyncPacket.BroadcastC2SPayload.CODEC,         WlNet::serverDispatch);
        reg.playToServer(SyncPacket.NAMEPLATE_C2S_ID,            SyncPacket.NameplateC2SPayload.CODEC,         WlNet::serverDispatch);
        reg.playToServer(SyncPacket.MODULE_SET_C2S_ID,           SyncPacket.ModuleSetC2SPayload.CODEC,         WlNet::serverDispatch);
        reg.playToServer(SyncPacket.PERMISSION_SET_C2S_ID,       SyncPacket.PermissionSetC2SPayload.CODEC,     WlNet::serverDispatch);
    }
}
