// Stand-in for the game: a living entity, whose body and head turn apart from its facing.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;

    public LivingEntity(Level level, UUID uuid) { super(level, uuid); }

    /** No scale attribute in the stand-in: the default 1. */
    public float getScale() { return 1f; }

    /** Standing player height (players are the stand-in's only living entities). */
    public float getBbHeight() { return 1.8f; }
}
