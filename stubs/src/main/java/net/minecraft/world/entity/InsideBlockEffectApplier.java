// Stand-in for the game: collects the effects of the blocks an entity stands in.
package net.minecraft.world.entity;

public interface InsideBlockEffectApplier {}
