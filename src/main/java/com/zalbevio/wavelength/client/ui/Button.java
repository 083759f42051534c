/*
 * Draws a filled rect, a border and a centered label, switching to the hover colors while the
 * pointer is over it and wrapping the drawing in a scale transform when the animation scale is not
 * 1. A left click inside a visible button starts the press animation, plays a click unless
 * silenced, runs the callback and consumes the event. The setters return the button for chaining.
 */
package com.zalbevio.wavelength.client.ui;

/**
 * A clickable button — rect + border + centered label, with a hover-scale
 * and press animation by default.
 *
 * <p>Sounds are on by default; {@link #silent()} turns them off.
 */
public final class Button extends Widget<Button> {

    public String  label;
    public int     bg;
    public int     hoverBg;
    public int     border;
    public int     hoverBorder;
    public int     textColor;
    public int     hoverTextColor;
    public int     padX = 12, padY = 8;
    public Runnable onClick;
    public boolean playSound      = true;
    /** Hover-scale + press-squash animation; {@link #noAnim()} turns it off. */
    public boolean animate        = true;

    public Button(String label) { this.label = label == null ? "" : label; }

    public Button label(String text) { this.label = text == null ? "" : text; return this; }
    public Button colors(int bg, int border, int text) {
        this.bg = bg; this.border = border; this.textColor = text;
        // Hover colors are reset to the normal ones here, so call hover() after colors() or its
        // values are lost.
        this.hoverBg = bg; this.hoverBorder = border; this.hoverTextColor = text;
        return this;
    }
    public Button hover(int bg, int border, int text) {
        this.hoverBg = bg; this.hoverBorder = border; this.hoverTextColor = text;
        return this;
    }
    public Button pad(int x, int y)    { this.padX = x; this.padY = y; return this; }
    public Button onClick(Runnable r)  { this.onClick = r; return this; }
    public Button silent()             { this.playSound = false; return this; }
    /** Opt out of the hover-scale/press-squash animation. */
    public Button noAnim()             { this.animate = false; return this; }

    /**
     * With a 40px label and the default padX of 12, the preferred width is 40 + 24 = 64.
     */
    @Override public int contentWidth()             { return Text2.width(label) + padX * 2; }
    @Override public int contentHeight(int forWidth) { return Text2.fontHeight() + padY * 2; }

    @Override
    public void render(UiContext ctx) {
        boolean hov = hovered(ctx);
        float s = animate ? animScale(ctx, hov) : 1f;
        boolean scaled = s != 1f;
        // The push must be matched by the popScale at the end of render, under the same condition,
        // or the transform leaks into later widgets.
        if (scaled) pushScale(ctx, s);

        int b = hov ? hoverBg : bg;
        int bd = hov ? hoverBorder : border;
        int tc = hov ? hoverTextColor : textColor;
        // A color of 0 skips that layer, so a button without colors() draws only its label.
        if (b != 0) ctx.rect(x, y, w, h, b);
        if (bd != 0) ctx.border(x, y, w, h, bd);
        int ty = y + (h - ctx.fontHeight()) / 2;
        // The label is trimmed to the width minus padX, clamped at zero for very narrow buttons.
        ctx.textCenter(ctx.trim(label, Math.max(0, w - padX)), x, w, ty, tc);

        if (scaled) popScale(ctx);
    }

    @Override
    public boolean mouseDown(double mx, double my, int button) {
        // Returning false lets the event reach other widgets.
        if (!visible || button != Keys.MOUSE_LEFT || !contains(mx, my)) return false;
        triggerPress();  // starts this button's press animation
        if (playSound) Sounds.click();
        // A null callback is allowed; the click is still consumed.
        if (onClick != null) onClick.run();
        return true;
    }
}
