// Stand-in for the game: what renderers submit their draws to.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public interface SubmitNodeCollector {
    /** The game's own name tag: {@code text} over {@code attachment}, facing the camera. */
    void submitNameTag(PoseStack poseStack, Vec3 attachment, Component text, int lightCoords, CameraRenderState camera);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
