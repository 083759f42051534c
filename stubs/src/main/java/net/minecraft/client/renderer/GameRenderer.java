// Stand-in for the game: the frame renderer. No bytecode weaving happens here, so it implements the
// mod's accessor mixin itself over the private members that accessor names.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zalbevio.wavelength.mixin.GameRendererAccessor;

public class GameRenderer implements GameRendererAccessor {
    private float fovModifier = 1.0f;
    private float oldFovModifier = 1.0f;

    /** View bobbing follows the walk animation, which the stand-in does not simulate: no bob. */
    private void bobView(PoseStack poseStack, float partialTicks) {}

    @Override public float getFovMultiplier() { return fovModifier; }

    @Override public float getLastFovMultiplier() { return oldFovModifier; }

    @Override public void invokedBobView(PoseStack poseStack, float partialTicks) { bobView(poseStack, partialTicks); }
}
