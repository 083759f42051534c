// Stand-in for the game: the statistics the mod reads.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public final class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>();
    /** Ticks in a world. */
    public static final Identifier PLAY_TIME = Identifier.withDefaultNamespace("play_time");

    private Stats() {}
}
