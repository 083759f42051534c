package com.zalbevio.wavelength.client.ui;

/**
 * Square gradient-filled avatar with an initial letter, shared by the
 * friends, parties and friend-request views.
 */
public final class Avatar extends Widget<Avatar> {

    public String initial;
    public int    top;
    public int    bottom;
    public int    textColor = 0xFFFFFFFF;

    public Avatar(String initial, int px) {
        this.initial = initial == null ? "?" : initial;
        this.top = 0xFF2F7FE0;
        this.bottom = 0xFF1D5FB0;
        this.hsize = Size.fixed(px);
        this.vsize = Size.fixed(px);
    }

    public Avatar colors(int top, int bottom) { this.top = top; this.bottom = bottom; return this; }
    public Avatar solid(int color)            { this.top = color; this.bottom = color; return this; }

    /**
     * Falls back to 34px until layout assigns a width, so a fixed size of zero or less still
     * measures as 34.
     */
    @Override public int contentWidth()             { return w > 0 ? w : 34; }
    @Override public int contentHeight(int forWidth) { return h > 0 ? h : 34; }

    @Override
    public void render(UiContext ctx) {
        // Equal colors skip the gradient call and draw a plain rect, which is how solid() is
        // rendered.
        if (top == bottom) ctx.rect(x, y, w, h, top);
        else ctx.dc.fillGradient(x, y, x + w, y + h, top, bottom);
        ctx.border(x, y, w, h, 0x14FFFFFF);
        // Scale the initial so a padded line of text fills the avatar's height.
        float scale = (float) h / (ctx.fontHeight() + 4);
        int tw = ctx.scaledWidth(initial, scale), th = ctx.scaledHeight(scale);
        // Centering uses the scaled text size, so an initial of any width stays centered.
        ctx.textScaled(initial, x + (w - tw) / 2, y + (h - th) / 2, textColor, scale, true);
    }
}
