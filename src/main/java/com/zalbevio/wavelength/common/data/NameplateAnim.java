package com.zalbevio.wavelength.common.data;

/**
 * Nameplate <b>background motion</b>. {@link #NONE} means no animation.
 * {@code displayName} is normal-case, like tier names.
 */
public enum NameplateAnim {
    NONE("None"),
    GLINT("Glint"),
    COMET("Comet"),
    PULSE("Pulse"),
    RAINBOW("Rainbow"),
    SHIMMER("Shimmer"),
    SPARKLE("Sparkle");

    public final String displayName;

    NameplateAnim(String displayName) { this.displayName = displayName; }

    /** By name, defaulting to {@link #NONE} for blank / unknown values. */
    public static NameplateAnim byName(String s) {
        // Null, empty and whitespace-only input all resolve to NONE, so callers never get null
        // back.
        if (s == null || s.isBlank()) return NONE;
        try {
            // Matching is on the constant name after trimming and is case-sensitive, so "glint"
            // falls through to NONE.
            return valueOf(s.trim());
        } catch (IllegalArgumentException e) {
            return NONE;
        }
    }
}
