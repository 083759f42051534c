package com.zalbevio.wavelength.client.render;

import com.zalbevio.wavelength.common.data.Achievement;
import com.zalbevio.wavelength.common.data.Rank;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Renderer-side flair calculator for nameplates. Tier and accent derive from
 * the player's badge; the level-up burst is the only piece of state, a short
 * per-player timer started when a level-up is marked.
 */
public final class NameplateFlair {

    private NameplateFlair() {}

    // ── Tiers ───────────────────────────────────────────────────────────────

    /** Highest flair tier; higher badges cap here. */
    public static final int MAX_TIER = 4;

    /**
     * A player's flair tier, driven by their badge. The rank is not used.
     */
    public static int tier(Rank rank, Achievement badge) {
        // The badge ordinal serves as the tier, so any badge past ordinal 4 is capped at MAX_TIER;
        // no badge gives tier 0.
        return Math.min(MAX_TIER, badge == null ? 0 : badge.ordinal());
    }

    /**
     * A player's flair accent: their badge tint when they hold one, otherwise a
     * neutral grey. The rank is not used.
     */
    public static int accent(Rank rank, Achievement badge) {
        // The alpha byte is masked off, so callers apply their own alpha through argb.
        if (badge != null && badge != Achievement.NONE) return badge.color & 0x00FFFFFF;
        return 0x006A6B73;            // neutral grey
    }

    // ── Level-up burst ──────────────────────────────────────────────────────

    /** How long a burst lasts after the level-up, in ms. */
    private static final long BURST_MS = 1700L;

    /** Active bursts: uuid → timestamp the level-up was seen. */
    private static final Map<UUID, Long> burstStart = new ConcurrentHashMap<>();

    /** Mark a level-up for a player; their plate flares briefly. */
    public static void markLevelUp(UUID uuid) {
        // Marking again while a burst is running restarts its timer.
        if (uuid != null) burstStart.put(uuid, System.currentTimeMillis());
    }

    /** Burst progress for a player in [0, 1), or {@code -1} when none is active. */
    public static float burst(UUID uuid) {
        Long start = burstStart.get(uuid);
        if (start == null) return -1f;
        long elapsed = System.currentTimeMillis() - start;
        // Expired entries are removed lazily here on read; a burst that is never read again stays
        // in the map until clear().
        if (elapsed >= BURST_MS) { burstStart.remove(uuid, start); return -1f; }
        // With BURST_MS at 1700, 850 ms elapsed gives 0.5.
        return elapsed / (float) BURST_MS;
    }

    /** Clears all burst state. */
    public static void clear() {
        burstStart.clear();
    }

    // ── Colour helpers - all operate on RGB (alpha stripped/applied by caller) ──

    /** Linear RGB blend; {@code t} is clamped. Alpha is ignored - re-apply via {@link #argb}. */
    public static int lerpRgb(int a, int b, float t) {
        t = clamp01(t);
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        // The int cast truncates toward zero, so t=0.5 between 0 and 255 gives 127.
        int r = (int) (ar + (br - ar) * t);
        int g = (int) (ag + (bg - ag) * t);
        int bl = (int) (ab + (bb - ab) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** Brightens (f&gt;1) or darkens (f&lt;1) an RGB colour; channels clamp at 255. */
    public static int scaleRgb(int c, float f) {
        // Only the upper end clamps; a negative f would give negative channels that bleed into the
        // other bytes.
        int r = Math.min(255, (int) (((c >> 16) & 0xFF) * f));
        int g = Math.min(255, (int) (((c >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((c & 0xFF) * f));
        return (r << 16) | (g << 8) | b;
    }

    /** Packs an alpha byte over an RGB colour into a 32-bit ARGB int. */
    public static int argb(int alpha, int rgb) {
        return (clampByte(alpha) << 24) | (rgb & 0x00FFFFFF);
    }

    public static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    private static int clampByte(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }
}
