// Stand-in for the game: picks the renderer for an entity.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class EntityRenderDispatcher {
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        // Builds a new renderer on each call, unlike the game's cached per-type renderers.
        return new EntityRenderer<Entity, EntityRenderState>(entity instanceof AbstractClientPlayer ? AvatarRenderState::new
                : entity instanceof LivingEntity ? LivingEntityRenderState::new : EntityRenderState::new);
    }
}
