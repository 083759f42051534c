package com.zalbevio.wavelength.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.feature.TextFeatureRenderer;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/**
 * Builds vanilla submit nodes directly and adds them to order 0's
 * after-terrain queue of the {@link SubmitNodeStorage}.
 */
public final class WlSubmit {

    private WlSubmit() {}

    /**
     * Render {@code renderer} once with the given {@code type}, through the
     * queue, using vanilla's CustomFeatureRenderer.
     */
    public static void custom(SubmitNodeCollector queue, PoseStack matrices,
                              RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer) {
        // The pose is copied because the caller keeps pushing and popping its PoseStack after the
        // submit and before the node renders.
        SubmitNode node = new CustomFeatureRenderer.Submit(matrices.last().copy(), type, renderer);
        ((SubmitNodeStorage) queue).order(0).afterTerrain.submit(node);
    }

    /**
     * Draw a string through the queue as a TextFeatureRenderer.Submit node,
     * using a copy of the current pose matrix.
     */
    public static void text(SubmitNodeCollector queue, PoseStack matrices,
                            float x, float y, FormattedCharSequence text, boolean dropShadow,
                            Font.DisplayMode mode, int lightCoords, int color, int backgroundColor,
                            int outlineColor) {
        // Only the pose matrix is copied, not the normal matrix, which text does not need. The
        // cast assumes the collector handed in is a SubmitNodeStorage.
        SubmitNode node = new TextFeatureRenderer.Submit(new Matrix4f(matrices.last().pose()), mode, lightCoords,
                new TextFeatureRenderer.Content.Text(x, y, text, dropShadow, color, backgroundColor, outlineColor));
        ((SubmitNodeStorage) queue).order(0).afterTerrain.submit(node);
    }

}
