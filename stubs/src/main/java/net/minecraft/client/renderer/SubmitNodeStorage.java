// Stand-in for the game: the frame's submit queue. It keeps what renderers submit, per order, so the
// host can print it instead of drawing pixels.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.feature.TextFeatureRenderer;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private final Map<Integer, Order> orders = new TreeMap<>();

    public Order order(int order) { return orders.computeIfAbsent(order, o -> new Order()); }

    @Override
    public void submitNameTag(PoseStack poseStack, Vec3 attachment, Component text, int lightCoords, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.translate(attachment.x, attachment.y + 0.5, attachment.z);
        poseStack.rotate(camera.orientation);
        poseStack.scale(0.025f, -0.025f, 0.025f);
        // Unlike the game, the text is queued once and sits at x 0 rather than centred on its
        // width, so the positions describe prints are of its left edge.
        order(0).afterTerrain.submit(new TextFeatureRenderer.Submit(new Matrix4f(poseStack.last().pose()), Font.DisplayMode.NORMAL,
                lightCoords, new TextFeatureRenderer.Content.Text(0, 0, text.getVisualOrderText(), false, 0xFFFFFFFF, 0x40000000, 0)));
        poseStack.popPose();
    }

    /**
     * What was submitted: each text with its colour, mode and position in the world (relative to the
     * entity), then the quads the custom geometry emitted, per render type.
     */
    public String describe() {
        List<String> out = new ArrayList<>();
        Map<String, Integer> quads = new TreeMap<>();
        for (Order o : orders.values()) for (SubmitNode n : o.afterTerrain.nodes) {
            if (n instanceof TextFeatureRenderer.Submit t && t.content() instanceof TextFeatureRenderer.Content.Text c) {
                Vector3f p = t.pose().transformPosition(c.x(), c.y(), 0, new Vector3f());
                out.add(String.format(Locale.ROOT, "text \"%s\" %08X %s at %.2f,%.2f,%.2f",
                        c.text().text(), c.color(), t.displayMode(), p.x, p.y, p.z));
            } else if (n instanceof CustomFeatureRenderer.Submit g) {
                int[] vertices = {0};
                g.renderer().render(g.pose(), new VertexConsumer() {
                    @Override public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { vertices[0]++; return this; }
                    @Override public VertexConsumer setColor(int argb) { return this; }
                    @Override public VertexConsumer setUv(float u, float v) { return this; }
                    @Override public VertexConsumer setLight(int packedLight) { return this; }
                });
                // Four vertices make one quad, so a renderer that emits 8 vertices counts as 2
                // quads, and the counts add up under each render type's name.
                quads.merge(g.renderType().toString(), vertices[0] / 4, Integer::sum);
            }
        }
        quads.forEach((type, q) -> out.add(type + ": " + q + " quads"));
        return String.join("; ", out);
    }

    public static final class Order {
        public final Nodes afterTerrain = new Nodes();
    }

    public static final class Nodes {
        private final List<SubmitNode> nodes = new ArrayList<>();

        public void submit(SubmitNode node) { nodes.add(node); }
    }
}
