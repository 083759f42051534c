package com.zalbevio.wavelength.common.data;

import com.zalbevio.wavelength.common.network.SyncPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client side: the live stat counters of the other players, as synced by the
 * server, keyed by UUID. A sync that lifts a player into a new badge tier is
 * recorded on the {@link AchievementTimeline}.
 */
public final class RemoteStatCache {

    /** One player's counters, plus play time in ticks. */
    public static class Entry extends StatData {
        public long playtimeTicks;

        /** Takes the counters and play time of a sync. */
        void set(SyncPacket.Stats s) {
            blocksMined = s.blocksMined();
            blocksPlaced = s.blocksPlaced();
            mobsKilled = s.mobsKilled();
            cropsHarvested = s.cropsHarvested();
            itemsCrafted = s.itemsCrafted();
            distanceTraveled = s.distanceTraveled();
            playtimeTicks = s.playtimeTicks();
        }
    }

    private static final Map<UUID, Entry> cache = new ConcurrentHashMap<>();

    private RemoteStatCache() {}

    /** The entry for {@code uuid}, or null when not synced. */
    public static Entry get(UUID uuid) { return uuid == null ? null : cache.get(uuid); }

    /**
     * Stores a synced set of counters. Tiers already held at the first sync of a
     * player are not news; only a rise after that is recorded.
     */
    public static void put(UUID uuid, SyncPacket.Stats s) {
        // A null uuid or null stats leaves the cache unchanged.
        if (uuid == null || s == null) return;
        // A new Entry on each sync, not an update in place, so old still holds the previous counts
        // to compare with.
        Entry e = new Entry();
        e.set(s);
        Entry old = cache.put(uuid, e);
        // On a first sync old is null, so nothing is recorded.
        if (old != null) AchievementTimeline.recordRises(uuid, old, e);
    }

    public static void remove(UUID uuid) { if (uuid != null) cache.remove(uuid); }

    public static void clear() { cache.clear(); }
}
