// Stand-in for the game: a kind of statistic.
package net.minecraft.stats;

public class StatType<T> {
    /**
     * Each call gives a new Stat, equal by value; the game's StatType keeps one per value.
     */
    public Stat<T> get(T value) { return new Stat<>(this, value); }
}
