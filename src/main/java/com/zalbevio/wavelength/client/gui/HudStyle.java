package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.client.ui.Theme;
import com.zalbevio.wavelength.config.WavelengthConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Shared look of the in-game HUD panels: a dark backdrop whose
 * opacity follows the HUD editor's "Opacity" setting, with an optional 1 px
 * border.
 */
public final class HudStyle {

    /** Backdrop alpha at 100% opacity. */
    private static final int BG_ALPHA = 0xD8;

    private HudStyle() {}

    /** The themed backdrop, no border. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        panel(g, x, y, w, h, 0);
    }

    /** The themed backdrop with a border in {@code borderArgb}; 0 = no border. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, int borderArgb) {
        // Clamped to 0..100. At 50 %, the alpha is 216 × 50 / 100 = 108.
        int pct = TopBarHud.clamp(WavelengthConfig.get().topBarOpacity, 0, 100);
        int a = BG_ALPHA * pct / 100;
        // Fully transparent draws nothing rather than an invisible fill.
        if (a > 0) g.fill(x, y, x + w, y + h, Theme.withAlpha(Theme.WINDOW_BG, a));
        if (borderArgb != 0) border(g, x, y, w, h, borderArgb);
    }

    /** A 1 px outline just inside the rectangle. */
    public static void border(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        // Top and bottom span the full width. The sides skip the corners, so no pixel is filled
        // twice.
        g.fill(x, y, x + w, y + 1, argb);
        g.fill(x, y + h - 1, x + w, y + h, argb);
        g.fill(x, y + 1, x + 1, y + h - 1, argb);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }
}
