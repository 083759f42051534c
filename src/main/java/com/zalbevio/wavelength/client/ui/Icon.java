/*
 * Draws a tinted texture as the largest square that fits its box, centred within it, with a fixed
 * size on both axes and an 8-pixel fallback before arrangement.
 */
package com.zalbevio.wavelength.client.ui;

import net.minecraft.resources.Identifier;

public final class Icon extends Widget<Icon> {

    private final Identifier tex;
    private int color = 0xFFFFFFFF;

    public Icon(Identifier tex, int size) {
        this.tex = tex;
        this.hsize = Size.fixed(size);
        this.vsize = Size.fixed(size);
    }

    public Icon color(int argb) { this.color = argb; return this; }

    @Override
    public int contentWidth() { return w > 0 ? w : 8; }
    @Override
    public int contentHeight(int forWidth) { return h > 0 ? h : 8; }

    @Override
    public void render(UiContext ctx) {
        int s = Math.min(w, h);
        // A 20 by 12 box gives a 12-pixel icon placed 4 pixels in from the left edge.
        int ix = x + (w - s) / 2;
        int iy = y + (h - s) / 2;
        ctx.icon(tex, ix, iy, s, color);
    }
}
