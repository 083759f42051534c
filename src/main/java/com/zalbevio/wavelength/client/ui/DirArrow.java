package com.zalbevio.wavelength.client.ui;

import com.zalbevio.wavelength.common.data.RemotePositionCache;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** A bearing arrow pointing toward another player's position, relative to
 *  the local player's facing direction. */
public final class DirArrow extends Widget<DirArrow> {

    private final UUID target;
    private final int  color;

    public DirArrow(UUID target, int px, int color) {
        this.target = target;
        this.color = color;
        this.hsize = Size.fixed(px);
        this.vsize = Size.fixed(px);
    }

    /**
     * Returns 10px until layout gives this widget a size.
     */
    @Override public int contentWidth()             { return w > 0 ? w : 10; }
    @Override public int contentHeight(int forWidth) { return h > 0 ? h : 10; }

    @Override
    public void render(UiContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // [x, z] — live entity position when the target is loaded in the
        // level, cached position otherwise; null means no position known,
        // so no arrow is drawn.
        double[] tp = targetPos(mc);
        if (tp == null) return;
        double dx = tp[0] - mc.player.getX(), dz = tp[1] - mc.player.getZ();
        // When the squared horizontal distance is under 0.0001 (about 1cm), atan2 would give no
        // meaningful bearing, so nothing is drawn.
        if (dx * dx + dz * dz < 0.0001) return; // on top of them — no direction
        float angle = relativeBearing(mc.player, tp[0], tp[1]);
        drawNeedle(ctx.dc, x + w / 2f, y + h / 2f, Math.min(w, h), angle, color);
    }

    /** Rotation (radians, clockwise positive) turning a pointer that faces
     *  screen-up into one pointing toward ({@code targetX}, {@code targetZ})
     *  as seen from the observer's facing direction. North = -Z in
     *  Minecraft's coordinate space. */
    public static float relativeBearing(AbstractClientPlayer observer,
                                         double targetX, double targetZ) {
        double dx = targetX - observer.getX(), dz = targetZ - observer.getZ();
        // atan2(dx, -dz) makes north (-Z) 0 degrees and east (+X) 90 degrees. For example, dx=1,
        // dz=0 gives 90.
        double world = Math.toDegrees(Math.atan2(dx, -dz));             // 0=N, 90=E, ±180=S, -90=W
        // The +180 shift moves yaw into the same north-zero convention as world. Yaw 0 faces +Z
        // (south) and becomes 180.
        double observerH = (observer.getYRot() + 180.0) % 360.0;        // where the player is facing, same convention
        // Adding 540 keeps the modulo operand positive. For example, world 90 with heading 180
        // gives (450 % 360) - 180 = -90, meaning the target is to the left.
        double rel = (world - observerH + 540.0) % 360.0 - 180.0;       // normalize to [-180, 180): + = right/CW on 2D canvas
        return (float) Math.toRadians(rel);
    }

    /** {@code [x, z]} of the target, or null: their player entity when it's
     *  in the client level, otherwise the position from
     *  {@link RemotePositionCache}. */
    private double[] targetPos(Minecraft mc) {
        if (mc.level != null)
            for (AbstractClientPlayer p : mc.level.players())
                if (p.getUUID().equals(target)) return new double[] { p.getX(), p.getZ() };
        double[] pos = RemotePositionCache.get(target);
        // Only x and z are copied out, taken from indices 0 and 2.
        return pos == null ? null : new double[] { pos[0], pos[2] }; // cache stores x,y,z
    }

    /** Arrow sprite pointing up at angle 0; drawn rotated around its center
     *  and scaled to the requested size. */
    private static final Identifier ARROW_TEX =
            Identifier.fromNamespaceAndPath("wavelength", "textures/gui/dir_arrow.png");
    private static final int TEX = 16; // source texture size, for blit's u/v range

    public static void drawNeedle(GuiGraphicsExtractor dc,
                                   float cx, float cy, int size, float angle, int color) {
        var m = dc.pose();
        m.pushMatrix();
        // Order matters here. Translate to the center first, then rotate, so the sprite spins
        // about its middle rather than its corner.
        m.translate(cx, cy);
        m.rotate(angle); // clockwise positive
        m.translate(-size / 2f, -size / 2f); // draw centered on (cx,cy) rather than top-left
        dc.blit(RenderPipelines.GUI_TEXTURED, ARROW_TEX, 0, 0,
                0f, 0f, size, size, TEX, TEX, TEX, TEX, color);
        m.popMatrix();
    }
}
