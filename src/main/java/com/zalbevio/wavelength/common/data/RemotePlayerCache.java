package com.zalbevio.wavelength.common.data;

import com.zalbevio.wavelength.common.network.SyncPacket;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client side: the live profiles of the other players online, as synced by
 * the server, keyed by UUID. Unknown players read as public, without PvP,
 * rank line, description or tags.
 */
public final class RemotePlayerCache {

    /** One player's profile; {@code customRank} replaces {@code rank} when not blank. */
    public record Entry(String townName, Rank rank, PrivacyMode privacy, boolean pvpMode,
                        List<String> tags, String description, String customRank) {
        /** The custom title or the preset rank, with the town; "" without a rank. */
        public String rankLine() { return PlayerData.rankLine(rank, customRank, townName); }
    }

    /**
     * A concurrent map with no locking. It takes no null keys, so lookups check for null first.
     */
    private static final Map<UUID, Entry> cache = new ConcurrentHashMap<>();

    private RemotePlayerCache() {}

    /** Stores a synced profile; the rank name may carry a custom title. */
    public static void put(SyncPacket.PlayerDataSyncPayload p) {
        // p.uuid() must not be null. A custom rank is stored as NONE with the title in customRank.
        // List.copyOf throws on a null tag.
        cache.put(p.uuid(), new Entry(p.townName(), Rank.byName(p.rankName()), PrivacyMode.byName(p.privacyName()),
                p.pvpMode(), p.tags() == null ? List.of() : List.copyOf(p.tags()),
                p.description() == null ? "" : p.description(), PlayerData.customTitleOf(p.rankName())));
    }

    /** The entry for {@code uuid}, or null when not synced. */
    public static Entry get(UUID uuid) { return uuid == null ? null : cache.get(uuid); }

    public static boolean has(UUID uuid) { return get(uuid) != null; }

    public static PrivacyMode privacy(UUID uuid) {
        Entry e = get(uuid);
        // An unknown player reads as public.
        return e == null || e.privacy() == null ? PrivacyMode.PUBLIC : e.privacy();
    }

    public static boolean pvpMode(UUID uuid) {
        Entry e = get(uuid);
        return e != null && e.pvpMode();
    }

    public static String rankLine(UUID uuid) {
        Entry e = get(uuid);
        return e == null ? "" : e.rankLine();
    }

    public static String description(UUID uuid) {
        Entry e = get(uuid);
        return e == null ? "" : e.description();
    }

    public static List<String> tags(UUID uuid) {
        Entry e = get(uuid);
        // The list is unmodifiable, both from List.of and from List.copyOf in put.
        return e == null ? List.of() : e.tags();
    }

    public static void remove(UUID uuid) { if (uuid != null) cache.remove(uuid); }

    public static void clear() { cache.clear(); }
}
