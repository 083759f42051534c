package com.zalbevio.wavelength.client.ui;

import java.util.List;

/**
 * A text run. By default it takes its natural width; with {@code wrap(true)}
 * it wraps to the painted width and grows vertically to fit. Each line is
 * placed according to {@link #align}. With {@code ellipsize} an over-wide
 * line is cut with "…" instead.
 */
public final class Label extends Widget<Label> {

    public enum Align { LEFT, CENTER, RIGHT }

    public String text;
    public int color = 0xFFE9EAEC;
    public boolean shadow = true;
    /** Glyph scale. {@code >1} draws larger; {@code <1} shrinks. */
    public float scale = 1f;
    /** Wrap to the painted width (multi-line). Ignored when {@code scale != 1}. */
    public boolean wrap = false;
    public boolean ellipsize = false;
    public Align align = Align.LEFT;
    /** Vertical gap between wrapped lines, in px. */
    public int lineGap = 2;
    /** Top inset applied when drawing, in px. */
    public int vPad = 0;

    public Label(String text) {
        this.text = text == null ? "" : text;
    }

    public static Label of(String t) {
        return new Label(t);
    }

    public static Label of(String t, int color) {
        return new Label(t).color(color);
    }

    public Label text(String t) {
        this.text = t == null ? "" : t;
        return this;
    }

    public Label color(int c) {
        this.color = c;
        return this;
    }

    public Label shadow(boolean s) {
        this.shadow = s;
        return this;
    }

    public Label scale(float s) {
        this.scale = s;
        return this;
    }

    public Label wrap(boolean w) {
        this.wrap = w;
        return this;
    }

    public Label ellipsize(boolean e) {
        this.ellipsize = e;
        return this;
    }

    public Label align(Align a) {
        this.align = a;
        return this;
    }

    public Label vPad(int p) {
        this.vPad = p;
        return this;
    }

    @Override
    public int contentWidth() {
        return Math.round(Text2.width(text) * scale);
    }

    @Override
    public int contentHeight(int forWidth) {
        // Wrapping is honoured only at scale 1; any other scale measures one scaled line, so the
        // width from contentWidth and the height here agree only with the path render takes.
        if (wrap && scale == 1f) {
            List<String> lines = Text2.wrap(text, Math.max(1, forWidth));
            // N lines carry N-1 gaps, e.g. 3 lines of a 9px font with lineGap 2 give 27 + 4 =
            // 31px.
            return lines.size() * Text2.fontHeight() + (lines.size() - 1) * lineGap;
        }
        return Math.round(Text2.fontHeight() * scale);
    }

    @Override
    public void render(UiContext ctx) {
        if (text.isEmpty()) return;
        if (wrap && scale == 1f) {
            // The painted width is clamped to at least 1 so a zero or negative width still gives
            // the wrapper a positive limit.
            List<String> lines = Text2.wrap(text, Math.max(1, w));
            int ly = y + vPad;
            for (String line : lines) {
                drawLine(ctx, line, ly);
                ly += ctx.fontHeight() + lineGap;
            }
        } else if (scale != 1f) {
            int tw = ctx.scaledWidth(text, scale);
            int tx = switch (align) {
                case LEFT -> x;
                // When the text is wider than the box, tw > w makes CENTER and RIGHT start left of
                // x, so the overflow spills on both sides or on the left.
                case CENTER -> x + (w - tw) / 2;
                case RIGHT -> x + w - tw;
            };
            ctx.textScaled(text, tx, y + vPad, color, scale, shadow);
        } else {
            drawLine(ctx, text, y + vPad);
        }
    }

    private void drawLine(UiContext ctx, String line, int ly) {
        // Trimming needs a positive width; with w of 0 or less, or ellipsize off, an over-wide
        // line is drawn in full.
        if (ellipsize && w > 0 && ctx.textWidth(line) > w) {
            line = ctx.trim(line, w);
        }
        // Measured after any trim so the alignment uses the width actually drawn.
        int tw = ctx.textWidth(line);
        int tx = switch (align) {
            case LEFT -> x;
            case CENTER -> x + (w - tw) / 2;
            case RIGHT -> x + w - tw;
        };
        ctx.text(line, tx, ly, color, shadow);
    }
}
