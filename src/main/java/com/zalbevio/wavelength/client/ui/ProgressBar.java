/*
 * Draws a bar that fills to a percentage read from the supplier on each render: the track covers
 * the whole box, then the fill is painted over it from the left.
 */
package com.zalbevio.wavelength.client.ui;

import java.util.function.IntSupplier;

/** A solid filled bar on a tinted track. */
public final class ProgressBar extends Widget<ProgressBar> {
    public final IntSupplier percent; // 0..100, sampled each frame
    public int fill = Theme.accent();
    public int track = 0xFF16171A;

    public ProgressBar(IntSupplier percent) {
        this.percent = percent;
        this.hsize = Size.fill();
        this.vsize = Size.fixed(8);
    }

    public ProgressBar fill(int c) {
        this.fill = c;
        return this;
    }

    public ProgressBar track(int c) {
        this.track = c;
        return this;
    }

    @Override
    public int contentWidth() {
        return 100;
    }

    @Override
    public int contentHeight(int forWidth) {
        return 8;
    }

    @Override
    public void render(UiContext ctx) {
        ctx.rect(x, y, w, h, track);
        // Clamping makes -5 draw no fill and 130 draw a full bar.
        int p = Math.max(0, Math.min(100, percent.getAsInt()));
        // With w = 150 and p = 33, the fill is round(49.5) = 50 px wide.
        ctx.rect(x, y, Math.round(w * p / 100f), h, fill);
    }
}
