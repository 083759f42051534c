/*
 * Draws a one-line identity panel each frame: a text cell, rank icons on both sides when the text
 * is a rank line, and a combat icon when PvP is on. The text falls back from rank line to town
 * name to privacy mode name; max preview and edit mode substitute sample text so the panel can
 * still be seen and placed. The size is measured from the font, scaled by the config, anchored
 * with offsets, and kept above the editor's bottom bar. Each drawn rect is stored in the static
 * last fields, and hide zeroes their width and height.
 */
package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.client.ServerModules;
import com.zalbevio.wavelength.client.ui.WlIcons;
import com.zalbevio.wavelength.common.data.PlayerData;
import com.zalbevio.wavelength.common.data.PrivacyMode;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.config.WavelengthConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Matrix3x2fStack;

/**
 * Compact in-world identity strip: rank, town or privacy line flanked by
 * crown icons, plus a sword icon when PvP is on. Width is driven by the
 * measured text (see {@link HudStyle} for the panel).
 */
public class TopBarHud {

    /**
     * Panel units before scaling; the drawn width is PAD_X * 2 plus the content width.
     */
    private static final int PAD_X = 7;      // horizontal padding inside the panel
    private static final int PAD_Y = 4;      // vertical padding
    private static final int GAP = 5;        // gap between cells
    private static final int CROWN = 8;      // crown icon size

    /** Last-rendered top-bar rect in screen space. */
    public static int lastX, lastY, lastW, lastH;

    /**
     * The suppression, player, player-list key and config checks run first; all but suppression
     * zero the stored size.
     */
    public static void render(GuiGraphicsExtractor ctx, Minecraft client) {
        if (HudManager.isSuppressed()) return;
        if (client.player == null) { hide(); return; }
        if (client.options.keyPlayerList.isDown()) { hide(); return; }

        WavelengthConfig cfg = WavelengthConfig.get();
        if (!cfg.hudShowIdentity) { hide(); return; }

        PlayerData my = PlayerData.get();
        boolean editing = HudManager.isEditing();
        boolean maxp = HudManager.isMaxPreview();
        boolean pvpModule = ServerModules.isEnabled(WlModule.PVP);
        // PvP shows only with the module enabled; the max preview then forces it on.
        boolean pvp = pvpModule && (maxp || my.pvpMode);

        boolean showPriv = cfg.showPrivacySection;
        boolean showId = cfg.showTownSection && ServerModules.isEnabled(WlModule.TOWN);

        String idText; boolean idIsRank; PrivacyMode priv = my.privacy;
        if (maxp) {
            showPriv = true;
            idText = "[Developer] Orvinel"; idIsRank = true;
        } else {
            // With the town section on, a non-blank rank line wins, then a non-blank town name,
            // else the text stays empty.
            String rankLine = my.rankLine();
            idText = showId
                    ? (!rankLine.isBlank() ? rankLine : (my.townName != null && !my.townName.isBlank() ? my.townName : ""))
                    : "";
            idIsRank = showId && !rankLine.isBlank();
            // The privacy name is used only when that section is enabled and nothing else filled
            // the text.
            if (idText.isEmpty() && showPriv) { idText = priv.displayName; idIsRank = false; }
            // With nothing to show the strip hides, except in the editor, where a sample rank line
            // keeps it visible for placing.
            if (idText.isEmpty() && !showPriv && !pvp) {
                if (!editing) { hide(); return; }
                showPriv = true; idText = "[Mayor] Riverside"; idIsRank = true;
            }
        }

        Font font = client.font;
        int idColor = idIsRank ? 0xFFF0B429 : 0xFFCFD0D6;
        int swordIcon = 9;

        // Content width measured from the text.
        boolean crowns = !idText.isEmpty() && idIsRank;
        // Sums cells in the same order they are drawn. For example, a rank text 50 wide gives
        // 8+5+50+5+8 = 76, plus 5+9 for PvP makes 90; the panel is then 104 wide, and with a
        // 9-pixel line height it is 17 tall.
        int contentW = 0;
        if (crowns) contentW += CROWN + GAP;
        if (!idText.isEmpty()) contentW += font.width(idText);
        if (crowns) contentW += GAP + CROWN;
        if (pvp) contentW += GAP + swordIcon;

        int panelW = PAD_X * 2 + contentW;
        int panelH = font.lineHeight + PAD_Y * 2;

        // Anchoring and placement use the scaled size, while drawing below uses unscaled panel
        // units under the pose scale.
        float scale = cfg.effectiveScale(cfg.identityScale);
        int scaledW = Math.round(panelW * scale);
        int scaledH = Math.round(panelH * scale);
        int screenW = ctx.guiWidth(), screenH = ctx.guiHeight();

        // While editing, keep the strip clear of the editor's bottom controls bar.
        int clampH = screenH - (HudManager.isEditing() ? HudManager.getEditorBottomInset() : 0);
        // The anchor yields a base corner; the offsets shift it, and the negated custom flag is
        // passed on to the layout placement.
        int[] base = HudAnchor.byIndex(cfg.identityAnchor).resolve(screenW, screenH, scaledW, scaledH);
        int[] pos = HudLayout.place(HudLayout.IDENTITY, base[0] + cfg.topBarOffsetX, base[1] + cfg.topBarOffsetY,
                scaledW, scaledH, !cfg.identityPosCustom, screenW, clampH);
        int x = pos[0], y = pos[1];
        // Stores the scaled on-screen rect, which matches what is drawn after the translate and
        // scale.
        lastX = x; lastY = y; lastW = scaledW; lastH = scaledH;

        Matrix3x2fStack pose = ctx.pose();
        pose.pushMatrix();
        // Translate comes before scale so the offset stays in screen pixels while the contents
        // draw from (0,0) in panel units.
        pose.translate(x, y);
        pose.scale(scale, scale);

        // Red border when PvP is on.
        HudStyle.panel(ctx, 0, 0, panelW, panelH, pvp ? 0xFFE0533F : 0);

        // A cursor advanced across the cells by the same amounts the width sum used, so the
        // content fills the panel exactly.
        int cx = PAD_X;
        int ty = (panelH - font.lineHeight) / 2;
        int iconY = (panelH - CROWN) / 2;

        if (crowns) {
            ctx.blit(RenderPipelines.GUI_TEXTURED, WlIcons.RANK, cx, iconY,
                     0f, 0f, CROWN, CROWN, 32, 32, 32, 32, 0xFFF0B429);
            cx += CROWN + GAP;
        }
        if (!idText.isEmpty()) {
            ctx.text(font, idText, cx, ty, idColor);
            cx += font.width(idText);
        }
        if (crowns) {
            cx += GAP;
            ctx.blit(RenderPipelines.GUI_TEXTURED, WlIcons.RANK, cx, iconY,
                     0f, 0f, CROWN, CROWN, 32, 32, 32, 32, 0xFFF0B429);
            cx += CROWN;
        }
        if (pvp) {
            cx += GAP;
            int combatY = (panelH - swordIcon) / 2;
            ctx.blit(RenderPipelines.GUI_TEXTURED, WlIcons.COMBAT, cx, combatY,
                     0f, 0f, swordIcon, swordIcon, 32, 32, 32, 32, 0xFFE0533F);
        }

        pose.popMatrix();
    }

    /** Marks the strip as not shown. */
    private static void hide() { lastW = 0; lastH = 0; }

    /** A left click with no screen open; the toasts are the only clickable HUD parts. */
    public static boolean onMouseClick(int guiX, int guiY) {
        // Forwards to the popups, which are the only part that handles the click.
        return Popups.mouseClicked(guiX, guiY);
    }

    /**
     * If lo exceeds hi, lo wins; for example clamp(5, 0, 3) is 3.
     */
    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
