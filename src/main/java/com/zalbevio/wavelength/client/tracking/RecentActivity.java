package com.zalbevio.wavelength.client.tracking;

import com.zalbevio.wavelength.common.data.RemoteStatCache;
import com.zalbevio.wavelength.common.data.StatData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Last-few-minutes activity per player (self + remotes), derived client-side by diffing
 * consecutive {@link StatData}/{@link RemoteStatCache} snapshots each second.
 *
 * <p>Deltas are coalesced into a small rolling buffer (newest first, ~5 min lifetime,
 * small row cap) so bursts of activity can't flood the list.
 */
public final class RecentActivity {

    /** One coalesced activity line. {@code category} is a stat bucket name; formatted by {@link #text}. */
    public record Entry(String category, long count, long atMs) {
        public String text() {
            return switch (category) {
                case "MINE"   -> "Mined "     + count + plural(count, " block", " blocks");
                case "PLACE"  -> "Placed "    + count + plural(count, " block", " blocks");
                case "KILL"   -> "Defeated "  + count + plural(count, " mob", " mobs");
                case "CROP"   -> "Harvested " + count + plural(count, " crop", " crops");
                case "CRAFT"  -> "Crafted "   + count + plural(count, " item", " items");
                case "TRAVEL" -> "Travelled " + count + "m";
                default       -> category + " " + count;
            };
        }
    }

    /**
     * Counts are diffed every 20th tick, so a delta covers about one second of play.
     */
    private static final int EVAL_TICKS = 20;          // snapshot-diff once per second
    private static final int MAX_ENTRIES = 4;          // rolling buffer (newest first).
    private static final long EXPIRE_MS = 5 * 60_000L; // lines age out after ~5 min
    private static final long COALESCE_MS = 12_000L;   // same-category deltas inside this fold into one line
    /** No life-stat change for this long ⇒ a player counts as AFK. */
    public static final long AFK_MS = 2 * 60_000L;

    private static final Map<UUID, Deque<Entry>> entries = new HashMap<>();
    /**
     * Slots must stay in the same order as snapshot and snapshotRemote, since process reads them
     * by index.
     */
    private static final Map<UUID, long[]> baseline = new HashMap<>(); // last snapshot [mine,place,kill,crop,craft,cm]
    private static final Map<UUID, Long> lastActive = new HashMap<>(); // last time (ms) each player showed a change
    private static int tickCounter = 0;

    private RecentActivity() {}

    /** Call once per client tick (render thread). */
    public static void tick(Minecraft client) {
        if (client.player == null) return;
        long now = System.currentTimeMillis();
        // Remote players are also processed on off-beat ticks so a newly seen player gets a
        // baseline at once, not on the next beat.
        boolean eval = (++tickCounter % EVAL_TICKS) == 0;

        // Self: local counters every tick; diff on the eval beat.
        process(client.player.getUUID(), snapshot(StatTracker.getData()), eval, now);

        if (client.level != null) {
            for (AbstractClientPlayer p : client.level.players()) {
                if (p == client.player) continue;
                RemoteStatCache.Entry e = RemoteStatCache.get(p.getUUID());
                if (e != null) process(p.getUUID(), snapshotRemote(e), eval, now);
            }
            if (eval) prune(client);
        }
    }

    /**
     * The first snapshot seen for a player only sets the baseline, so stats already earned never
     * appear as a burst of activity.
     */
    private static void process(UUID uuid, long[] snap, boolean eval, long now) {
        long[] base = baseline.get(uuid);
        if (base == null) {                  // first sighting: capture, emit nothing
            baseline.put(uuid, snap);
            lastActive.put(uuid, now);       // count as active at first sight (not AFK on join)
            return;
        }
        if (!eval) return;                   // diff only on the 1-second beat

        long dMine = snap[0] - base[0], dPlace = snap[1] - base[1], dKill = snap[2] - base[2];
        long dCrop = snap[3] - base[3], dCraft = snap[4] - base[4], dCm = snap[5] - base[5];
        // The baseline moves even when a count drops, so a reset counter produces no line and
        // later gains count from the new value.
        baseline.put(uuid, snap);            // negative deltas produce no entries
        if (dMine > 0 || dPlace > 0 || dKill > 0 || dCrop > 0 || dCraft > 0 || dCm > 0)
            lastActive.put(uuid, now);       // any life-stat ticking up resets this player's idle clock

        Deque<Entry> q = entries.computeIfAbsent(uuid, k -> new ArrayDeque<>());
        // Distance is kept in centimetres, so 730 cm becomes 7 m; under 5 m per second is ignored,
        // and leftover centimetres are dropped because the baseline has already moved.
        long m = dCm / 100;                  // meters; drop sub-5m drift
        addDelta(q, "MINE", dMine, now);
        addDelta(q, "PLACE", dPlace, now);
        addDelta(q, "KILL", dKill, now);
        addDelta(q, "CROP", dCrop, now);
        addDelta(q, "CRAFT", dCraft, now);
        if (m >= 5) addDelta(q, "TRAVEL", m, now);

        long cutoff = now - EXPIRE_MS;       // expire stale lines
        q.removeIf(e -> e.atMs() < cutoff);
        while (q.size() > MAX_ENTRIES) q.removeLast();   // shed oldest on overflow
    }

    /**
     * A delta arriving within 12 s of a line in the same category is added to that line, which
     * moves to the front with a fresh timestamp. A steady stream therefore stays one line and its
     * count keeps growing.
     */
    private static void addDelta(Deque<Entry> q, String category, long delta, long now) {
        if (delta <= 0) return;
        Entry merge = null;
        for (Entry e : q) {
            if (e.category().equals(category) && now - e.atMs() <= COALESCE_MS) { merge = e; break; }
        }
        if (merge != null) {
            q.remove(merge);
            q.addFirst(new Entry(category, merge.count() + delta, now));
        } else {
            q.addFirst(new Entry(category, delta, now));
        }
        while (q.size() > MAX_ENTRIES) q.removeLast();
    }

    /** Snapshot (newest first, alive entries only) of recent activity for {@code uuid}; empty if none. */
    public static List<Entry> recent(UUID uuid) {
        Deque<Entry> q = entries.get(uuid);
        if (q == null) return List.of();
        // Expiry also happens on read, because process only trims a queue when that player is
        // evaluated.
        q.removeIf(e -> e.atMs() < System.currentTimeMillis() - EXPIRE_MS);
        return new ArrayList<>(q);
    }

    /** Seconds since {@code uuid}'s last observed life-stat change, or {@code -1} if never sampled. */
    public static long idleSeconds(UUID uuid) {
        Long la = lastActive.get(uuid);
        return la == null ? -1L : (System.currentTimeMillis() - la) / 1000L;
    }

    /** True when {@code uuid} has been idle (tracked but static) at least {@link #AFK_MS}. */
    public static boolean isAfk(UUID uuid) {
        long s = idleSeconds(uuid);
        // A player never sampled returns -1 and is never reported AFK; otherwise 120 s of idle
        // time counts as AFK.
        return s >= 0 && s * 1000L >= AFK_MS;
    }

    /**
     * Resets all per-player state; the next tick re-baselines everyone without emitting any lines.
     */
    public static void clear() {
        entries.clear();
        baseline.clear();
        lastActive.clear();
        tickCounter = 0;
    }

    /** Drop buffers for players no longer present so disconnects/world changes can't accumulate. */
    private static void prune(Minecraft client) {
        Set<UUID> alive = new HashSet<>();
        if (client.player != null) alive.add(client.player.getUUID());
        if (client.level != null) for (AbstractClientPlayer p : client.level.players()) alive.add(p.getUUID());
        entries.keySet().retainAll(alive);
        baseline.keySet().retainAll(alive);
        lastActive.keySet().retainAll(alive);
    }

    // [mine, place, kill, crop, craft, distanceTraveledCm]
    private static long[] snapshot(StatData s) {
        return new long[]{ s.blocksMined, s.blocksPlaced, s.mobsKilled,
                s.cropsHarvested, s.itemsCrafted, s.distanceTraveled };
    }

    private static long[] snapshotRemote(RemoteStatCache.Entry e) {
        return new long[]{ e.blocksMined, e.blocksPlaced, e.mobsKilled,
                e.cropsHarvested, e.itemsCrafted, e.distanceTraveled };
    }

    private static String plural(long n, String one, String many) {
        return n == 1 ? one : many;
    }
}
