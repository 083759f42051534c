/*
 * Draws the nearby-players panel: a row of faces, each with a distance and a direction needle,
 * plus a "+N" count of players left out. render gathers cells from real players within 100 blocks
 * whose privacy allows it, or from sample data for previews and the editor. It then measures the
 * panel, gets a position from HudLayout, and draws under a translated, scaled pose. A zero lastW
 * and lastH mean the panel is hidden.
 */
package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.client.ui.DirArrow;
import com.zalbevio.wavelength.common.data.FriendList;
import com.zalbevio.wavelength.common.data.PrivacyMode;
import com.zalbevio.wavelength.common.data.RemotePlayerCache;
import com.zalbevio.wavelength.config.WavelengthConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

import org.joml.Matrix3x2fStack;

public class PlayersHud {

    private static final int HEAD = 16;

    private static final int PAD = 5;

    private static final int CELL_GAP = 6;

    private static final int INNER_GAP = 3;

    private static final int NEEDLE = 10;

    private static final int TEXT_GAP = 2;

    /**
     * Screen bounds of the last drawn panel after scaling; hide zeroes only the width and height.
     */
    public static int lastX;
    public static int lastY;
    public static int lastW;
    public static int lastH;

    /**
     * angle is the bearing handed to the needle; pvp adds a red border around the face.
     */
    private record Cell(PlayerSkin skin, String dist, float angle, boolean pvp) { }

    public static void render(GuiGraphicsExtractor ctx, Minecraft client) {
        // Unlike the checks below, this return leaves the previous bounds in place.
        if (HudManager.isSuppressed()) return;
        if (client.player == null || client.level == null) { hide(); return; }

        if (client.options.keyPlayerList.isDown()) { hide(); return; }
        WavelengthConfig cfg = WavelengthConfig.get();
        if (!cfg.showNearbySection) { hide(); return; }
        boolean editing = HudManager.isEditing();
        boolean maxPreview = HudManager.isMaxPreview();

        AbstractClientPlayer me = client.player;
        Font tr = client.font;
        // At least one cell is shown even if the setting is zero or negative.
        int max = Math.max(1, cfg.maxNearbyShown);

        List<Cell> cells = new ArrayList<>();
        int overflow = 0;
        // Max preview fills every slot with the local player's skin, alternating PvP borders and
        // spreading angles by 0.8 from -1.2, so the panel shows at its full configured size.
        if (maxPreview) {
            for (int i = 0; i < max; i++) {
                cells.add(new Cell(me.getSkin(), "120m",
                        i * 0.8f - 1.2f, i % 2 == 1));
            }
            overflow = 9;
        } else {
            List<AbstractClientPlayer> near = new ArrayList<>();
            double maxD = 100.0;
            for (AbstractClientPlayer p : client.level.players()) {
                if (p == me) continue;
                if (p.distanceToSqr(me) > maxD * maxD) continue;
                UUID id = p.getUUID();
                PrivacyMode their = RemotePlayerCache.privacy(id);
                // Ghost players are never listed, and friends-only players are listed only when
                // they are on the friend list.
                if (their == PrivacyMode.GHOST) continue;
                if (their == PrivacyMode.FRIENDS && !FriendList.isFriend(id)) continue;
                near.add(p);
            }
            near.sort(Comparator.comparingDouble(p -> p.distanceToSqr(me)));

            if (near.isEmpty()) {
                // With nobody nearby the panel hides, except in the editor, where three sample
                // cells keep it visible.
                if (!editing) { hide(); return; }
                cells.add(new Cell(me.getSkin(), "12m", 0.6f, false));
                cells.add(new Cell(me.getSkin(), "34m", 2.4f, true));
                cells.add(new Cell(me.getSkin(), "88m", -1.7f, false));
                overflow = 2;
            } else {
                // For example, 7 eligible players with a max of 5 shows the 5 nearest and a "+2"
                // slot.
                List<AbstractClientPlayer> shown = near.size() > max ? near.subList(0, max) : near;
                overflow = near.size() - shown.size();
                for (AbstractClientPlayer p : shown) {
                    int dist = (int) Math.sqrt(p.distanceToSqr(me));
                    float ang = DirArrow.relativeBearing(me, p.getX(), p.getZ());
                    cells.add(new Cell(p.getSkin(), dist + "m", ang,
                            RemotePlayerCache.pvpMode(p.getUUID())));
                }
            }
        }

        int[] cw = new int[cells.size()];
        int contentW = 0;
        for (int i = 0; i < cells.size(); i++) {
            // Each cell is as wide as the face or its distance text plus needle, whichever is
            // wider; if "34m" measures 17 px, that gives 17+2+10 = 29.
            int labelW = tr.width(cells.get(i).dist()) + TEXT_GAP + NEEDLE;
            cw[i] = Math.max(HEAD, labelW);
            contentW += cw[i];
        }
        contentW += CELL_GAP * Math.max(0, cells.size() - 1);
        String more = overflow > 0 ? "+" + overflow : "";
        int moreW = overflow > 0 ? Math.max(HEAD, tr.width(more)) : 0;
        if (overflow > 0) contentW += CELL_GAP + moreW;

        int nw = PAD * 2 + contentW;
        // This is the unscaled panel size used for drawing. fw and fh are the scaled size used for
        // anchoring, layout and the stored bounds.
        int nh = PAD * 2 + HEAD + INNER_GAP + tr.lineHeight;

        float scale = cfg.effectiveScale(cfg.nearbyScale);
        int fw = Math.round(nw * scale);
        int fh = Math.round(nh * scale);
        int screenW = ctx.guiWidth();
        int screenH = ctx.guiHeight();
        // While editing, the editor's bottom inset is excluded so the clamp keeps the panel above
        // it.
        int clampH = screenH - (HudManager.isEditing() ? HudManager.getEditorBottomInset() : 0);
        int[] base = HudAnchor.byIndex(cfg.nearbyAnchor).resolve(screenW, screenH, fw, fh);
        int[] pos = HudLayout.place(HudLayout.NEARBY,
                base[0] + cfg.playersHudOffsetX, base[1] + cfg.playersHudOffsetY,
                fw, fh, !cfg.nearbyPosCustom, screenW, clampH);
        int x = pos[0];
        int y = pos[1];
        lastX = x;
        lastY = y;
        lastW = fw;
        lastH = fh;
        Matrix3x2fStack pose = ctx.pose();
        pose.pushMatrix();
        // Translating before scaling keeps x and y in screen pixels, while everything drawn
        // afterwards uses unscaled panel coordinates.
        pose.translate(x, y);
        pose.scale(scale, scale);
        HudStyle.panel(ctx, 0, 0, nw, nh);

        int cx = PAD;
        int headY = PAD;
        int labelY = headY + HEAD + INNER_GAP;
        for (int i = 0; i < cells.size(); i++) {
            Cell c = cells.get(i);
            int w = cw[i];
            // Centres the face in its cell, so cells wider than HEAD split the extra space evenly.
            int hx = cx + (w - HEAD) / 2;
            PlayerFaceExtractor.extractRenderState(ctx, c.skin(), hx, headY, HEAD);
            if (c.pvp()) HudStyle.border(ctx, hx, headY, HEAD, HEAD, 0xFFE0533F);

            int distW = tr.width(c.dist());
            int labelW = distW + TEXT_GAP + NEEDLE;
            int lx = cx + (w - labelW) / 2;
            ctx.text(tr, c.dist(), lx, labelY, 0xFF9A9BA1);
            DirArrow.drawNeedle(ctx, lx + distW + TEXT_GAP + NEEDLE / 2f,
                    labelY + tr.lineHeight / 2f, NEEDLE, c.angle(), 0xFFCFD0D6);

            cx += w + CELL_GAP;
        }
        if (overflow > 0) {
            int oy = headY + (HEAD - tr.lineHeight) / 2;
            int lw = tr.width(more);
            ctx.text(tr, more, cx + (moreW - lw) / 2, oy, 0xFFCFD0D6);
        }
        pose.popMatrix();
    }

    private static void hide() {
        lastW = 0;
        lastH = 0;
    }
}
