package com.zalbevio.wavelength.client.ui;

/**
 * Per-axis sizing for a widget: FIXED (exact px), PERCENT (share of the
 * container), CONTENT (intrinsic) or FILL (weighted remainder).
 */
public final class Size {

    /**
     * FILL takes a weighted share of the space left over; PERCENT takes a share of the container.
     */
    public enum Mode { FIXED, FILL, CONTENT, PERCENT }

    public final Mode mode;
    /** FIXED: px. FILL: weight (default 1). PERCENT: share. CONTENT: unused. */
    public final float value;

    private Size(Mode mode, float value) {
        this.mode = mode;
        this.value = value;
    }

    /**
     * Pixel values are floats; callers round them where they need whole pixels.
     */
    public static Size fixed(float px) { return new Size(Mode.FIXED, px); }

    public static Size fill() { return new Size(Mode.FILL, 1f); }

    public static Size fill(float weight) { return new Size(Mode.FILL, weight); }

    public static Size content() { return new Size(Mode.CONTENT, 0f); }

    public static Size percent(float p) { return new Size(Mode.PERCENT, p); }

    public boolean isFill() { return mode == Mode.FILL; }

    public boolean isContent() { return mode == Mode.CONTENT; }
}
