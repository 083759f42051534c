// Stand-in for the game: turns an entity into its render state (no model is drawn).
package net.minecraft.client.renderer.entity;

import java.util.function.Supplier;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    private final Supplier<S> factory;

    public EntityRenderer(Supplier<S> factory) { this.factory = factory; }

    /**
     * Gives a blank state. The game's also extracts the entity into it.
     */
    public S createRenderState(T entity, float partialTick) { return factory.get(); }
}
