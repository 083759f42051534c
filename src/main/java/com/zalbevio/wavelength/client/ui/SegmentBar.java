/*
 * Draws a percentage as 20 equal cells, each worth 5%, and falls back to one continuous bar when
 * the box is too narrow for cells. After interactive() sets a callback, a left click picks a cell
 * and reports that cell's percentage. render and segmentAt lay out the cells the same way, so a
 * change to one must be made in the other.
 */
package com.zalbevio.wavelength.client.ui;

import java.util.function.IntConsumer;

/** Segmented percent bar (20 segments x 5%). Optional click-to-set. */
public final class SegmentBar extends Widget<SegmentBar> {

    private static final int SEGMENTS = 20, GAP = 3, HEIGHT = 16, MIN_CELL = 2;

    private final int pct;
    private final int fillColor;
    private IntConsumer onSet;

    public SegmentBar(int pct, int fillColor) {
        this.pct = pct;
        this.fillColor = fillColor;
        hsize = Size.fill();
        vsize = Size.fixed(HEIGHT);
    }

    public SegmentBar interactive(IntConsumer onSet) {
        this.onSet = onSet;
        return this;
    }

    /**
     * Smallest width that still gives separate cells: 20 cells of 2px plus 19 gaps of 3px is 97px.
     */
    @Override public int contentWidth() { return SEGMENTS * MIN_CELL + (SEGMENTS - 1) * GAP; }
    @Override public int contentHeight(int forWidth) { return HEIGHT; }

    @Override public boolean mouseDown(double mx, double my, int button) {
        if (onSet == null || button != Keys.MOUSE_LEFT || !visible || !contains(mx, my)) return false;
        int idx = segmentAt(mx);
        // A click that lands in a gap gets -1, so the press is left for other widgets.
        if (idx < 0) return false;
        Sounds.tick();
        // Cell index 0 sets 5 and index 19 sets 100, so a click can never set 0.
        onSet.accept((idx + 1) * (100 / SEGMENTS));
        return true;
    }

    private int segmentAt(double mx) {
        int gapsTotal = GAP * (SEGMENTS - 1);
        int cellW = (w - gapsTotal) / SEGMENTS;
        if (cellW < 1) {
            // In the narrow layout, the cell is found from the click's share of the width and
            // clamped to 0..19.
            int i = (int) ((mx - x) / Math.max(1, w) * SEGMENTS);
            return Math.max(0, Math.min(SEGMENTS - 1, i));
        }
        // Pixels left over after the integer cell width go one each to the first gaps. For
        // example, w=200 gives cellW=(200-57)/20=7 and extra=3, so the first three gaps are 4px
        // wide.
        int extra = w - (cellW * SEGMENTS + gapsTotal);
        int cx = x;
        for (int i = 0; i < SEGMENTS; i++) {
            if (mx >= cx && mx < cx + cellW) return i;
            cx += cellW;
            if (i < SEGMENTS - 1) cx += GAP + (i < extra ? 1 : 0);
        }
        return -1;
    }

    @Override public void render(UiContext ctx) {
        if (w <= 0 || h <= 0) return;
        int gapsTotal = GAP * (SEGMENTS - 1);
        int cellW = (w - gapsTotal) / SEGMENTS;
        if (cellW < 1) {
            // Too narrow for discrete cells: degrade to a continuous bar.
            int filledW = Math.round(w * clamp01(pct / 100f));
            ctx.rect(x, y, w, h, 0xFF16171A);
            if (filledW > 0) ctx.rect(x, y, filledW, h, fillColor);
            return;
        }
        int extra = w - (cellW * SEGMENTS + gapsTotal);
        int cx = x;
        for (int i = 0; i < SEGMENTS; i++) {
            // A cell is filled only when its whole step fits. For example, pct=37 fills cells 0 to
            // 6 (up to 35%), and cell 7 (40%) stays empty.
            boolean filled = (i + 1) * (100 / SEGMENTS) <= pct;
            ctx.rect(cx, y, cellW, h, filled ? fillColor : 0xFF16171A);
            ctx.border(cx, y, cellW, h, filled ? fillColor : 0xFF2A2B2F);
            cx += cellW;
            if (i < SEGMENTS - 1) cx += GAP + (i < extra ? 1 : 0);
        }
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
