/*
 * Fixed 0xAARRGGBB colour constants shared by the widgets, plus stateless helpers that either swap
 * a colour's alpha byte or blend two colours channel by channel. Nothing here holds mutable state,
 * so the constants and methods can be used from any widget in any order.
 */
package com.zalbevio.wavelength.client.ui;

/** Centralized palette. Values are 0xAARRGGBB. */
public final class Theme {
    /**
     * The class has only static members, so it is never instantiated.
     */
    private Theme() {}

    // --- Window / layout chrome --------------------------------------------------
    public static final int WINDOW_BG    = 0xff1b1c1f;
    public static final int SIDEBAR_BG   = 0xff161719;
    public static final int CONTENT_BG   = 0xff1b1c1f;
    public static final int TITLE_TOP    = 0xff1a1b1e;
    public static final int TITLE_BOTTOM = 0xff141517;
    public static final int BLACK_BORDER = 0xff000000;
    public static final int SCRIM        = 0x8c000000; // rgba(0,0,0,0.55)

    // --- Surfaces ----------------------------------------------------------------
    public static final int PANEL_BG      = 0xff202125;
    /**
     * TextField draws its border in this colour while unfocused and switches to accent() when
     * focused.
     */
    public static final int PANEL_BORDER  = 0xff34353a;
    public static final int PANEL_BORDER_2= 0xff2e2f34;
    public static final int INNER_BORDER  = 0xff2a2b2f;
    public static final int INPUT_BG      = 0xff16171a;
    public static final int CONTROL_BG    = 0xff222327;
    public static final int CONTROL_BG_2  = 0xff2a2b30;
    public static final int CONTROL_BORDER= 0xff3f4046;
    public static final int HOVER_BG      = 0xff26272b;
    public static final int TRACK_BG      = 0xff16171a;
    /**
     * Toggle's track colour at the off end; it fades toward the toggle's onColor as the knob
     * animates.
     */
    public static final int TRACK_OFF     = 0xff34353a;
    public static final int KNOB          = 0xffffffff;
    public static final int DIVIDER       = 0xff2c2d32;
    public static final int DIVIDER_SOFT  = 0xff26272b;

    // --- Text --------------------------------------------------------------------
    public static final int TEXT         = 0xffe9eaec;
    public static final int TEXT_2       = 0xffcfd0d6;
    public static final int TEXT_MUTED   = 0xff9a9ba1;
    public static final int TEXT_DIM     = 0xff7e7f86;
    public static final int TEXT_DIMMER  = 0xff6e6f76;
    public static final int TEXT_FAINT   = 0xff56575d;
    public static final int TEXT_SECTION = 0xff8a8b92;
    /**
     * TextField draws its placeholder in this colour only while the field is empty and unfocused.
     */
    public static final int PLACEHOLDER  = 0xff5e5f66;
    public static final int NAME_PURPLE  = 0xffb98cf0;

    // --- Status / semantic -------------------------------------------------------
    public static final int GOLD          = 0xfff0b429;
    public static final int GREEN         = 0xff5fce6a;
    public static final int BLUE          = 0xff2f7fe0;
    public static final int CYAN          = 0xff2fb6c4;
    public static final int RED           = 0xffe0533f;

    // Button color families.
    public static final int BTN_GREEN_BG     = 0xff244e2c;
    public static final int BTN_GREEN_BORDER = 0xff3a7a48;
    public static final int BTN_GREEN_TEXT   = 0xff79e08a;
    public static final int BTN_GREEN_HOVER  = 0xff2c6035;
    public static final int BTN_RED_BG       = 0xff3a2422;
    public static final int BTN_RED_BORDER   = 0xff6e352f;
    public static final int BTN_RED_TEXT     = 0xffe0795f;
    public static final int BTN_RED_HOVER    = 0xff482926;

    // --- Per-category accents ----------------------------------------------------
    public static final int CAT_MINING    = 0xffd9a441;
    public static final int CAT_BUILDING  = 0xff5b9cf0;
    public static final int CAT_COMBAT    = 0xffe0533f;
    public static final int CAT_FARMING   = 0xff5fce6a;
    public static final int CAT_CRAFTING  = 0xffe8a83c;
    public static final int CAT_EXPLORING = 0xff2fb6c4;

    // --- Privacy accents ---------------------------------------------------------
    public static final int PRIV_PUBLIC  = 0xff5fce6a;
    public static final int PRIV_FRIENDS = 0xfff0b429;
    public static final int PRIV_GHOST   = 0xff9a9ba1;

    // --- Theme accent ------------------------------------------------------------
    public static final int ACCENT = 0xff9649f3;

    /** The product-wide accent every highlight uses. */
    public static int accent() { return ACCENT; }

    // --- Helpers -----------------------------------------------------------------
    /** Replace the alpha byte of an 0xAARRGGBB color. */
    public static int withAlpha(int argb, int alpha) {
        // The mask keeps the RGB bits, and only the low byte of alpha is used. For example,
        // withAlpha(0xff9649f3, 0x80) gives 0x809649f3, and an alpha of 0x180 also gives 0x80.
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** Replace the alpha byte using a 0..1 float. */
    public static int alpha(int argb, float a) {
        // Rounds to the nearest byte, so 0.42 × 255 = 107.1 becomes 107. A value outside 0..1 is
        // not clamped here; it passes through withAlpha's byte mask.
        return withAlpha(argb, Math.round(a * 255f));
    }

    /** Linear blend of two 0xAARRGGBB colors by {@code t} (0 → from, 1 → to). */
    public static int lerp(int from, int to, float t) {
        // Clamping keeps every blended channel between its two endpoints, so each stays in 0..255
        // and the shifts below cannot overlap.
        t = Math.max(0f, Math.min(1f, t));
        int aa = (from >>> 24) & 0xFF, ar = (from >>> 16) & 0xFF, ag = (from >>> 8) & 0xFF, ab = from & 0xFF;
        int ba = (to >>> 24) & 0xFF, br = (to >>> 16) & 0xFF, bg = (to >>> 8) & 0xFF, bb = to & 0xFF;
        // The int cast truncates, so halfway from 0x00 to 0xff gives 127, not 128; t = 1 returns
        // exactly the to channel.
        int ra = (int) (aa + (ba - aa) * t);
        int rr = (int) (ar + (br - ar) * t);
        int rg = (int) (ag + (bg - ag) * t);
        int rb = (int) (ab + (bb - ab) * t);
        return (ra << 24) | (rr << 16) | (rg << 8) | rb;
    }
}
