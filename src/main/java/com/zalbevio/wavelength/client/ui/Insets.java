package com.zalbevio.wavelength.client.ui;

/**
 * Immutable padding around a {@link Flow}'s children, in px. Factory order is CSS-style:
 * top, right, bottom, left.
 */
public final class Insets {

    /**
     * Shared instance for no padding; sharing it is fine because every field is final.
     */
    public static final Insets ZERO = new Insets(0, 0, 0, 0);

    public final int top, right, bottom, left;

    private Insets(int top, int right, int bottom, int left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    public static Insets of(int all) { return new Insets(all, all, all, all); }

    /**
     * Argument order is top, right, bottom, left, so of(1, 2, 3, 4) puts 2 px on the right and 4
     * px on the left.
     */
    public static Insets of(int top, int right, int bottom, int left) { return new Insets(top, right, bottom, left); }

    /** Left and right padding only. */
    public static Insets horizontal(int px) { return new Insets(0, px, 0, px); }

    /** Top and bottom padding only. */
    public static Insets vertical(int px) { return new Insets(px, 0, px, 0); }

    /** Total horizontal padding (left + right). */
    public int horizontal() { return left + right; }

    /** Total vertical padding (top + bottom). */
    public int vertical() { return top + bottom; }
}
