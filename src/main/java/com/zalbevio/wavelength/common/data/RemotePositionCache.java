package com.zalbevio.wavelength.common.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remote player positions and dimensions, keyed by UUID.
 */
public final class RemotePositionCache {

    /**
     * Each put stores a new array, so an array returned earlier is not changed by later updates.
     */
    private static final Map<UUID, double[]> positions = new ConcurrentHashMap<>();
    /** Parallel dimension cache; absent when no dimension was reported. */
    private static final Map<UUID, String> dimensions = new ConcurrentHashMap<>();

    private RemotePositionCache() {}

    public static void put(UUID uuid, double x, double y, double z, String dimension) {
        // A null uuid throws NullPointerException, since ConcurrentHashMap refuses null keys.
        positions.put(uuid, new double[]{x, y, z});
        // A missing dimension keeps the previous one, so a player may report an old dimension with
        // a new position.
        if (dimension != null && !dimension.isEmpty()) dimensions.put(uuid, dimension);
    }

    /** [x, y, z] of the remote player, or null if unknown. */
    public static double[] get(UUID uuid) { return positions.get(uuid); }

    /** The remote player's reported dimension id, or null if unknown / not sent. */
    public static String getDimension(UUID uuid) { return dimensions.get(uuid); }

    /** Drops a single player, so a stale entry doesn't linger. */
    public static void remove(UUID uuid) { positions.remove(uuid); dimensions.remove(uuid); }

    /**
     * The two maps are cleared one after the other, not atomically, so a reader between them may
     * see a position without a dimension.
     */
    public static void clear() { positions.clear(); dimensions.clear(); }

}
