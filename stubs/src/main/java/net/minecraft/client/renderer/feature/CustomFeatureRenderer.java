// Stand-in for the game: queued custom geometry, emitted by its renderer when the frame is drawn.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.rendertype.RenderType;

public final class CustomFeatureRenderer {
    private CustomFeatureRenderer() {}

    public record Submit(PoseStack.Pose pose, RenderType renderType,
                         SubmitNodeCollector.CustomGeometryRenderer renderer) implements SubmitNode {}
}
