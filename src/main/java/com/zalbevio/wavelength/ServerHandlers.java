package com.zalbevio.wavelength;

import com.zalbevio.wavelength.common.data.ActivityType;
import com.zalbevio.wavelength.common.data.PrivacyMode;
import com.zalbevio.wavelength.common.data.ServerAuditLog;
import com.zalbevio.wavelength.common.data.ServerFriends;
import com.zalbevio.wavelength.common.data.ServerModuleConfig;
import com.zalbevio.wavelength.common.data.ServerPermissions;
import com.zalbevio.wavelength.common.data.ServerProfileData;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.common.data.WlPermission;
import com.zalbevio.wavelength.common.network.SyncPacket;
import com.zalbevio.wavelength.common.network.WlNet;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/**
 * The server's side of what players do together and of its administration: friends, the activity
 * relay, broadcasts, module toggles, permission grants and the audit log. Wired up by
 * {@link Wavelength}; every answer goes through {@link Wavelength#sendIfAble}.
 */
final class ServerHandlers {

    /** Each online player's last reported activity (an ActivityType name). */
    private static final Map<UUID, String> activities = new ConcurrentHashMap<>();

    private ServerHandlers() {}

    static void register() {
        WlNet.serverReceiver(SyncPacket.FRIEND_ACTION_C2S_ID, (p, ctx) -> onFriendAction(ctx.player(), p));
        WlNet.serverReceiver(SyncPacket.ACTIVITY_REPORT_C2S_ID, (p, ctx) -> onActivity(ctx.player(), p.activity()));
        WlNet.serverReceiver(SyncPacket.BROADCAST_C2S_ID, (p, ctx) -> onBroadcast(ctx.player(), p.message()));
        WlNet.serverReceiver(SyncPacket.MODULE_SET_C2S_ID, (p, ctx) -> onModuleSet(ctx.player(), p));
        WlNet.serverReceiver(SyncPacket.PERMISSION_SET_C2S_ID, (p, ctx) -> onPermissionSet(ctx.player(), p));
    }

    /** After the profile syncs: own friends and requests, what the others are doing, the audit log if permitted. */
    static void onJoin(ServerPlayer player) {
        sendFriends(player);
        for (ServerPlayer other : players(player)) {
            String act = activities.get(other.getUUID());
            // The joining player's own activity is never sent back to them.
            if (other != player && act != null) Wavelength.sendIfAble(player, activityFor(other.getUUID(), act, player.getUUID()));
        }
        // The audit log goes to module managers only, the same test audit() uses.
        if (permitted(player, WlPermission.MANAGE_MODULES))
            Wavelength.sendIfAble(player, new SyncPacket.AuditLogS2CPayload(ServerAuditLog.recent()));
    }

    static void onLeave(ServerPlayer player) {
        // Dropped on leave, so a rejoining player shows no stale activity.
        activities.remove(player.getUUID());
    }

    // ── Friends ───────────────────────────────────────────────────────

    private static void onFriendAction(ServerPlayer player, SyncPacket.FriendActionC2SPayload p) {
        if (!ServerModuleConfig.isEnabled(WlModule.FRIENDS)) { Wavelength.refuse(player, "Friends are switched off on this server."); return; }
        UUID me = player.getUUID(), other = p.target();
        // What the other player is told; asking someone who already asked you accepts their request.
        String notify = switch (p.action()) {
            // If the other player had already asked, accept succeeds and no new request is made.
            case "REQUEST" -> ServerFriends.accept(other, me) ? "ACCEPT"
                    : ServerFriends.request(me, other) ? "REQUEST" : null;
            case "ACCEPT" -> ServerFriends.accept(other, me) ? "ACCEPT" : null;
            // DECLINE drops the other's request to me. CANCEL drops mine to them.
            case "DECLINE" -> { ServerFriends.dropRequest(other, me); yield null; }
            case "CANCEL" -> { ServerFriends.dropRequest(me, other); yield null; }
            case "UNFRIEND" -> { ServerFriends.unfriend(me, other); yield null; }
            // With an unknown action no one is notified, but the lists below are still resent.
            default -> null;
        };
        // Both lists go whole, which also undoes a change the sender made ahead of a refusal.
        sendFriends(player);
        // Becoming friends can reveal friends-only projects, so both sides get their visible
        // projects again.
        if ("ACCEPT".equals(notify)) ProjectHandlers.sendVisible(player);   // friends-only projects both ways
        for (ServerPlayer them : players(player)) {
            // Only the target player is updated, and only when online.
            if (!them.getUUID().equals(other) || them == player) continue;
            sendFriends(them);
            if (notify != null) Wavelength.sendIfAble(them, new SyncPacket.FriendNotifyS2CPayload(notify, me, player.getName().getString()));
            if ("ACCEPT".equals(notify)) ProjectHandlers.sendVisible(them);
        }
    }

    private static void sendFriends(ServerPlayer p) {
        UUID u = p.getUUID();
        Wavelength.sendIfAble(p, new SyncPacket.FriendListSyncS2CPayload(
                named(ServerFriends.friends(u)), named(ServerFriends.incoming(u)), named(ServerFriends.outgoing(u))));
    }

    private static List<SyncPacket.Named> named(List<UUID> ids) {
        return ids.stream().map(id -> new SyncPacket.Named(id, nameOf(id))).toList();
    }

    private static String nameOf(UUID id) {
        ServerProfileData.Profile p = ServerProfileData.get(id);
        // An unknown player shows as the first 8 characters of the UUID string.
        return p == null ? id.toString().substring(0, 8) : p.username;
    }

    // ── Activity ──────────────────────────────────────────────────────

    private static void onActivity(ServerPlayer player, String activity) {
        // The raw activity is stored whatever the privacy. Each viewer is filtered when it is
        // sent.
        activities.put(player.getUUID(), activity);
        for (ServerPlayer other : players(player))
            if (other != player) Wavelength.sendIfAble(other, activityFor(player.getUUID(), activity, other.getUUID()));
    }

    /** Privacy decides who may see it (Public: all, Friends Only: friends, Ghost: none); others see idle. */
    private static SyncPacket.ActivitySyncPayload activityFor(UUID uuid, String activity, UUID viewer) {
        ServerProfileData.Profile p = ServerProfileData.get(uuid);
        PrivacyMode m = PrivacyMode.byName(p == null ? null : p.privacyName);
        // && binds tighter than ||. Any mode other than Public or Friends, or Friends with a
        // non-friend, yields idle.
        boolean shown = m == PrivacyMode.PUBLIC || m == PrivacyMode.FRIENDS && ServerFriends.areFriends(uuid, viewer);
        return new SyncPacket.ActivitySyncPayload(uuid, shown ? activity : ActivityType.IDLE.name());
    }

    // ── Broadcast ─────────────────────────────────────────────────────

    private static void onBroadcast(ServerPlayer player, String message) {
        if (!permitted(player, WlPermission.BROADCAST)) { Wavelength.refuse(player, "You may not broadcast on this server."); return; }
        Wavelength.sendAll(player.level().getServer(), new SyncPacket.BroadcastS2CPayload(
                player.getUUID(), player.getName().getString(), message));
    }

    // ── Modules, permissions and the audit log ────────────────────────

    private static void onModuleSet(ServerPlayer player, SyncPacket.ModuleSetC2SPayload p) {
        if (!permitted(player, WlPermission.MANAGE_MODULES)) { Wavelength.refuse(player, "You may not change server modules."); return; }
        WlModule m = WlModule.byId(p.moduleId());
        // set reports false when nothing changed. Then nothing is broadcast or audited.
        if (!ServerModuleConfig.set(m, p.on())) return;
        Wavelength.sendAll(player.level().getServer(), SyncPacket.ModuleConfigS2CPayload.current());
        audit(player, m.displayName + (p.on() ? " turned on" : " turned off"));
    }

    /** Operators only, as only they get the permission toggles on a profile. */
    private static void onPermissionSet(ServerPlayer player, SyncPacket.PermissionSetC2SPayload p) {
        if (!isOp(player)) { Wavelength.refuse(player, "Only operators can change permissions."); return; }
        WlPermission perm = WlPermission.byId(p.permissionId());
        // Unchanged grants are neither broadcast nor audited.
        if (!ServerPermissions.set(p.target(), perm, p.granted())) return;
        // Every client gets the target's grants, since the client's checks also cover other
        // players.
        Wavelength.sendAll(player.level().getServer(), SyncPacket.PermissionsS2CPayload.of(p.target()));
        audit(player, (p.granted() ? "Granted " : "Revoked ") + perm.displayName + (p.granted() ? " to " : " from ") + nameOf(p.target()));
    }

    /** Records the action and sends the log to those who may read it (Settings shows it to module managers). */
    static void audit(ServerPlayer actor, String action) {
        ServerAuditLog.record(actor.getName().getString(), action);
        SyncPacket.AuditLogS2CPayload out = new SyncPacket.AuditLogS2CPayload(ServerAuditLog.recent());
        // The same payload is built once and sent to each manager.
        for (ServerPlayer p : players(actor)) if (permitted(p, WlPermission.MANAGE_MODULES)) Wavelength.sendIfAble(p, out);
    }

    // ── Checks ────────────────────────────────────────────────────────

    /** The same test as the client's: the gamemaster command permission (op level 2 and up). */
    static boolean isOp(ServerPlayer p) {
        return p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** As the client's tools decide: the permission's module on, and an op or a holder of the grant. */
    static boolean permitted(ServerPlayer p, WlPermission perm) {
        // A module switched off disables its permission even for operators.
        return ServerModuleConfig.isEnabled(perm.module) && (isOp(p) || ServerPermissions.has(p.getUUID(), perm));
    }

    private static List<ServerPlayer> players(ServerPlayer any) {
        return any.level().getServer().getPlayerList().getPlayers();
    }
}
