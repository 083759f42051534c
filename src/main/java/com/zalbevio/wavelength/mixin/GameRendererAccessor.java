/*
 * Mixin accessor that lets other code read GameRenderer's private FOV modifier fields and call its
 * private view-bobbing method by casting a GameRenderer to this interface.
 */
package com.zalbevio.wavelength.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    @Accessor("fovModifier")
    float getFovMultiplier();

    @Accessor("oldFovModifier")
    float getLastFovMultiplier();

    /**
     * Mixin generates this method to call GameRenderer's private bobView with the given pose stack
     * and partial ticks.
     */
    @Invoker("bobView")
    void invokedBobView(PoseStack poseStack, float partialTicks);
}
