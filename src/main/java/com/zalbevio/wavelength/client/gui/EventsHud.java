/*
 * Draws the events panel of the HUD each frame. It builds rows from the client event cache (or
 * fixed samples in the editor's "Fill" preview), keeps at most three, and measures them with the
 * font to size the panel. It then scales the panel, anchors and places it through HudLayout,
 * stores its on-screen rect in the static bounds fields, and draws the backdrop, header and one
 * dot, name and timing line per row. A hidden panel is marked by zero width and height;
 * HudManager.render calls HudLayout.beginFrame before this method.
 */
package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.client.ServerModules;
import com.zalbevio.wavelength.common.data.ClientEventCache;
import com.zalbevio.wavelength.common.data.EventData;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.config.WavelengthConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/**
 * The events panel: live events (newest first) then upcoming ones (soonest
 * first), each with its countdown. Hidden when there is no event, except in
 * the HUD editor.
 */
public class EventsHud {

    private static final int PAD = 5;
    private static final int ROW_GAP = 3;
    private static final int MAX_ROWS = 3;
    private static final int MIN_W = 120;
    /**
     * Names wider than this are cut with "..." by fit; timing text is never cut.
     */
    private static final int MAX_NAME_W = 110;
    private static final int DOT = 4;

    /** Last frame's panel rect in GUI px (0 width when hidden). */
    public static int lastX, lastY, lastW, lastH;

    /** One line: name, timing text, timing colour. */
    private record Row(String name, String when, int color) { }

    public static void render(GuiGraphicsExtractor ctx, Minecraft client) {
        // Returns without hide, so last frame's bounds stay while the menu is open.
        if (HudManager.isSuppressed()) return;
        if (client.player == null) { hide(); return; }
        if (client.options.keyPlayerList.isDown()) { hide(); return; }
        WavelengthConfig cfg = WavelengthConfig.get();
        if (!cfg.showEventSection || !ServerModules.isEnabled(WlModule.EVENTS)) { hide(); return; }

        List<Row> rows = new ArrayList<>();
        int total;
        if (HudManager.isMaxPreview()) {
            rows.add(new Row("Build Contest", "Ends in 1h 20m", 0xFF5FCE6A));
            rows.add(new Row("Nether Expedition", "Live", 0xFF5FCE6A));
            rows.add(new Row("Market Day", "Starts in 2d 4h", 0xFFF0B429));
            // Above MAX_ROWS, so the preview also shows the counted header form.
            total = 7;
        } else {
            long now = System.currentTimeMillis();
            List<EventData> live = new ArrayList<>(), upcoming = new ArrayList<>();
            // Scheduled events are upcoming; every other event counts as live.
            for (EventData e : ClientEventCache.getActive()) (e.isScheduled() ? upcoming : live).add(e);
            // Negating startMs puts the latest-started event first.
            live.sort(Comparator.comparingLong(e -> -e.startMs));
            upcoming.sort(Comparator.comparingLong(e -> e.scheduledStartMs));
            for (EventData e : live) {
                // An endMs of 0 or less has no known end and just reads "Live".
                rows.add(new Row(e.name, e.endMs > 0 ? "Ends in " + WlEventsTab.fmtCountdown(e.endMs - now) : "Live", 0xFF5FCE6A));
            }
            for (EventData e : upcoming) {
                rows.add(new Row(e.name, "Starts in " + WlEventsTab.fmtCountdown(e.scheduledStartMs - now), 0xFFF0B429));
            }
            // Counted before the cap so the header can show the full number.
            total = rows.size();
            if (rows.isEmpty()) {
                // Nothing scheduled: only the editor shows a sample so the panel can be placed.
                if (!HudManager.isEditing()) { hide(); return; }
                rows.add(new Row("Build Contest", "Starts in 5m", 0xFFF0B429));
            }
        }
        if (rows.size() > MAX_ROWS) rows = rows.subList(0, MAX_ROWS);

        Font tr = client.font;
        // For example, five events give "Events (5)" above three rows.
        String header = total > MAX_ROWS ? "Events (" + total + ")" : "Events";
        int contentW = tr.width(header);
        List<String> names = new ArrayList<>();
        for (Row r : rows) {
            String n = fit(tr, r.name(), MAX_NAME_W);
            names.add(n);
            contentW = Math.max(contentW, DOT + 4 + Math.max(tr.width(n), tr.width(r.when())));
        }
        int lineH = tr.lineHeight;
        // Never narrower than MIN_W: a contentW of 90 gives 10 + max(110, 90) = 120.
        int nw = PAD * 2 + Math.max(MIN_W - PAD * 2, contentW);
        // Header, then per event a name line and a timing line.
        int nh = PAD * 2 + lineH + rows.size() * (ROW_GAP + lineH * 2);

        float scale = cfg.effectiveScale(cfg.eventsScale);
        // Placement and clamping use the scaled size; drawing uses nw and nh under the scaled
        // pose.
        int fw = Math.round(nw * scale), fh = Math.round(nh * scale);
        int screenW = ctx.guiWidth(), screenH = ctx.guiHeight();
        // In the editor the bottom inset stays free for its toolbar.
        int clampH = screenH - (HudManager.isEditing() ? HudManager.getEditorBottomInset() : 0);
        int[] base = HudAnchor.byIndex(cfg.eventsAnchor).resolve(screenW, screenH, fw, fh);
        int[] pos = HudLayout.place(HudLayout.EVENTS,
                base[0] + cfg.eventsHudOffsetX, base[1] + cfg.eventsHudOffsetY,
                fw, fh, !cfg.eventsPosCustom, screenW, clampH);
        lastX = pos[0]; lastY = pos[1]; lastW = fw; lastH = fh;

        Matrix3x2fStack pose = ctx.pose();
        pose.pushMatrix();
        // Translate before scale so pos stays in screen px and everything after is in unscaled
        // panel units.
        pose.translate(pos[0], pos[1]);
        pose.scale(scale, scale);
        HudStyle.panel(ctx, 0, 0, nw, nh);
        int y = PAD;
        ctx.text(tr, header, PAD, y, 0xFF9A9BA1);
        y += lineH;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            y += ROW_GAP;
            // Centres the dot on the name line: with lineH 9, (9 - 4) / 2 = 2 px down.
            ctx.fill(PAD, y + (lineH - DOT) / 2, PAD + DOT, y + (lineH - DOT) / 2 + DOT, r.color());
            ctx.text(tr, names.get(i), PAD + DOT + 4, y, 0xFFE9EAEC);
            ctx.text(tr, r.when(), PAD + DOT + 4, y + lineH, r.color());
            y += lineH * 2;
        }
        pose.popMatrix();
    }

    /** Cuts {@code s} with "..." so it fits {@code max} px. */
    private static String fit(Font tr, String s, int max) {
        // A null name draws as empty text.
        if (s == null) return "";
        if (tr.width(s) <= max) return s;
        while (!s.isEmpty() && tr.width(s + "...") > max) s = s.substring(0, s.length() - 1);
        // Trimming stops at the empty string, so a tiny max still yields "...", even if wider.
        return s + "...";
    }

    /**
     * Only the size is zeroed; lastX and lastY keep their old values.
     */
    private static void hide() { lastW = 0; lastH = 0; }
}
