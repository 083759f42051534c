package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.client.ui.WlIcons;
import com.zalbevio.wavelength.common.data.PlayerData;
import com.zalbevio.wavelength.common.data.PrivacyMode;
import com.zalbevio.wavelength.config.WavelengthConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Matrix3x2fStack;

/**
 * The Privacy HUD chip - a small status indicator showing the player's current
 * privacy mode as a tinted icon.
 */
public class PrivacyHud {
    private static final int PAD_X = 6, PAD_Y = 4, ICON = 9;

    /** Last frame's chip rect, for click hit-testing (0 when hidden). */
    public static int lastX, lastY, lastW, lastH;

    public static void render(GuiGraphicsExtractor ctx, Minecraft client) {
        if (HudManager.isSuppressed()) return;
        // hide() zeroes the hit rect on every early exit, so clicks never land on a chip from a
        // previous frame.
        if (client.player == null) { hide(); return; }
        // The player list is open - get out of the way.
        if (client.options.keyPlayerList.isDown()) { hide(); return; }
        WavelengthConfig cfg = WavelengthConfig.get();
        if (!cfg.hudShowPrivacyChip) { hide(); return; }
        // The max-preview mode forces PUBLIC, so the chip shows a fixed look while it is being
        // previewed.
        PrivacyMode priv = HudManager.isMaxPreview() ? PrivacyMode.PUBLIC : PlayerData.get().privacy;

        Font tr = client.font;
        int nw = ICON + PAD_X * 2, nh = tr.lineHeight + PAD_Y * 2;     // natural (unscaled) size
        float s = cfg.effectiveScale(cfg.privacyScale);
        // The footprint is the natural size times the scale. It is used for anchoring, clamping
        // and hit-testing, while drawing happens in unscaled units after m.scale.
        int fw = Math.round(nw * s), fh = Math.round(nh * s);  // on-screen footprint
        int screenW = ctx.guiWidth(), screenH = ctx.guiHeight();

        // Anchor + absolute-pixel offset, overridable by a dragged custom position.
        // While editing, keep the chip clear of the editor panel at the bottom.
        int clampH = screenH - (HudManager.isEditing() ? HudManager.getEditorBottomInset() : 0);
        int[] base = HudAnchor.byIndex(cfg.privacyAnchor)
                .resolve(screenW, screenH, fw, fh);
        // When no custom position is set, the anchor plus offset is used. clampH keeps the chip
        // above the editor panel while editing.
        int[] pos = HudLayout.place(HudLayout.PRIVACY,
                base[0] + cfg.privacyHudOffsetX, base[1] + cfg.privacyHudOffsetY,
                fw, fh, !cfg.privacyPosCustom, screenW, clampH);
        int x = pos[0], y = pos[1];

        // The hit rect is stored in screen pixels, matching the scaled footprint rather than
        // nw/nh.
        lastX = x; lastY = y; lastW = fw; lastH = fh;

        Matrix3x2fStack m = ctx.pose();
        m.pushMatrix();
        m.translate(x, y);
        m.scale(s, s);

        // Themed background panel.
        HudStyle.panel(ctx, 0, 0, nw, nh);

        // Centred visibility icon, tinted with the mode colour.
        int iy = (nh - ICON) / 2;
        int ix = (nw - ICON) / 2;
        ctx.blit(RenderPipelines.GUI_TEXTURED,
                WlIcons.visibility(priv),
                ix, iy, 0f, 0f, ICON, ICON, 32, 32, 32, 32, 0xFF000000 | (privColor(priv) & 0x00FFFFFF));
        m.popMatrix();
    }

    /** Clear the hit rect so no chip is clickable. */
    private static void hide() { lastW = 0; lastH = 0; }

    private static int privColor(PrivacyMode p) {
        return switch (p) {
            case PUBLIC -> 0xFF5FCE6A;   // green
            case FRIENDS -> 0xFFF0B429;  // amber
            case GHOST -> 0xFF9A9BA1;    // grey
        };
    }
}
