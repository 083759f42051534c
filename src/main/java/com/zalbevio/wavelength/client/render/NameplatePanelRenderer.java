package com.zalbevio.wavelength.client.render;

import com.zalbevio.wavelength.common.data.NameplateAnim;
import com.zalbevio.wavelength.common.data.NameplateFrame;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.IntUnaryOperator;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Draws the nameplate panel: a solid fill, a framed border ring built from
 * tessellated bands, an optional animated border colour, and a burst sweep.
 */
public final class NameplatePanelRenderer {
    private NameplatePanelRenderer() {}

    /** Plain white texture sampled at its centre for untextured quads. */
    private static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("wavelength", "textures/gui/white.png");

    /** Border band thickness in billboard px. */
    private static final float BORDER = 1.0f;

    /** Tessellation step along the ring in billboard px. */
    private static final float STEP = 3.0f;
    /** Gaussian sigma of the legacy orbiting highlight, in normalized ring units. */
    private static final float SIGMA = 0.07f;

    /** Base fill alpha. */
    private static final int FILL_A = 140;
    /** Border-ring alpha. */
    private static final int BORDER_A = 240;

    // Depth offsets for the see-through fill, the normal fill and the burst sweep.
    private static final float Z_FILL_SEE = -0.155f;
    private static final float Z_FILL = -0.140f;
    private static final float Z_SWEEP = -0.015f;

    private static final Mask ALL = (arc, w, h) -> true;
    /** Bottom edge of the ring only. */
    private static final Mask BOTTOM = (arc, w, h) -> arc >= w + h && arc <= 2.0f * w + h;
    /** 4 px on, 3 px off, restarting on every side. */
    private static final Mask DASH = (arc, w, h) -> {
        float t;
        if (arc < w) {
            t = arc;
        } else if (arc < w + h) {
            t = arc - w;
        } else if (arc < 2.0f * w + h) {
            t = arc - (w + h);
        } else {
            t = arc - (2.0f * w + h);
        }
        // With 7 px per period the first 4 px of each side segment are drawn; each side restarts
        // at 0 so every corner begins with a dash.
        return t % 7.0f < 4.0f;
    };
    /** Top and left edges of the ring. */
    private static final Mask TOP_LEFT = (arc, w, h) -> arc < w || arc >= 2.0f * w + h;
    /**
     * Exact complement of TOP_LEFT, covering the top-right corner through the bottom side.
     */
    private static final Mask BOTTOM_RIGHT = (arc, w, h) -> !(arc < w) && !(arc >= 2.0f * w + h);
    private static final float HALO = 1.0f;

    /** Active-arc predicate over the ring boundary, for the mask tessellator. */
    @FunctionalInterface
    private interface Mask { boolean covers(float arc, float lenA, float lenL); }

    /** Outermost frame inset in px, used to keep the inner fill clear of the frame. */
    private static int reach(NameplateFrame frame) {
        return switch (frame) {
            case HEAVY, UNDERLINE -> 2;
            case DOUBLE -> 3;
            case ORNATE -> 4;
            default -> 1;
        };
    }

    /** Covers the ring within {@code len} of any of its four corners. */
    private static Mask corners(float len) { return (arc, lenA, lenL) -> {
        // Distance to each corner is taken both ways round the ring, so the corner at arc 0 also
        // covers the tail end of the left side.
        float per = 2f * (lenA + lenL);
        float[] cs = {0f, lenA, lenA + lenL, 2f * lenA + lenL};
        for (float c : cs) {
            float d = Math.abs(arc - c);
            d = Math.min(d, per - d);
            if (d < len) return true;
        }
        return false;
    }; }

    /** Complement of a mask. */
    private static Mask not(Mask m) { return (arc, lenA, lenL) -> !m.covers(arc, lenA, lenL); }

    /**
     * Draws the panel fill, frame and burst sweep; with {@code seeThrough} a dimmed
     * copy is also drawn with the see-through text render type.
     */
    public static void draw(
            SubmitNodeCollector queue,
            PoseStack matrices,
            float x0, float y0, float x1, float y1,
            int panelRgb,          // 24-bit RGB of the panel fill
            int baseBorderRgb,    // 24-bit RGB of the border
            int accentRgb,         // 24-bit RGB the border highlight brightens toward
            NameplateFrame frame,
            NameplateAnim anim,
            int tier,
            float burst,           // <0 none, else 0..1 sweep progress
            float alphaScale,      // fade multiplier on all panel alphas
            int light,             // panel lightmap
            boolean seeThrough) {  // also draw a faint see-through copy

        // Seconds, wrapped to keep float precision.
        float time = (System.currentTimeMillis() % 600_000L) / 1000.0f;
        float a = NameplateFlair.clamp01(alphaScale);
        // During a burst the fill alpha is raised by up to 34 at its start, fading to 0 as burst
        // reaches 1; e.g. burst 0.5 at full alpha gives 157.
        int fillA = (int) ((FILL_A + (burst >= 0 ? (int) ((1 - burst) * 34) : 0)) * a);
        int bAlpha = (int) (BORDER_A * a);

        int bg = NameplateFlair.argb(fillA, panelRgb);

        NameplateAnim an = anim == null ? NameplateAnim.NONE : anim;
        NameplateFrame shape = frame == null ? NameplateFrame.SOLID : frame;

        if (seeThrough) {
            // With no frame the see-through border matches the legacy colour base: plain border at
            // tier 0, accent otherwise.
            int seeRgb = frame == null
                    ? (tier == 0 ? baseBorderRgb : accentRgb)
                    : baseBorderRgb;
            int seeAlpha = (int) (85 * a);
            WlSubmit.custom(queue, matrices, RenderTypes.textSeeThrough(WHITE), (entry, vc) -> {
                int flat = NameplateFlair.argb(seeAlpha, seeRgb);
                // The see-through copy uses a flat border colour at alpha 85 and a fill at half
                // alpha, sitting further back than the normal fill.
                panel(vc, entry, shape, x0, y0, x1, y1, dim(bg), u -> flat,
                        accentRgb, seeAlpha, light, Z_FILL_SEE);
            });
        }

        // Solid panel + frame + sweep.
        WlSubmit.custom(queue, matrices, RenderTypes.text(WHITE), (entry, vc) -> {
            // A null frame selects the legacy highlight, while any set frame uses the animation
            // chosen by anim.
            ColorFn fn = frame == null
                    ? legacy(baseBorderRgb, accentRgb, tier, time, burst, bAlpha)
                    : animator(an, baseBorderRgb, accentRgb, time, bAlpha);
            panel(vc, entry, shape, x0, y0, x1, y1, bg, fn, accentRgb, bAlpha, light, Z_FILL);
            // The sweep is emitted in the same batch after the panel so it draws over the fill.
            if (burst >= 0) sweep(vc, entry, x0, y0, x1, y1, accentRgb, burst, a, light);
        });
    }

    // ── Border color functions, normalized position u -> AARRGGBB ──────

    /** Border used when no frame is set: flat at tier 0, otherwise an orbiting highlight
     *  that speeds up during a burst. */
    private static ColorFn legacy(int baseBorderRgb, int accent, int tier, float time, float burst, int bAlpha) {
        // Tier 0 outside a burst gets a flat border; every other case orbits.
        if (tier == 0 && burst < 0) {
            return constant(NameplateFlair.argb(bAlpha, baseBorderRgb));
        }
        // Tier 2 orbits at 0.32 turns per second, and a burst multiplies this by 3.4.
        float speed = (0.16f + 0.08f * tier) * (burst >= 0 ? 3.4f : 1.0f);
        float head = (time * speed) % 1.0f;
        int dimC = NameplateFlair.scaleRgb(accent, 0.5f);
        int brightC = NameplateFlair.lerpRgb(accent, 0xFFFFFF, 0.55f);
        return u -> {
            float g = gauss(circDist(u, head), SIGMA);
            // The highlight never drops below 30% of the way from the dim accent to the bright
            // tint.
            return NameplateFlair.argb(bAlpha, NameplateFlair.lerpRgb(dimC, brightC, 0.3f + 0.7f * g));
        };
    }

    private static ColorFn constant(int argb) { return u -> argb; }

    /** Animated border colour; highlights brighten toward a near-white tint of the accent. */
    private static ColorFn animator(NameplateAnim a, int borderRgb, int accent, float time, int bAlpha) {
        int bright = NameplateFlair.lerpRgb(accent, 0xFFFFFF, 0.55f);
        return switch (a) {
            case PULSE -> {
                float p = 0.5f + 0.5f * (float) Math.sin(time * 3.0f);
                int c = NameplateFlair.lerpRgb(borderRgb, bright, p);
                // Alpha dips to 35% of the border alpha at the low point of the pulse.
                int a2 = (int) (bAlpha * (0.35f + 0.65f * p)); // dim on the low beat
                yield constant(NameplateFlair.argb(a2, c));
            }
            case RAINBOW -> u -> NameplateFlair.argb(bAlpha, hue(frac(u + time * 0.1f)));

            case GLINT -> {
                float head = frac(time * 0.18f);
                yield u -> highlight(borderRgb, bright, gauss(circDist(u, head), 0.055f), bAlpha);
            }
            case COMET -> {
                float head = frac(time * 0.42f);
                yield u -> highlight(borderRgb, bright, gauss(tailDist(u, head), 0.13f), bAlpha);
            }
            case SHIMMER -> u -> {
                // Three bright crests travel around the ring, one full turn every 6 s.
                float s = 0.5f + 0.5f * (float) Math.sin(6.2831855f * (u * 3.0f - time * 0.5f));
                // Squaring sharpens the crests and 0.85 keeps their peak below full brightness.
                return highlight(borderRgb, bright, s * s * 0.85f, bAlpha);
            };
            case SPARKLE -> u -> {
                float best = 0f;
                // Seven sparkles sit at golden-ratio spaced positions, each twinkling on its own
                // phase and shown only while its sine is positive.
                for (int i = 0; i < 7; i++) {
                    float tw = (float) Math.sin(time * 2.2f + i * 1.9f);
                    if (tw <= 0f) continue;
                    float g = tw * gauss(circDist(u, frac(i * 0.6180339f)), 0.03f);
                    if (g > best) best = g;
                }
                return highlight(borderRgb, bright, best, bAlpha);
            };
            default -> constant(NameplateFlair.argb(bAlpha, borderRgb));
        };
    }

    /** Brighten a base border color toward a near-white by a clamped gaussian weight. */
    private static int highlight(int borderRgb, int bright, float g, int bAlpha) {
        g = NameplateFlair.clamp01(g);
        // Alpha also rises toward opaque at the peak so the highlight reads at full strength.
        int a = (int) (bAlpha + (255 - bAlpha) * g);
        return NameplateFlair.argb(a, NameplateFlair.lerpRgb(borderRgb, bright, g));
    }

    private static float gauss(float d, float sigma) {
        return (float) Math.exp(-(d * d) / (2 * sigma * sigma));
    }

    /** Shortest distance around the unit-normalized ring. */
    private static float circDist(float u, float head) {
        float d = Math.abs(u - head);
        return Math.min(d, 1 - d);
    }

    /** Distance behind the head (the moving-tail forms trail after it). */
    private static float tailDist(float u, float head) {
        float d = head - u;
        // The tail trails behind the head only; the moving point itself has distance 0 and points
        // just ahead wrap to nearly 1.
        return d < 0 ? d + 1 : d;
    }

    private static void panel(
            VertexConsumer vc, PoseStack.Pose e, NameplateFrame frame,
            float x0, float y0, float x1, float y1, int bgArgb, ColorFn fn,
            int accentRgb, int bAlpha, int light, float z) {
        ColorFn bg = constant(bgArgb);
        float H = BORDER;
        float w = x1 - x0, h = y1 - y0;
        // Inner fill stops short of the frame bands, which draw their own background.
        int r = 1 + reach(frame);
        // The inner fill is skipped when the panel is smaller than twice the inset in either
        // direction, avoiding an inverted quad.
        if (w > 2 * r && h > 2 * r)
            rect(vc, e, x0 + r, y0 + r, x1 - r, y1 - r, bgArgb, bgArgb, light, z);
        // The outer 1 px band is always drawn in the fill colour, so every frame starts from the
        // panel background.
        band(vc, e, x0, y0, x1, y1, 0, H,  bg, light, z);
        switch (frame) {
            case HEAVY ->
                band(vc, e, x0, y0, x1, y1, H, 2.0f * H, fn, light, z);
            case UNDERLINE ->
                // border colour on the bottom edge only
                band(vc, e, x0, y0, x1, y1, H, 2.0f * H,
                        pick(BOTTOM, w - 2f * H, h - 2f * H, fn, bg), light, z);
            case DOUBLE -> {
                // DOUBLE stacks border, background and border bands at insets 1, 2 and 3 px.
                band(vc, e, x0, y0, x1, y1, H, H, fn, light, z);
                band(vc, e, x0, y0, x1, y1, 2.0f * H, H, bg, light, z);
                band(vc, e, x0, y0, x1, y1, 3.0f * H, H, fn, light, z);
            }
            case ORNATE -> {
                float OUT = 1.0f, GEM = 1.0f;
                // faint accent ring just outside the panel, at a third of the border alpha
                band(vc, e, x0 - OUT, y0 - OUT, x1 + OUT, y1 + OUT, 0, H,
                        u -> NameplateFlair.argb(Math.max(1, alphaOf(fn.at(u)) / 3), accentRgb), light, z);
                band(vc, e, x0, y0, x1, y1, H, H, fn, light, z);
                int gemRgb = NameplateFlair.lerpRgb(accentRgb, 0xFFFFFF, 0.4f);
                ColorFn gem = u -> NameplateFlair.argb(alphaOf(fn.at(u)), gemRgb);
                float gi = 2.0f * GEM;
                // Corner gems cover 2 px of arc each way from every corner of a 2 px band inset 2
                // px; the rest of that band shows the background.
                band(vc, e, x0, y0, x1, y1, gi, 2f * GEM,
                        pick(corners(2 * GEM), w - 2f * gi, h - 2f * gi, gem, bg), light, z);
                // The inner border band at inset 4 matches the ORNATE reach of 4 used for the fill
                // inset.
                band(vc, e, x0, y0, x1, y1, 4 * GEM, H, fn, light, z);
            }
            case SOLID ->
                band(vc, e, x0, y0, x1, y1, H, H, fn, light, z);
            case NOTCHED -> {
                Mask notch = corners(3.0f);
                int tickRgb = NameplateFlair.lerpRgb(accentRgb, 0xFFFFFF, 0.35f);
                ColorFn tick = u -> NameplateFlair.argb(alphaOf(fn.at(u)), tickRgb);
                band(vc, e, x0, y0, x1, y1, H, H,
                        pick(notch, w - 2f * H, h - 2f * H, tick, fn), light, z);
            }
            case CORNERS -> {
                band(vc, e, x0, y0, x1, y1, H, H,
                        pick(corners(6.0f), w - 2f * H, h - 2f * H, fn, bg), light, z);
            }
            case DASHED -> {
                band(vc, e, x0, y0, x1, y1, H, H,
                        pick(DASH, w - 2f * H, h - 2f * H, fn, bg), light, z);
            }
            case INSET -> {
                // raised top-left edges, darkened bottom-right edges
                band(vc, e, x0, y0, x1, y1, H, H,
                        pick(TOP_LEFT, w - 2f * H, h - 2f * H,
                                u -> mapRgb(fn.at(u), c -> NameplateFlair.lerpRgb(c, 0xFFFFFF, 0.35f)),
                                u -> mapRgb(fn.at(u), c -> NameplateFlair.scaleRgb(c, 0.55f))), light, z);
            }
            default -> { }
        }
    }

    /** A ring of thickness {@code t} inset from the given rectangle. */
    private static void band(VertexConsumer vc, PoseStack.Pose e,
            float x0, float y0, float x1, float y1, float inset, float t, ColorFn fn,
            int light, float z) {
        ring(vc, e, x0 + inset, y0 + inset, x1 - inset, y1 - inset, t, STEP,
                ALL, fn, light, z);
    }

    /** Color = {@code on}'s where {@code mask} is active on the boundary, else {@code off}'s. */
    private static ColorFn pick(Mask mask, float lenA, float lenL, ColorFn on, ColorFn off) {
        float perim = 2f * (lenA + lenL);
        // Masks get the same side lengths the band was built from, so lenA and lenL must be the
        // band's own inset width and height or the mask edges drift off the corners.
        return u -> mask.covers(u * perim, lenA, lenL) ? on.at(u) : off.at(u);
    }

    private static int alphaOf(int argb) {
        return argb >>> 24 & 0xFF;
    }

    /** Tessellates a rectangular ring clockwise from the top-left corner, side by side. */
    private static void ring(VertexConsumer vc, PoseStack.Pose e, float x0, float y0, float x1, float y1, float t,
            float step, Mask mask, ColorFn fn, int light, float z) {
        float w = x1 - x0;
        float h = y1 - y0;
        // A ring too thin to have an inner hole draws nothing rather than overlapping quads.
        if (w <= 2f * t || h <= 2f * t) return;
        float per = 2f * (w + h);
        float vh = h - 2f * t;
        // Arc length starts at the top-left corner and runs clockwise: top is 0..w, right w..w+h,
        // bottom w+h..2w+h, left 2w+h..2(w+h); the masks rely on this order.
        side(w, 0f, mask, fn, per, step, w, h,
                (a0, a1, c) -> rect(vc, e, x0 + a0, y0, x0 + a1, y0 + t, c, c, light, z));
        // Vertical sides start t past the corner and are shortened by 2t, because the horizontal
        // bands already cover the corner squares; arcBase still counts the full width plus t so
        // arc positions stay continuous.
        side(vh, w + t, mask, fn, per, step, w, h,
                (a0, a1, c) -> rect(vc, e, x1 - t, y0 + t + a0, x1, y0 + t + a1, c, c, light, z));
        side(w, w + h, mask, fn, per, step, w, h,
                (a0, a1, c) -> rect(vc, e, x1 - a1, y1 - t, x1 - a0, y1, c, c, light, z));
        side(vh, 2f * w + h + t, mask, fn, per, step, w, h,
                (a0, a1, c) -> rect(vc, e, x0, y1 - t - a1, x0 + t, y1 - t - a0, c, c, light, z));
    }

    /** Emits the masked runs of one side, each split into chunks of about {@code step} px
     *  coloured at their midpoint. */
    private static void side(float len, float arcBase, Mask mask, ColorFn fn, float per, float step, float w, float h,
            Chunk out) {
        int n = Math.max(1, Math.round(len));
        int i = 0;
        while (i < n) {
            // Each side is sampled in 1 px cells at their centres (arcBase + i + 0.5); a run of
            // consecutive covered cells becomes one masked segment, so a mask edge lands on a
            // whole pixel of the side.
            if (!mask.covers(arcBase + i + 0.5f, w, h)) {
                i++;
                continue;
            }
            int j;
            for (j = i; j < n && mask.covers(arcBase + j + 0.5f, w, h); j++) {}
            // Run bounds map cell indices back to the true side length, so a side of 10.4 px split
            // into n = 10 cells gives cells 0.104 px wider than one pixel and the last run still
            // ends exactly at len.
            float s0 = len * i / n;
            float s1 = len * j / n;
            // Each run is split into about step-px chunks, at least one; a 10 px run with step 3
            // gives m = 3 chunks of 3.33 px, each a flat colour sampled at its midpoint.
            int m = Math.max(1, Math.round((s1 - s0) / step));
            for (int k = 0; k < m; k++) {
                float a0 = s0 + (s1 - s0) * k / m;
                float a1 = s0 + (s1 - s0) * (k + 1) / m;
                // The arc position is divided by the full perimeter so the colour function sees u
                // in 0..1 around the whole ring.
                out.at(a0, a1, fn.at((arcBase + (a0 + a1) * 0.5f) / per));
            }
            i = j;
        }
    }

    /** Applies {@code f} to the RGB part of an ARGB colour, keeping its alpha. */
    private static int mapRgb(int argb, IntUnaryOperator f) {
        int a = argb >>> 24 & 0xFF;
        return NameplateFlair.argb(a, f.applyAsInt(argb & 0xFFFFFF));
    }

    /** Bright vertical band moving left to right with the burst progress, fading in and out. */
    private static void sweep(VertexConsumer vc, PoseStack.Pose e, float x0, float y0, float x1, float y1, int accent,
            float burst, float alphaScale, int light) {
        float cx = x0 + burst * (x1 - x0);
        float bw = (x1 - x0) * 0.16f + 2f;
        // The sweep is clipped 1 px inside the panel, and skipped entirely once clipping leaves no
        // width.
        float sx0 = Math.max(x0 + 1f, cx - bw);
        float sx1 = Math.min(x1 - 1f, cx + bw);
        if (sx1 <= sx0) return;
        // Fade is 0 at burst 0 and 1 and peaks at 0.5, so the sweep enters and leaves invisibly.
        float fade = 1f - Math.abs(burst * 2f - 1f);
        int a = (int) (fade * 153f * alphaScale);
        int c = NameplateFlair.argb(a, NameplateFlair.lerpRgb(accent, 0xFFFFFF, 0.55f));
        rect(vc, e, sx0, y0 + 1f, sx1, y1 - 1f, c, c, light, Z_SWEEP);
    }

    /** Quad with colour {@code cA} on the left edge and {@code cB} on the right edge. */
    private static void rect(VertexConsumer vc, PoseStack.Pose e, float x0, float y0, float x1, float y1, int cA,
            int cB, int light, float z) {
        // UV 0.5 samples the white texture's centre so the vertex colour alone sets the quad
        // colour.
        vc.addVertex(e, x0, y0, z).setColor(cA).setUv(0.5f, 0.5f).setLight(light);
        vc.addVertex(e, x0, y1, z).setColor(cA).setUv(0.5f, 0.5f).setLight(light);
        vc.addVertex(e, x1, y1, z).setColor(cB).setUv(0.5f, 0.5f).setLight(light);
        vc.addVertex(e, x1, y0, z).setColor(cB).setUv(0.5f, 0.5f).setLight(light);
    }

    /** Halves the alpha of an ARGB colour. */
    private static int dim(int argb) {
        // The alpha byte is shifted down after masking so the sign bit cannot leak in; 0x8C alpha
        // becomes 0x46.
        int a = (argb >>> 24 & 0xFF) >> 1;
        return argb & 0xFFFFFF | a << 24;
    }

    private static float frac(float v) {
        return v - (float) Math.floor(v);
    }

    /** Fully saturated RGB for a hue in 0..1. */
    private static int hue(float h) {
        // Piecewise-linear hue wheel: h 0 is red, 1/3 green, 2/3 blue.
        int r = (int) (NameplateFlair.clamp01(Math.abs(h * 6f - 3f) - 1f) * 255f);
        int g = (int) (NameplateFlair.clamp01(2f - Math.abs(h * 6f - 2f)) * 255f);
        int b = (int) (NameplateFlair.clamp01(2f - Math.abs(h * 6f - 4f)) * 255f);
        return r << 16 | g << 8 | b;
    }

    /** Draws a square textured icon; the see-through copy uses half the alpha. */
    public static void icon(SubmitNodeCollector queue, PoseStack matrices, Identifier tex, float x0, float y0,
            float size, int rgb, float alpha, int seeLight, int normLight, boolean seeThrough) {
        // A zero or negative size draws nothing.
        if (size <= 0f) return;
        float x1 = x0 + size;
        float y1 = y0 + size;
        // Alpha is clamped into 0..255 before use; the see-through copy takes half of it, rounded
        // down.
        int aByte = Math.max(0, Math.min(255, (int) (255f * NameplateFlair.clamp01(alpha))));
        int normColor = NameplateFlair.argb(aByte, rgb & 0xFFFFFF);
        int seeColor = NameplateFlair.argb(aByte >> 1, rgb & 0xFFFFFF);
        if (seeThrough) {
            WlSubmit.custom(queue, matrices, RenderTypes.textSeeThrough(tex),
                    (e, vc) -> iconQuad(vc, e, x0, y0, x1, y1, seeColor, seeLight));
        }
        WlSubmit.custom(queue, matrices, RenderTypes.text(tex),
                (e, vc) -> iconQuad(vc, e, x0, y0, x1, y1, normColor, normLight));
    }

    private static void iconQuad(VertexConsumer vc, PoseStack.Pose e, float x0, float y0, float x1, float y1, int argb,
            int light) {
        vc.addVertex(e, x0, y0, 0f).setColor(argb).setUv(0f, 0f).setLight(light);
        vc.addVertex(e, x0, y1, 0f).setColor(argb).setUv(0f, 1f).setLight(light);
        vc.addVertex(e, x1, y1, 0f).setColor(argb).setUv(1f, 1f).setLight(light);
        vc.addVertex(e, x1, y0, 0f).setColor(argb).setUv(1f, 0f).setLight(light);
    }

    /** Colour at a normalized ring position. */
    @FunctionalInterface
    private interface ColorFn { int at(float u); }

    /** Receives one tessellated segment of a side: its start, end and colour. */
    @FunctionalInterface
    private interface Chunk { void at(float a0, float a1, int color); }

}
