package com.zalbevio.wavelength.common.data;

/**
 * Preset town ranks. A rank line reads {@code "[Mayor] Riverside"}: the rank in brackets, then
 * the town when one is set. {@link #NONE} has no line.
 */
public enum Rank {
    NONE("None"),
    MAYOR("Mayor"),
    DEPUTY("Deputy"),
    BUILDER("Builder"),
    MERCHANT("Merchant"),
    CITIZEN("Citizen"),
    /** Reserved for the mod's developer; never offered by {@link #selectable()}. */
    DEVELOPER("Developer");

    public final String displayName;

    Rank(String displayName) { this.displayName = displayName; }

    /** The ranks every player may pick, NONE first. */
    public static Rank[] selectable() {
        // A new array on each call, so a caller may change it. DEVELOPER is left out.
        return new Rank[]{NONE, MAYOR, DEPUTY, BUILDER, MERCHANT, CITIZEN};
    }

    /** This rank's line for a town; "" for NONE. */
    public String format(String town) {
        // For example, MAYOR.format("Riverside") gives "[Mayor] Riverside".
        return this == NONE ? "" : PlayerData.formatRank(displayName, town);
    }

    /** The constant of that name, NONE for unknown, custom or null names. */
    public static Rank byName(String name) {
        // A custom rank name such as "CUSTOM:Archmage" falls to NONE. Its title is read by
        // PlayerData.customTitleOf.
        for (Rank r : values()) if (r.name().equals(name)) return r;
        return NONE;
    }
}
