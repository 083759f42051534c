package com.zalbevio.wavelength.client.ui;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/**
 * A row of {@code count} clickable cells that shows and sets a 0..100 value.
 * Fills the available width, with a 14px-per-cell minimum.
 */
public final class Cells extends Widget<Cells> {

    public final int           count;       // number of cells
    public final IntSupplier   progress;    // 0..100 — how many cells are lit
    public final IntConsumer   onSet;       // receives the 0..100 value of the clicked cell
    public       int           accent;

    private static final int CELL_H = 16;
    private static final int GAP    = 3;

    public Cells(int count, IntSupplier progress, IntConsumer onSet) {
        this.count = count; this.progress = progress; this.onSet = onSet;
        this.accent = Theme.accent();
        this.hsize = Size.fill();
        this.vsize = Size.fixed(CELL_H);
    }

    public Cells accent(int color) { this.accent = color; return this; }

    /**
     * This is only a minimum: hsize is fill, so layout usually gives more width.
     */
    @Override public int contentWidth()             { return count * 14; }   // minimum width: 14px per cell
    @Override public int contentHeight(int forWidth) { return CELL_H; }

    /**
     * Each cell's width rounds down. The leftover pixels go to the last cell during render.
     */
    private int cellW() { return (w - GAP * (count - 1)) / count; }

    @Override
    public void render(UiContext ctx) {
        int prog = progress.getAsInt();
        int cw = cellW();
        int cx = x;
        for (int i = 0; i < count; i++) {
            // For example, with count 5, cell i is lit when (i+1)*20 <= prog. The 0.001 slack
            // absorbs float error at exact boundaries.
            boolean filled = (float) (i + 1) / count * 100f <= prog + 0.001f;
            // Last cell absorbs the integer-division remainder so the picker
            // spans exactly its width.
            int cellWidth = (i == count - 1) ? (x + w - cx) : cw;
            ctx.rect(cx, y, cellWidth, h,
                    filled ? accent : 0xFF16171A);
            ctx.border(cx, y, cellWidth, h,
                    filled ? accent : 0xFF2A2B2F);
            cx += cellWidth + GAP;
        }
    }

    @Override
    public boolean mouseDown(double mx, double my, int button) {
        if (!visible || button != Keys.MOUSE_LEFT || !contains(mx, my)) return false;
        int cw = cellW();
        // The stride is cell plus gap. For example, cw=20 and GAP 3 map mx-x=47 to cell 2. A click
        // in a gap counts toward the cell before it.
        int idx = (int) ((mx - x) / (cw + GAP));
        // Clamped so a click in the last cell's wider remainder, or at the edges, still lands on a
        // valid cell.
        idx = Math.max(0, Math.min(count - 1, idx));
        Sounds.tick();
        // Reports the clicked cell's upper bound as a percentage. For example, cell 2 of 5 sends
        // 60.
        onSet.accept(Math.round((float) (idx + 1) / count * 100f));
        return true;
    }
}
