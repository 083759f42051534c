package com.zalbevio.wavelength.common.data;

/** Who may see a player's activity and whereabouts. */
public enum PrivacyMode {
    PUBLIC("Public", 0x5FCE6A),
    FRIENDS("Friends Only", 0xF0B429),
    GHOST("Ghost", 0x9A9BA1);

    public final String displayName;
    /** The status dot colour, 0xRRGGBB. */
    public final int dotColor;

    PrivacyMode(String displayName, int dotColor) {
        this.displayName = displayName;
        this.dotColor = dotColor;
    }

    /** The constant of that name, PUBLIC for unknown or null. */
    public static PrivacyMode byName(String name) {
        // Names match exactly and by case. A null matches nothing.
        for (PrivacyMode m : values()) if (m.name().equals(name)) return m;
        return PUBLIC;
    }
}
