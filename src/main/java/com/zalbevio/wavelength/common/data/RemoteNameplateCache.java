package com.zalbevio.wavelength.common.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Other players&rsquo; nameplate style codes, keyed by UUID.
 */
public final class RemoteNameplateCache {

    /**
     * A concurrent map, so puts from the network side and reads from rendering need no outer lock.
     */
    private static final Map<UUID, String> cache = new ConcurrentHashMap<>();

    private RemoteNameplateCache() {}

    /**
     * Store the nameplate style-code {@code code} (see {@link NameplateStyle}) for {@code uuid}.
     * A {@code null} {@code code} becomes {@code ""}, the no-plate state; a {@code null}
     * {@code uuid} is ignored.
     */
    public static void put(UUID uuid, String code) {
        if (uuid == null) return;
        // A null code is stored as "" instead of removing the entry, so the player is known but
        // has no plate.
        cache.put(uuid, code == null ? "" : code);
    }

    /** The style code for {@code uuid}, or {@code ""} when unknown / styleless. Never {@code null}. */
    public static String get(UUID uuid) {
        // getOrDefault alone would reject a null key in ConcurrentHashMap, so null is handled
        // first.
        return uuid == null ? "" : cache.getOrDefault(uuid, "");
    }

    /** Drops a single player, so their old plate doesn't linger. */
    public static void remove(UUID uuid) {
        // A null uuid makes ConcurrentHashMap throw here, unlike put and get.
        cache.remove(uuid);
    }

    public static void clear() {
        cache.clear();
    }
}
