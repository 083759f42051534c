/*
 * Measures and draws UI text, either in the bundled "wavelength:wl" font or in the default font.
 * All methods are static and read the mutable switches USE_FONT, CAPS and BOLD on every call, so a
 * change takes effect from the next frame. width applies the same upper-casing and font choice
 * that draw uses, which keeps measured and drawn widths in step.
 */
package com.zalbevio.wavelength.client.ui;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

public final class Glyphs {

    private Glyphs() {}

    public static final Identifier FONT = Identifier.fromNamespaceAndPath("wavelength", "wl");

    /**
     * When true, text is styled with FONT_STYLE; when false, it goes through the default font
     * path, where BOLD applies.
     */
    public static boolean USE_FONT = true;

    public static boolean CAPS = true;
    public static boolean BOLD = false;

    private static final Style FONT_STYLE = Style.EMPTY.withFont(new FontDescription.Resource(FONT));

    // Pixels added below the y the caller passed when drawing text.
    public static final int BASELINE_NUDGE = 2;

    private static String shape(String s) {
        // Upper-cases with Locale.ROOT so the result does not depend on the user's language
        // settings.
        return (CAPS && s != null) ? s.toUpperCase(Locale.ROOT) : s;
    }

    private static Component styled(String s) {
        return Component.literal(s).setStyle(FONT_STYLE);
    }

    /**
     * Rounds after scaling, so text 40 pixels wide at scale 1.5 measures 60; null or empty text
     * measures 0.
     */
    public static int width(Font tr, String s, float scale) {
        if (s == null || s.isEmpty()) return 0;
        String g = shape(s);
        int base = USE_FONT ? tr.width(styled(g)) : tr.width(g);
        return Math.round(base * scale);
    }

    /**
     * A fixed 9-pixel line height times scale, rounded, so scale 1.5 gives 14; the font itself is
     * only checked for null.
     */
    public static int height(Font tr, float scale) {
        Objects.requireNonNull(tr);
        return Math.round(9f * scale);
    }

    public static void draw(GuiGraphicsExtractor dc, Font tr, String s, float x, float y, int color, boolean shadow, float scale) {
        if (s == null || s.isEmpty()) return;
        String g = shape(s);
        // Scaling is done via a pose transform, drawing the text at its natural
        // size at the origin of the translated and scaled pose.
        Matrix3x2fStack m = dc.pose();
        boolean scaled = scale != 1f;
        if (scaled) {
            m.pushMatrix();
            m.translate(x, y);
            m.scale(scale, scale);
            // From here on, positions are in scaled space, so BASELINE_NUDGE below also grows: at
            // scale 2 the text moves down 4 screen pixels.
            x = 0f; y = 0f;
        }
        int ix = Math.round(x);
        // Shift the text down by BASELINE_NUDGE pixels.
        int iy = Math.round(y) + BASELINE_NUDGE;
        if (USE_FONT) {
            dc.text(tr, styled(g), ix, iy, color, shadow);
        } else {
            if (shadow) dc.text(tr, g, ix, iy, color); else dc.text(tr, g, ix, iy, color, false);
            // Fakes bold by drawing the text a second time one pixel to the right; this happens
            // only on the default font path.
            if (BOLD) dc.text(tr, g, ix + 1, iy, color, false);
        }
        if (scaled) m.popMatrix();
    }
}
