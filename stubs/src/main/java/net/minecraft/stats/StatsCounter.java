// Stand-in for the game: a player's statistics.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatsCounter {
    private final Map<Stat<?>, Integer> values = new ConcurrentHashMap<>();

    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }

    /**
     * Wraps on overflow; the game caps.
     */
    public void increment(Stat<?> stat, int n) { values.merge(stat, n, Integer::sum); }
}
