/*
 * Three client payloads (a full project upsert, a single named action, a subproject upsert) each
 * pass the module check, then an owner or member check, then change the stored ProjectData in
 * place. All but deletion end in changed(), which settles progress, saves, and decides per online
 * player through canSee whether that player gets the project or its removal. Deletion skips
 * changed() and sends the removal to everyone. Every refusal goes through refuse(), which resends
 * the project only to a sender who can still see it.
 */
package com.zalbevio.wavelength;

import com.zalbevio.wavelength.common.data.ProjectData;
import com.zalbevio.wavelength.common.data.ServerFriends;
import com.zalbevio.wavelength.common.data.ServerModuleConfig;
import com.zalbevio.wavelength.common.data.ServerProjects;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.common.data.WlPermission;
import com.zalbevio.wavelength.common.network.SyncPacket;
import com.zalbevio.wavelength.common.network.WlNet;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * The server side of projects: the owner creates, edits, completes and deletes them (a permitted
 * player deletes any), members edit subprojects, and team projects take join requests that the
 * owner accepts or declines. Each change is saved and synced to every player who may see the
 * project; the others get a removal. A refusal answers the sender with the reason and resends the
 * project, undoing the client's optimistic change.
 */
final class ProjectHandlers {

    /**
     * Shared by all three handlers when the id no longer resolves; refuse() then gets null, so
     * nothing is resent.
     */
    private static final String GONE = "That project no longer exists.";

    private ProjectHandlers() {}

    static void register() {
        WlNet.serverReceiver(SyncPacket.PROJECT_UPSERT_C2S_ID, (p, ctx) -> upsert(ctx.player(), p));
        WlNet.serverReceiver(SyncPacket.PROJECT_ACTION_C2S_ID, (p, ctx) -> action(ctx.player(), p));
        WlNet.serverReceiver(SyncPacket.SUBPROJECT_UPSERT_C2S_ID, (p, ctx) -> subproject(ctx.player(), p));
    }

    /** On join: every project the player may see, the server board included. */
    static void sendVisible(ServerPlayer player) {
        // Also called when two players become friends, so friends-only projects appear for both
        // without a rejoin.
        for (ProjectData p : ServerProjects.all())
            if (canSee(player.getUUID(), p)) Wavelength.sendIfAble(player, new SyncPacket.ProjectSyncPayload(p));
    }

    // ── Handlers ──────────────────────────────────────────────────────

    /** Create (ids from the server, the sender owns it) or the owner's full edit. */
    private static void upsert(ServerPlayer player, SyncPacket.ProjectUpsertC2SPayload u) {
        // Comes before any lookup, so a disabled module answers every payload with the same
        // refusal.
        if (!enabled(player)) return;
        UUID uuid = player.getUUID();
        ProjectData p;
        if (u.create()) {
            p = new ProjectData();
            p.ownerUuid = uuid.toString();
            p.ownerName = player.getName().getString();
            p.createdMs = System.currentTimeMillis();
            // The owner is also listed as a collaborator from the start.
            p.collaborators.add(new ProjectData.Collaborator(p.ownerUuid, p.ownerName));
            for (ProjectData.Subproject s : u.subprojects()) {
                // Client-sent subproject ids are replaced with server ids.
                s.id = ServerProjects.newId();
                p.subprojects.add(s);
            }
            // Stored before its fields are filled; the shared assignments below fill it, and
            // changed() saves it.
            ServerProjects.add(p);
        } else {
            p = ServerProjects.get(u.projectId());
            if (p == null) { refuse(player, GONE, null); return; }
            // The refusal resends the stored project, so the owner-only edit the client showed is
            // rolled back.
            if (!p.isOwner(uuid)) { refuse(player, "Only the owner can edit this project.", p); return; }
            // Subprojects change through their own payloads, so a stale copy here never undoes a member's edit.
        }
        p.name = u.name();
        p.description = u.description();
        p.progress = u.progress();
        p.autoProgress = u.autoProgress();
        // Materials go into a fresh list rather than keeping the payload's list.
        p.materials = new ArrayList<>(u.materials());
        p.hasLocation = u.hasLocation();
        p.locX = u.x(); p.locY = u.y(); p.locZ = u.z();
        p.collaboration = u.collaboration();
        p.visibility = u.visibility();
        // Switching a project to solo drops every open join request.
        if (p.isSolo()) p.pendingJoins.clear();
        changed(player, p);
    }

    private static void action(ServerPlayer player, SyncPacket.ProjectActionC2SPayload a) {
        if (!enabled(player)) return;
        ProjectData p = ServerProjects.get(a.projectId());
        if (p == null) { refuse(player, GONE, null); return; }
        UUID uuid = player.getUUID();
        // DELETE is settled here rather than in apply(), because the project is gone and there is
        // nothing for changed() to sync.
        if (a.action().equals("DELETE")) {
            boolean owner = p.isOwner(uuid);
            if (!owner && !ServerHandlers.permitted(player, WlPermission.MANAGE_PROJECTS)) {
                refuse(player, "Only the owner can delete this project.", p);
                return;
            }
            ServerProjects.remove(p.id);
            // Only deletions by a permitted non-owner are audited.
            if (!owner) ServerHandlers.audit(player, "Deleted " + p.ownerName + "'s project \"" + p.name + "\"");
            Wavelength.sendAll(player.level().getServer(), new SyncPacket.ProjectRemoveS2CPayload(p.id));
            return;
        }
        // apply() returns null on success or the refusal text.
        String why = apply(player, p, a.action(), a.target());
        if (why != null) refuse(player, why, p);
        else changed(player, p);
    }

    /** Applies one action; returns why it is refused, or null. */
    private static String apply(ServerPlayer player, ProjectData p, String action, String target) {
        UUID uuid = player.getUUID();
        String self = uuid.toString(), name = player.getName().getString();
        switch (action) {
            case "REQUEST_JOIN" -> {
                // canSee is checked last, so a hidden project can't be joined by guessing its id.
                if (!p.isJoinable() || p.isOwner(uuid) || p.isCollaborator(uuid) || p.hasPendingFrom(uuid) || !canSee(uuid, p))
                    return "You can't request to join that project.";
                p.pendingJoins.add(new ProjectData.PendingJoin(self, name));
                // The owner is told only if online; the stored request still waits in pendingJoins
                // either way.
                ServerPlayer owner = player.level().getServer().getPlayerList().getPlayers().stream()
                        .filter(sp -> p.isOwner(sp.getUUID())).findFirst().orElse(null);
                if (owner != null) Wavelength.sendIfAble(owner, new SyncPacket.ProjectNotifyS2CPayload("REQUEST_JOIN", p.id, p.name, uuid, name));
                return null;
            }
            case "LEAVE" -> {
                // removeIf reports whether anything was removed, so a player missing from the list
                // is refused.
                return p.isCollaborator(uuid) && p.collaborators.removeIf(c -> self.equals(c.uuid)) ? null : "You're not in that project.";
            }
            default -> { }
        }
        // Every action below is owner-only; an unknown action from a non-owner gets this message
        // rather than the unknown-action one.
        if (!p.isOwner(uuid)) return "Only the owner can do that.";
        switch (action) {
            case "COMPLETE" -> {
                p.progress = 100;
                // Auto progress is switched off so changed() doesn't recompute the 100 from the
                // subprojects.
                p.autoProgress = false;
            }
            case "ACCEPT_JOIN", "DECLINE_JOIN" -> {
                // The target is the requester's uuid string.
                ProjectData.PendingJoin j = p.pendingJoins.stream().filter(x -> x.uuid.equals(target)).findFirst().orElse(null);
                if (j == null) return "That request is no longer open.";
                p.pendingJoins.remove(j);
                if (action.equals("ACCEPT_JOIN")) p.collaborators.add(new ProjectData.Collaborator(j.uuid, j.name));
            }
            case "KICK" -> {
                // The owner's own entry can't be kicked; a uuid not in the list is refused.
                if (target.equals(p.ownerUuid) || !p.collaborators.removeIf(c -> c.uuid.equals(target))) return "That player isn't a collaborator.";
            }
            case "SUBPROJECT_DELETE" -> {
                if (!p.subprojects.removeIf(s -> s.id.equals(target))) return "That subproject no longer exists.";
            }
            default -> { return "Unknown project action."; }
        }
        return null;
    }

    /** Add ({@code subprojectId} "") or edit a subproject: the owner and members. */
    private static void subproject(ServerPlayer player, SyncPacket.SubprojectUpsertC2SPayload s) {
        if (!enabled(player)) return;
        ProjectData p = ServerProjects.get(s.projectId());
        if (p == null) { refuse(player, GONE, null); return; }
        if (!p.isOwner(player.getUUID()) && !p.isCollaborator(player.getUUID())) {
            refuse(player, "Only the project's members can change its subprojects.", p);
            return;
        }
        ProjectData.Subproject sub = p.subprojects.stream().filter(x -> x.id.equals(s.subprojectId())).findFirst().orElse(null);
        // An empty id means add; a non-empty id that matches nothing is refused, as it was deleted
        // meanwhile.
        if (sub == null && !s.subprojectId().isEmpty()) { refuse(player, "That subproject no longer exists.", p); return; }
        // Created with a server id and placeholder values that the lines below overwrite.
        if (sub == null) p.subprojects.add(sub = new ProjectData.Subproject(ServerProjects.newId(), "", "", 0, false, 0));
        sub.name = s.name();
        sub.description = s.description();
        sub.progress = s.progress();
        sub.completed = s.completed();
        sub.color = s.color();
        changed(player, p);
    }

    // ── Sync ──────────────────────────────────────────────────────────

    /** Settles the progress (auto: the integer mean of the subprojects), saves, and syncs everyone online. */
    private static void changed(ServerPlayer by, ProjectData p) {
        // Integer division truncates: subprojects at 50, 75 and 80 sum to 205, and 205 / 3 gives
        // 68. With no subprojects the manual progress stays.
        if (p.autoProgress && !p.subprojects.isEmpty())
            p.progress = p.subprojects.stream().mapToInt(s -> s.progress).sum() / p.subprojects.size();
        ServerProjects.save();
        // A player who lost sight of the project, such as one kicked from a private one, gets a
        // removal instead of a stale copy.
        for (ServerPlayer sp : by.level().getServer().getPlayerList().getPlayers())
            Wavelength.sendIfAble(sp, canSee(sp.getUUID(), p) ? new SyncPacket.ProjectSyncPayload(p) : new SyncPacket.ProjectRemoveS2CPayload(p.id));
    }

    /** Members always; others public projects, and friends-only ones of the owner's friends. */
    private static boolean canSee(UUID viewer, ProjectData p) {
        // Membership is tested first, so members see even private projects.
        if (p.isOwner(viewer) || p.isCollaborator(viewer)) return true;
        // A friends-only project is visible exactly when the viewer is a friend of the owner;
        // otherwise anything not private is visible.
        if (p.isFriends()) return ServerFriends.areFriends(viewer, UUID.fromString(p.ownerUuid));
        return !p.isPrivate();
    }

    private static boolean enabled(ServerPlayer player) {
        if (ServerModuleConfig.isEnabled(WlModule.PROJECTS)) return true;
        refuse(player, "Projects are turned off on this server.", null);
        return false;
    }

    private static void refuse(ServerPlayer player, String why, ProjectData p) {
        Wavelength.refuse(player, why);
        // The resend is skipped for projects the sender can't see, so a refusal never reveals one.
        if (p != null && canSee(player.getUUID(), p)) Wavelength.sendIfAble(player, new SyncPacket.ProjectSyncPayload(p));
    }
}
