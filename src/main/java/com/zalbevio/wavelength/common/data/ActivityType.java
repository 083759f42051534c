package com.zalbevio.wavelength.common.data;

/** What a player is doing right now, as detected on their client and shared with others. */
public enum ActivityType {
    IDLE("Idle", 0xFF9A9BA1),
    MINING("Mining", 0xFFD9A441),
    BUILDING("Building", 0xFF5B9CF0),
    FIGHTING("Fighting", 0xFFE0533F),
    FARMING("Farming", 0xFF5FCE6A),
    EXPLORING("Exploring", 0xFF2FB6C4),
    AFK("AFK", 0xFF6E6F76);

    public final String displayName;
    /** ARGB. */
    public final int color;

    ActivityType(String displayName, int color) {
        this.displayName = displayName;
        this.color = color;
    }

    /** The constant of that name, IDLE for unknown or null. */
    public static ActivityType byName(String name) {
        // Exact, case-sensitive match on the constant name. "mining" and null both give IDLE.
        for (ActivityType a : values()) if (a.name().equals(name)) return a;
        return IDLE;
    }
}
