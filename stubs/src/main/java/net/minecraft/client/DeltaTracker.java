// Stand-in for the game: partial-tick time between game ticks.
package net.minecraft.client;

public interface DeltaTracker {
    /** The stand-in draws right after each tick, so a frame shows the ticked state in full. */
    DeltaTracker ONE = runsNormally -> 1f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
