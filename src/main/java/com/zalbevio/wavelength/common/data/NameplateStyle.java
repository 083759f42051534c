package com.zalbevio.wavelength.common.data;

/**
 * A nameplate <b>style code</b> binds the design and, for the custom design, its
 * colours, animation and frame into one string.
 *
 * <p>The forms are:
 * <ul>
 *   <li>{@code "GOLD"}          — a non-custom design, by name (no overrides);</li>
 *   <li>{@code "PRISMATIC|bg|border|text|accent|anim|frame"} — the custom design with four
 *       {@code %06x} hex colours, animation name and frame name.</li>
 * </ul>
 *
 * <p>Codes longer than {@link #MAX_CODE_LENGTH} are rejected. {@link #canonical} strips custom
 * state from <em>non-custom</em> designs.
 */
public final class NameplateStyle {

    /** Cap on an inbound nameplate code. */
    public static final int MAX_CODE_LENGTH = 96;

    public final NameplateDesign design;
    public final int bg;
    public final int border;
    public final int text;
    public final int accent;
    public final NameplateAnim anim;
    public final NameplateFrame frame;

    private NameplateStyle(NameplateDesign design, int bg, int border, int text, int accent,
                           NameplateAnim anim, NameplateFrame frame) {
        this.design = design;
        this.bg = bg;
        this.border = border;
        this.text = text;
        this.accent = accent;
        this.anim = anim;
        this.frame = frame;
    }

    /** The frame style to render with. */
    public NameplateFrame frame() { return frame; }

    /**
     * Encodes a style code. Only the custom design carries colours, animation and frame;
     * any other design encodes to its bare name.
     */
    public static String encode(String designName, int customBg, int customBorder, int customText,
                                int customAccent, String animName, String frameName) {
        NameplateDesign d = NameplateDesign.byName(designName);
        // A non-custom design keeps only its name; the colour, anim and frame arguments are
        // ignored.
        if (!d.isCustom()) return d.name();
        // Every field is written out with seven parts, each colour as six lowercase hex digits.
        // For example 0xFF1b1d24 becomes "1b1d24".
        return d.name() + "|" + hex(customBg) + "|" + hex(customBorder) + "|" + hex(customText)
                + "|" + hex(customAccent) + "|" + NameplateAnim.byName(animName).name()
                + "|" + NameplateFrame.byName(frameName).name();
    }

    /**
     * The normalised form of {@code code}. A {@link NameplateDesign#isCustom custom} design keeps
     * every field; a named design <em>strips</em> the custom fields, because colours/animation/frame
     * only mean anything for {@link NameplateDesign#PRISMATIC}.
     */
    public static String canonical(String code) {
        NameplateStyle s = decode(code);
        // The same reduction as encode, so decoding then canonicalising a non-custom code with
        // extra fields gives the bare name.
        if (!s.design.isCustom()) return s.design.name();
        return encode(s.design.name(), s.bg, s.border, s.text, s.accent, s.anim.name(), s.frame.name());
    }

    /**
     * Decodes an untrusted code to a safe {@link NameplateStyle}. Malformed or unknown tokens
     * fall back to the design's own colours/effects rather than throwing.
     */
    public static NameplateStyle decode(String code) {
        // The length cap is checked before split, so oversize input is never tokenised.
        if (code == null || code.isBlank() || code.length() > MAX_CODE_LENGTH) return of(NameplateDesign.DEFAULT);
        // A limit of -1 keeps trailing empty fields, so "PRISMATIC|a|b|c|" still counts five
        // parts. The empty fifth part then takes the parseHex fallback.
        String[] parts = code.split("\\|", -1);
        NameplateDesign d = NameplateDesign.byName(parts[0]);
        // At least three colour fields are needed; "PRISMATIC|x" alone decodes to the plain
        // PRISMATIC defaults.
        if (!d.isCustom() || parts.length < 4) return of(d);
        int bg = parseHex(parts[1], d.bg);
        int border = parseHex(parts[2], d.border);
        int text = parseHex(parts[3], d.text);
        // Shorter codes fall back: the accent to the border, the animation and frame to the design's.
        int accent = parts.length >= 5 ? parseHex(parts[4], border) : border;
        NameplateAnim a = parts.length >= 6 ? NameplateAnim.byName(parts[5]) : d.anim;
        NameplateFrame f = parts.length >= 7 ? NameplateFrame.byName(parts[6]) : d.frame;
        return new NameplateStyle(d, bg, border, text, accent, a, f);
    }

    /** The bare design of a code, without resolving the custom fields. */
    public static NameplateDesign designOf(String code) {
        if (code == null || code.isBlank() || code.length() > MAX_CODE_LENGTH) return NameplateDesign.DEFAULT;
        int bar = code.indexOf('|');
        // Splits at the first bar only, with the same untrimmed, case-sensitive lookup that decode
        // uses.
        return NameplateDesign.byName(bar < 0 ? code : code.substring(0, bar));
    }

    private static NameplateStyle of(NameplateDesign d) {
        return new NameplateStyle(d, d.bg, d.border, d.text, d.accent, d.anim, d.frame);
    }

    private static String hex(int rgb) { return String.format("%06x", rgb & 0xFFFFFF); }

    private static int parseHex(String s, int fallback) {
        try {
            // The mask keeps only RGB. "ff123456" overflows int and throws, so the field takes the
            // fallback, but "+123456" parses.
            return Integer.parseInt(s.trim(), 16) & 0xFFFFFF;
        } catch (Exception e) {
            // This catch also covers a null token.
            return fallback & 0xFFFFFF;
        }
    }
}
