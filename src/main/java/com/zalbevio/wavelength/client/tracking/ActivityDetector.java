package com.zalbevio.wavelength.client.tracking;

import com.zalbevio.wavelength.common.data.ActivityType;
import com.zalbevio.wavelength.common.data.StatData;
import com.zalbevio.wavelength.common.network.SyncPacket;
import com.zalbevio.wavelength.common.network.WlNet;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * What each player is doing. The local player's activity is read from their
 * own stat counters: the action category that grew most recently within the
 * last {@link #ACTIVE_MS} wins, then moving (exploring); with none, AFK after
 * {@link RecentActivity#AFK_MS} without change, else idle. Each change is reported to the server, which
 * relays it; the others' activities arrive through {@link #setRemote}.
 */
public final class ActivityDetector {

    /** How long one action keeps its activity. */
    static final long ACTIVE_MS = 10_000L;
    /** Counter slots: mined, placed, killed, harvested, distance; their activities below. */
    private static final ActivityType[] SLOT = {
            ActivityType.MINING, ActivityType.BUILDING, ActivityType.FIGHTING, ActivityType.FARMING, ActivityType.EXPLORING };

    private static final Map<UUID, ActivityType> remote = new ConcurrentHashMap<>();
    private static volatile ActivityType local = ActivityType.IDLE;
    /** The last value the server was told; null = nothing sent this connection. */
    private static ActivityType reported;
    /**
     * Null until the first detect. That call only takes a snapshot and records no growth.
     */
    private static long[] last;
    /**
     * Starts at 0, so no slot is active until its counter actually grows.
     */
    private static final long[] grewAt = new long[SLOT.length];

    private ActivityDetector() {}

    /** The activity of the local player or of another player; IDLE when unknown. Never null. */
    public static ActivityType getActivity(UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        // The local player is answered from this client's own detection, never from the relayed
        // map.
        if (mc != null && mc.player != null && mc.player.getUUID().equals(uuid)) return local;
        return uuid == null ? ActivityType.IDLE : remote.getOrDefault(uuid, ActivityType.IDLE);
    }

    /** Another player's activity as relayed by the server (an ActivityType name). */
    public static void setRemote(UUID uuid, String activity) {
        if (uuid != null) remote.put(uuid, ActivityType.byName(activity));
    }

    public static void remove(UUID uuid) { if (uuid != null) remote.remove(uuid); }

    /** On disconnect: forget everyone; the next connection is told afresh. */
    public static void clear() {
        remote.clear();
        local = ActivityType.IDLE;
        reported = null;
        last = null;
    }

    /** Once per client tick, after {@link StatTracker#tick}. */
    public static void tick(Minecraft mc) {
        if (mc.player == null) return;
        local = detect(StatTracker.getData(), System.currentTimeMillis(), RecentActivity.isAfk(mc.player.getUUID()));
        // Sent only on change. If the channel is unavailable, reported stays behind and the send
        // is retried next tick.
        if (local != reported && WlNet.canSendC2S(SyncPacket.ACTIVITY_REPORT_C2S_ID)) {
            reported = local;
            ClientPacketDistributor.sendToServer(new SyncPacket.ActivityReportC2SPayload(local.name()));
        }
    }

    /** Notes which counters grew since the last call and picks the activity. */
    static ActivityType detect(StatData s, long now, boolean afk) {
        long[] snap = { s.blocksMined, s.blocksPlaced, s.mobsKilled, s.cropsHarvested, s.distanceTraveled };
        // Nothing counts as growth on the first snapshot after clear().
        for (int i = 0; i < SLOT.length; i++) if (last != null && snap[i] > last[i]) grewAt[i] = now;
        last = snap;
        // The most recent action wins; moving counts only while no other action is recent.
        int best = -1;
        // The last slot, distance, is left out here. Moving only wins when no other action is
        // recent.
        for (int i = 0; i < SLOT.length - 1; i++) {
            // On equal times the earlier slot keeps the lead, so mining beats building.
            if (now - grewAt[i] < ACTIVE_MS && (best < 0 || grewAt[i] > grewAt[best])) best = i;
        }
        // For example, a move 3 s ago with the last kill 12 s ago gives EXPLORING.
        if (best < 0 && now - grewAt[SLOT.length - 1] < ACTIVE_MS) best = SLOT.length - 1;
        if (best >= 0) return SLOT[best];
        return afk ? ActivityType.AFK : ActivityType.IDLE;
    }
}
