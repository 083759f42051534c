// Stand-in for the game: the GUI draw target. Draws no pixels; it records each text, fill, texture and entity
// with its rect after the pose and clipped to the scissor, so the host can read the frame.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    /** One draw: kind is text, fill, texture or entity; the rect is in GUI px, after the pose and the scissor. */
    public record Draw(String kind, String text, int x, int y, int w, int h, int color, Identifier texture) {}

    private final int guiWidth, guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    private final ArrayDeque<int[]> scissors = new ArrayDeque<>();
    private final List<Draw> frame = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }

    public int guiHeight() { return guiHeight; }

    public Matrix3x2fStack pose() { return pose; }

    /** Everything drawn so far, in draw order. */
    public List<Draw> frame() { return frame; }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        record("fill", null, x1, y1, x2, y2, argb, null);
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        // Only the top colour is recorded; the game blends down to colorBottom.
        record("fill", null, x1, y1, x2, y2, colorTop, null);
    }

    public void blit(RenderPipeline p, Identifier tex, int x, int y, float u, float v, int w, int h,
                     int uWidth, int vHeight, int texW, int texH) {
        blit(p, tex, x, y, u, v, w, h, uWidth, vHeight, texW, texH, -1);
    }

    public void blit(RenderPipeline p, Identifier tex, int x, int y, float u, float v, int w, int h,
                     int uWidth, int vHeight, int texW, int texH, int argb) {
        record("texture", null, x, y, x + w, y + h, argb, tex);
    }

    public void text(Font f, String s, int x, int y, int argb) {
        text(f, s, x, y, argb, true);
    }

    public void text(Font f, String s, int x, int y, int argb, boolean shadow) {
        // The shadow flag is ignored; the game also draws a darker copy one pixel down and right.
        record("text", s, x, y, x + f.width(s), y + f.lineHeight, argb, null);
    }

    public void text(Font f, Component c, int x, int y, int argb, boolean shadow) {
        text(f, c.getString(), x, y, argb, shadow);
    }

    public void entity(EntityRenderState state, int size, Vector3f translation, Quaternionf rotation,
                       Quaternionf cameraOverride, int x1, int y1, int x2, int y2) {
        record("entity", null, x1, y1, x2, y2, -1, null);
    }

    /** Clips later draws to the rect (under the current pose), inside any scissor already set. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.push(clip(box(x1, y1, x2, y2)));
    }

    public void disableScissor() {
        // An unmatched call is ignored here; the game's scissor stack throws on underflow.
        scissors.poll();
    }

    private void record(String kind, String text, int x1, int y1, int x2, int y2, int argb, Identifier tex) {
        int[] r = clip(box(x1, y1, x2, y2));
        // A fully transparent colour or a rect clipped away leaves nothing on screen.
        if ((argb >>> 24) == 0 || r[2] <= r[0] || r[3] <= r[1]) return;
        frame.add(new Draw(kind, text, r[0], r[1], r[2] - r[0], r[3] - r[1], argb, tex));
    }

    private int[] clip(int[] r) {
        int[] s = scissors.peek();
        return s == null ? r : new int[] { Math.max(r[0], s[0]), Math.max(r[1], s[1]), Math.min(r[2], s[2]), Math.min(r[3], s[3]) };
    }

    /** Bounding box {x1, y1, x2, y2} of a local rect under the current pose. */
    private int[] box(float x1, float y1, float x2, float y2) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        Vector2f v = new Vector2f();
        for (int i = 0; i < 4; i++) {
            pose.transformPosition(i % 2 == 0 ? x1 : x2, i < 2 ? y1 : y2, v);
            minX = Math.min(minX, v.x); minY = Math.min(minY, v.y);
            maxX = Math.max(maxX, v.x); maxY = Math.max(maxY, v.y);
        }
        return new int[] { Math.round(minX), Math.round(minY), Math.round(maxX), Math.round(maxY) };
    }
}
