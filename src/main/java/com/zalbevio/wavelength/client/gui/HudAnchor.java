/*
 * Nine screen anchors form a 3x3 grid in declaration order, where ordinal modulo 3 is the column
 * and ordinal divided by 3 is the row. resolve turns an anchor plus a box size into a top-left
 * position.
 */
package com.zalbevio.wavelength.client.gui;

public enum HudAnchor {

    TOP_LEFT, TOP_CENTER, TOP_RIGHT,
    MID_LEFT, MID_CENTER, MID_RIGHT,
    BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT;

    public static final int MARGIN = 4;

    public static HudAnchor byIndex(int i) {
        HudAnchor[] vs = values();
        // Out-of-range indices clamp to the nearest end, so -1 gives TOP_LEFT and 20 gives
        // BOTTOM_RIGHT.
        return vs[Math.max(0, Math.min(vs.length - 1, i))];
    }

    public int index() {
        return ordinal();
    }

    public int col() {
        return ordinal() % 3;
    }

    public int row() {
        return ordinal() / 3;
    }

    public int[] resolve(int screenW, int screenH, int w, int h) {
        // BOTTOM_RIGHT on a 320x240 screen with a 50x20 box gives x = 320-50-4 = 266 and y =
        // 240-20-4 = 216.
        int x = switch (col()) {
            case 0 -> MARGIN;
            case 1 -> (screenW - w) / 2;
            default -> screenW - w - MARGIN;
        };
        int y = switch (row()) {
            case 0 -> MARGIN;
            case 1 -> (screenH - h) / 2;
            default -> screenH - h - MARGIN;
        };
        return new int[] { x, y };
    }

    public String label() {
        return switch (this) {
            case TOP_LEFT -> "↖";
            case TOP_CENTER -> "↑";
            case TOP_RIGHT -> "↗";
            case MID_LEFT -> "←";
            case MID_CENTER -> "•";
            case MID_RIGHT -> "→";
            case BOTTOM_LEFT -> "↙";
            case BOTTOM_CENTER -> "↓";
            case BOTTOM_RIGHT -> "↘";
        };
    }
}
