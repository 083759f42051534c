package com.zalbevio.wavelength.common.data;

/**
 * Nameplate <b>frame styles</b>. {@link #inset} gives the extra room a frame
 * reserves and {@link #thickness} its stroke width.
 */
public enum NameplateFrame {
    // displayName. SOLID is the fallback.
    SOLID("Solid"),
    HEAVY("Heavy"),
    DOUBLE("Double"),
    NOTCHED("Notched"),
    CORNERS("Corners"),
    DASHED("Dashed"),
    INSET("Inset"),
    UNDERLINE("Underline"),
    ORNATE("Ornate");

    public final String displayName;

    NameplateFrame(String displayName) { this.displayName = displayName; }

    /** Extra edge inset (px) the frame reserves. */
    public int inset() {
        // Inset and thickness are separate. UNDERLINE draws 2px but reserves no room, and DOUBLE
        // reserves 3px at a 1px stroke.
        switch (this) {
            case DOUBLE:    return 3;
            case HEAVY:     return 2;
            case ORNATE:    return 4;
            default:        return 0;
        }
    }

    /** Stroke thickness (px). */
    public float thickness() {
        switch (this) {
            case HEAVY:
            case UNDERLINE: return 2f;
            default:        return 1f;
        }
    }

    public static NameplateFrame byName(String s) {
        // Blank or unknown names fall back to SOLID, the frame of DEFAULT.
        if (s == null || s.isBlank()) return SOLID;
        try {
            return valueOf(s.trim());
        } catch (IllegalArgumentException e) {
            return SOLID;
        }
    }
}
