/*
 * Draws a square player portrait: the face from a skin when one is given, otherwise a coloured
 * tile with a centred initial. The size is fixed at construction on both axes, and a null initial
 * becomes "?". contentWidth and contentHeight fall back to 32 until the widget has been arranged.
 */
package com.zalbevio.wavelength.client.ui;

import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

public final class Head extends Widget<Head> {

    private final PlayerSkin skin;
    private final String initial;
    private int fallbackColor = 0xFF3A3B45;
    private int outlineColor = 0;

    public Head(PlayerSkin skin, String initial, int size) {
        this.skin = skin;
        this.initial = initial == null ? "?" : initial;
        this.hsize = Size.fixed(size);
        this.vsize = Size.fixed(size);
    }

    public Head fallback(int color) { this.fallbackColor = color; return this; }
    public Head outline(int color) { this.outlineColor = color; return this; }

    @Override
    public int contentWidth() { return w > 0 ? w : 32; }
    @Override
    public int contentHeight(int forWidth) { return h > 0 ? h : 32; }

    @Override
    public void render(UiContext ctx) {
        ctx.dropShadow(x, y, Math.min(w, h), Math.min(w, h));
        if (skin != null) {
            PlayerFaceExtractor.extractRenderState(ctx.dc, skin, x, y, Math.min(w, h));
            if (outlineColor != 0) ctx.border(x, y, w, h, outlineColor);
        } else {
            ctx.rect(x, y, w, h, fallbackColor);
            ctx.border(x, y, w, h, outlineColor != 0 ? outlineColor : 0x18FFFFFF);
            // Scales the initial to fill the tile: with a 26-pixel tile and a 9-pixel font, the
            // scale is 26 / 13 = 2.
            float scale = (float) h / (ctx.fontHeight() + 4);
            int tw = ctx.scaledWidth(initial, scale);
            int th = ctx.scaledHeight(scale);
            ctx.textScaled(initial, x + (w - tw) / 2, y + (h - th) / 2, 0xFFFFFFFF, scale, true);
        }
    }
}
