// Stand-in for the game: a world (no blocks or simulation here).
package net.minecraft.world.level;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Level {
    private final boolean clientSide;

    public Level(boolean clientSide) { this.clientSide = clientSide; }

    public boolean isClientSide() { return clientSide; }

    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.withDefaultNamespace("overworld"));

    /** Which dimension this level is (the overworld until the host moves the player). */
    private ResourceKey<Level> dimension = OVERWORLD;

    public ResourceKey<Level> dimension() { return dimension; }

    /**
     * The game's Level has no setter, and its dimension is fixed.
     */
    public void setDimension(ResourceKey<Level> dimension) { this.dimension = dimension; }
}
