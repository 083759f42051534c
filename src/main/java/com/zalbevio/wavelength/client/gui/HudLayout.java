/*
 * Places HUD panels each frame so they keep apart. beginFrame must run first, since it clears the
 * frame's list of placed rectangles and the pin. Each place call nudges a box away from those
 * already placed, clamps it to the screen and records it. While a panel is pinned, the pinned one
 * skips separation, and every other panel with a held position reuses it, so moving one panel does
 * not shove the rest.
 */
package com.zalbevio.wavelength.client.gui;

public final class HudLayout {

    public static final int IDENTITY = 0;
    public static final int NEARBY = 1;
    public static final int EVENTS = 2;
    public static final int PRIVACY = 3;

    public static final int GAP = 4;

    private static final int CAP = 8;
    private static final int[] px = new int[CAP];
    private static final int[] py = new int[CAP];
    private static final int[] pw = new int[CAP];
    private static final int[] ph = new int[CAP];
    private static int count;

    /**
     * -1 means nothing is pinned; because beginFrame resets it, pin must be called again after
     * beginFrame each frame.
     */
    private static int pinned = -1;

    private static final int ELEMS = 4;
    private static final int[] holdX = new int[ELEMS];
    private static final int[] holdY = new int[ELEMS];
    private static final boolean[] held = new boolean[ELEMS];

    private HudLayout() { }

    public static void beginFrame() {
        count = 0;
        pinned = -1;
    }

    public static void pin(int id) {
        pinned = id;
    }

    public static int[] place(int id, int x, int y, int w, int h, boolean autoStack,
                              int screenW, int clampH) {
        // Empty boxes are returned untouched and not recorded, so they never push later panels.
        if (w <= 0 || h <= 0) return new int[] { x, y };
        boolean predictive = pinned >= 0;
        boolean inRange = id >= 0 && id < ELEMS;
        if (predictive && id != pinned && inRange && held[id]) {
            x = holdX[id];
            y = holdY[id];
        } else if (id != pinned) {
            // A shift away from one rectangle can push the box into one checked earlier, so a
            // second sweep gets another chance to resolve it.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < count; i++) {
                    long packed = separate(x, y, w, h, px[i], py[i], pw[i], ph[i],
                            autoStack, screenW, clampH);
                    x = (int) (packed >> 32);
                    y = (int) packed;
                }
            }
        }
        x = clamp(x, 0, Math.max(0, screenW - w));
        y = clamp(y, 0, Math.max(0, clampH - h));
        // Positions are stored only in unpinned frames, so held positions reflect the layout from
        // before pinning began.
        if (!predictive && inRange) {
            holdX[id] = x;
            holdY[id] = y;
            held[id] = true;
        }
        // Beyond eight placements per frame, further panels are still positioned but no longer act
        // as obstacles.
        if (count < CAP) {
            px[count] = x;
            py[count] = y;
            pw[count] = w;
            ph[count] = h;
            count++;
        }
        return new int[] { x, y };
    }

    private static long separate(int x, int y, int w, int h,
                                 int ox, int oy, int ow, int oh,
                                 boolean autoStack, int screenW, int clampH) {
        boolean overlap = x < ox + ow && x + w > ox
                && y < oy + oh && y + h > oy;
        // With autoStack, a box that only comes within GAP of another is also moved; without it,
        // only real overlap triggers a move.
        if (!overlap && !autoStack) return pack(x, y);

        int kx0 = ox - GAP;
        int ky0 = oy - GAP;
        int kx1 = ox + ow + GAP;
        int ky1 = oy + oh + GAP;
        boolean enforce = x < kx1 && x + w > kx0
                && y < ky1 && y + h > ky0;
        if (!enforce) return pack(x, y);

        // Each d is the shift needed to clear the gap-expanded rectangle on that side. For
        // example, a box at x=10, w=20 against ox=25 gives kx0=21 and dL=9, moving it to x=1.
        int dL = (x + w) - kx0;
        int dR = kx1 - x;
        int dU = (y + h) - ky0;
        int dD = ky1 - y;

        int bestD = Integer.MAX_VALUE, bx = x, by = y;
        int fbD = Integer.MAX_VALUE, fx = x, fy = y;
        int[][] moves = {
                { x - dL, y, dL }, { x + dR, y, dR },
                { x, y - dU, dU }, { x, y + dD, dD }
        };
        for (int[] m : moves) {
            int nx = m[0], ny = m[1], dist = m[2];
            if (dist < fbD) { fbD = dist; fx = nx; fy = ny; }
            boolean onScreen = nx >= 0 && ny >= 0
                    && nx + w <= screenW && ny + h <= clampH;
            if (onScreen && dist < bestD) { bestD = dist; bx = nx; by = ny; }
        }
        // Prefers the shortest move that keeps the box fully on screen. If none does, it takes the
        // shortest move anyway and leaves the rest to place's clamp.
        return bestD != Integer.MAX_VALUE ? pack(bx, by) : pack(fx, fy);
    }

    // x in the high 32 bits, y in the low 32 bits
    private static long pack(int x, int y) {
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
