package com.zalbevio.wavelength;

import com.zalbevio.wavelength.common.data.DimensionGateManager;
import com.zalbevio.wavelength.common.data.EventData;
import com.zalbevio.wavelength.common.data.ServerEvents;
import com.zalbevio.wavelength.common.data.ServerModuleConfig;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.common.data.WlPermission;
import com.zalbevio.wavelength.common.network.SyncPacket;
import com.zalbevio.wavelength.common.network.WlNet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The server side of the Events tab: events created, edited, ended and deleted by players,
 * scheduled ones going live and timed ones ending on the tick, and the dimension gates. Every
 * change goes to every player; a joining player gets the events and the gates.
 */
final class EventHandlers {

    /**
     * One-time events that fired with no portal linked. The Events tab links a new event's portal
     * only after its first sync, by when one with no start delay has fired: that link still flips.
     */
    private static final Map<String, EventData> firedUnlinked = new HashMap<>();

    private EventHandlers() {}

    static void register() {
        WlNet.serverReceiver(SyncPacket.EVENT_UPSERT_C2S_ID, (p, ctx) -> onUpsert(ctx.player(), p));
        WlNet.serverReceiver(SyncPacket.EVENT_ACTION_C2S_ID, (p, ctx) -> onAction(ctx.player(), p));
        WlNet.serverReceiver(SyncPacket.DIMENSION_GATE_ACTION_C2S_ID, (p, ctx) -> onGate(ctx.player(), p));
    }

    /** On join: the events and the gates. */
    static void onJoin(ServerPlayer player) {
        for (EventData ev : ServerEvents.all()) Wavelength.sendIfAble(player, new SyncPacket.EventSyncPayload(ev));
        Wavelength.sendIfAble(player, SyncPacket.DimensionGateSyncPayload.current());
    }

    /** Each server tick: scheduled events whose start has come go live; timed ones past their end are over. */
    static void tick(MinecraftServer server) {
        // One clock reading per tick, so every event in this pass is compared against the same
        // instant.
        long now = System.currentTimeMillis();
        for (EventData e : ServerEvents.all()) {
            // Event ends follow three cases: endMs above 0 is a timed end, 0 means no end, and
            // below 0 is one-time. One-time events are ended by goLive itself, so they never reach
            // the second branch.
            if (ServerEvents.waiting(e)) {
                if (e.scheduledStartMs <= now) goLive(server, e);
            } else if (e.endMs > 0 && e.endMs <= now) {
                end(server, e.id);
            }
        }
    }

    // ── Events ────────────────────────────────────────────────────────

    /** Create ({@code create}) or edit an own event. */
    private static void onUpsert(ServerPlayer player, SyncPacket.EventUpsertC2SPayload p) {
        UUID uuid = player.getUUID();
        if (!ServerModuleConfig.isEnabled(WlModule.EVENTS)) { Wavelength.refuse(player, "Events are turned off on this server."); return; }
        EventData e;
        if (p.create()) {
            e = ServerEvents.create(uuid, player.getName().getString());
        } else {
            e = ServerEvents.get(p.eventId());
            if (e == null || !e.isOwner(uuid)) { Wavelength.refuse(player, "You can only edit your own events."); return; }
        }
        e.name = p.name();
        e.description = p.description();
        e.hasLocation = p.hasLocation();
        e.locX = p.x(); e.locY = p.y(); e.locZ = p.z();
        e.endMs = p.endMs();
        // Once live an event stays live; until then its start follows the form (0, or a time
        // already past, starts it now).
        boolean wasWaiting = p.create() || ServerEvents.waiting(e);
        // A start already past is stored as 0. For example, a start 5 s ago becomes 0, and the
        // event goes live in this same call.
        if (wasWaiting) e.scheduledStartMs = p.scheduledStartMs() > System.currentTimeMillis() ? p.scheduledStartMs() : 0;
        ServerEvents.put(e);
        MinecraftServer server = player.level().getServer();
        // goLive broadcasts the event itself, so the plain sync is sent only when it doesn't run.
        if (wasWaiting && !ServerEvents.waiting(e)) goLive(server, e);
        else Wavelength.sendAll(server, new SyncPacket.EventSyncPayload(e));
    }

    /** END (the owner) or DELETE (the owner, or a permitted player for anyone's). */
    private static void onAction(ServerPlayer player, SyncPacket.EventActionC2SPayload p) {
        EventData e = ServerEvents.get(p.eventId());
        if (e == null) return;
        boolean own = e.isOwner(player.getUUID());
        boolean ok = switch (p.action()) {
            case "END" -> own;
            case "DELETE" -> own || ServerHandlers.permitted(player, WlPermission.MANAGE_EVENTS);
            default -> false;
        };
        if (!ok) {
            Wavelength.refuse(player, "You can't " + p.action().toLowerCase() + " that event.");
            Wavelength.sendIfAble(player, new SyncPacket.EventSyncPayload(e)); // the tab dropped it already
            return;
        }
        // END and DELETE both drop the event the same way. Its portal links go with it.
        end(player.level().getServer(), e.id);
    }

    /**
     * The event goes live now, sent again so clients see it start; its linked portals flip. A
     * one-time event fires once: what it flipped stays so, and the event is over at once.
     */
    private static void goLive(MinecraftServer server, EventData e) {
        e.startMs = System.currentTimeMillis();
        ServerEvents.put(e);
        Wavelength.sendAll(server, new SyncPacket.EventSyncPayload(e));
        // The boolean says whether any gate changed, and decides the gate resync below.
        boolean gates = e.endMs < 0 ? DimensionGateManager.eventFired(e.id) : DimensionGateManager.eventStarted(e.id);
        if (e.endMs < 0) {
            // Kept before end() drops it from ServerEvents. This lets onGate still link it and
            // apply the flip later.
            if (!gates) firedUnlinked.put(e.id, e);
            end(server, e.id);
        }
        if (gates) Wavelength.sendAll(server, SyncPacket.DimensionGateSyncPayload.current());
    }

    /** The event is over: dropped everywhere, its portal links with it. */
    private static void end(MinecraftServer server, String id) {
        // A second end for the same id does nothing. The tick and a player's action may both reach
        // here.
        if (ServerEvents.remove(id) == null) return;
        Wavelength.sendAll(server, new SyncPacket.EventRemoveS2CPayload(id));
        if (DimensionGateManager.eventEnded(id)) Wavelength.sendAll(server, SyncPacket.DimensionGateSyncPayload.current());
    }

    // ── Dimension gates ───────────────────────────────────────────────

    /**
     * Opens or closes a portal, or links it to an event ({@code enable} is then its base).
     * Linking, or changing a linked portal, also needs Manage Events, as on the Events tab.
     */
    private static void onGate(ServerPlayer player, SyncPacket.DimensionGateActionC2SPayload p) {
        DimensionGateManager.Gate g = DimensionGateManager.gate(p.dim());
        if (g == null) return;
        String link = p.linkedEventId();
        boolean wasLinked = g.linked();
        // && binds tighter than ||. Dimension Gates is always needed, and Manage Events is needed
        // too when the gate was linked or is being linked.
        if (!ServerHandlers.permitted(player, WlPermission.DIMENSION_GATES)
                || (wasLinked || !link.isEmpty()) && !ServerHandlers.permitted(player, WlPermission.MANAGE_EVENTS)) {
            Wavelength.refuse(player, "You don't have permission to change the dimension gates.");
            return;
        }
        // Removing consumes the entry, so a fired-unlinked event can be linked and flipped only
        // once.
        EventData fired = firedUnlinked.remove(link);
        // A fired one-time event is already out of ServerEvents, so it is looked up here first.
        EventData e = fired != null ? fired : link.isEmpty() ? null : ServerEvents.get(link);
        if (!link.isEmpty() && e == null) { Wavelength.refuse(player, "That event is already over."); return; }
        // Linked again to the same event, the portal keeps the base it was linked with.
        boolean base = wasLinked && link.equals(g.eventId) ? g.base : p.enable();
        DimensionGateManager.set(p.dim(), base, link, e == null ? "" : e.name, e != null && !ServerEvents.waiting(e));
        // The fire happened before the link existed, so it is applied now that the link is set.
        if (fired != null) DimensionGateManager.eventFired(link);
        Wavelength.sendAll(player.level().getServer(), SyncPacket.DimensionGateSyncPayload.current());
        // Any dimension other than "nether" is named the End.
        String dim = "nether".equals(p.dim()) ? "the Nether" : "the End";
        ServerHandlers.audit(player, e != null ? "Linked " + dim + " to \"" + e.name + "\""
                : (wasLinked ? "Unlinked " : p.enable() ? "Opened " : "Closed ") + dim);
    }
}
