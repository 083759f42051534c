package com.zalbevio.wavelength.common.data;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Nameplate <b>designs</b>. A design is a named theme: fill, border, text and accent
 * colours as {@code 0xRRGGBB} ints plus a {@link NameplateFrame} and an optional
 * {@link NameplateAnim}.
 *
 * <p>Gating is data, not code. Each design names a requirement: a badge category
 * ({@code "mining"}, {@code "combat"}, …), {@link #ANY} (the tier in any
 * category), {@link #ALL} (every gating design unlocked), or {@code reqTier ==}
 * {@link Achievement#NONE} for free. Whether a design is unlocked is a function
 * of a player's badges, decided by {@link #isUnlocked}.
 *
 * <p>{@link #PRISMATIC} is the <b>custom</b> design: the player can edit every colour,
 * the frame and the animation. The values given here are only its defaults.
 */
public enum NameplateDesign {
    // design, frame, anim, bg, border, text, accent, reqCategory, reqTier, description. The first five rows are the default and the trophy themes.
    DEFAULT("Default",     NameplateFrame.SOLID,     NameplateAnim.NONE,    0x202125, 0x6a6b73, 0xe6e7ec, 0x6a6b73, "",        Achievement.NONE,    "The clean default plate. Always yours."),
    BRONZE("Bronze",       NameplateFrame.SOLID,     NameplateAnim.NONE,    0x241c15, 0x996633, 0xf2d9c0, 0xcd7f32, "@any",    Achievement.BRONZE,  "Earn any Bronze badge."),
    SILVER("Silver",       NameplateFrame.DOUBLE,    NameplateAnim.NONE,    0x20232a, 0xaaaaaa, 0xf2f3f5, 0xc0c0c0, "@any",    Achievement.SILVER,  "Earn any Silver badge."),
    GOLD("Gold",           NameplateFrame.DOUBLE,    NameplateAnim.NONE,    0x241f12, 0xcc9900, 0xfbf0cf, 0xf0b429, "@any",    Achievement.GOLD,    "Earn any Gold badge."),
    DIAMOND("Diamond",     NameplateFrame.SOLID,     NameplateAnim.GLINT,   0x11282b, 0x00ddee, 0xddfeff, 0x00ffff, "@any",    Achievement.DIAMOND, "Earn any Diamond badge."),

    // Mining,
    PROSPECTOR("Prospector",   NameplateFrame.CORNERS,  NameplateAnim.NONE,  0x1c1e1c, 0x8a9a8a, 0xe8eee8, 0xafc0a6, "mining",   Achievement.SILVER, "Reach a Silver Mining badge."),
    MINERS_CUT("Miner's Cut",  NameplateFrame.NOTCHED,  NameplateAnim.NONE,  0x18201a, 0x3fa96a, 0xddf6e6, 0x5fce6a, "mining",   Achievement.GOLD,   "Reach a Gold Mining badge."),
    BEDROCK("Bedrock",         NameplateFrame.INSET,    NameplateAnim.SPARKLE,0x171320, 0x6b4fa0, 0xe7dcff, 0x9649f3, "mining",   Achievement.DIAMOND,"Reach a Diamond Mining badge."),

    // Building,
    MASON("Mason",         NameplateFrame.HEAVY,  NameplateAnim.NONE,    0x211e17, 0xb9852e, 0xf5e7ce, 0xd9a441, "building", Achievement.GOLD,    "Reach a Gold Building badge."),
    MONOLITH("Monolith",   NameplateFrame.HEAVY,  NameplateAnim.SHIMMER, 0x191a1e, 0x8891a0, 0xedeff3, 0xc9a24b, "building", Achievement.DIAMOND, "Reach a Diamond Building badge."),

    // Combat,
    DUELIST("Duelist",     NameplateFrame.CORNERS,  NameplateAnim.NONE,  0x231a1b, 0xb07a7a, 0xf3e3e3, 0xd98a8a, "combat",   Achievement.SILVER,  "Reach a Silver Combat badge."),
    WARLORD("Warlord",     NameplateFrame.DOUBLE,   NameplateAnim.NONE,  0x261416, 0xd24a4a, 0xf7dada, 0xff5555, "combat",   Achievement.GOLD,    "Reach a Gold Combat badge."),
    JUGGERNAUT("Juggernaut", NameplateFrame.HEAVY,  NameplateAnim.PULSE, 0x1e1113, 0xa02a2a, 0xf7d4d4, 0xff3b3b, "combat",   Achievement.DIAMOND, "Reach a Diamond Combat badge."),

    // Farming,
    HARVEST("Harvest",     NameplateFrame.UNDERLINE,NameplateAnim.NONE,  0x1a2016, 0x6fa83e, 0xe7f3d6, 0x8fce4e, "farming",  Achievement.GOLD,    "Reach a Gold Farming badge."),
    VERDANT("Verdant",     NameplateFrame.SOLID,    NameplateAnim.PULSE, 0x14231a, 0x35c46a, 0xd9f7e4, 0x3fe87a, "farming",  Achievement.DIAMOND, "Reach a Diamond Farming badge."),

    // Crafting,
    ARTISAN("Artisan",     NameplateFrame.INSET,    NameplateAnim.NONE,  0x231d14, 0xb08a4e, 0xf3e6cc, 0xd9ae5e, "crafting", Achievement.GOLD,    "Reach a Gold Crafting badge."),
    EMBERFORGE("Emberforge", NameplateFrame.HEAVY,  NameplateAnim.COMET, 0x261611, 0xe0662a, 0xfce0ce, 0xff7a33, "crafting", Achievement.DIAMOND, "Reach a Diamond Crafting badge."),

    // Exploring,
    CARTOGRAPHER("Cartographer", NameplateFrame.NOTCHED, NameplateAnim.NONE, 0x142226, 0x2fb6b6, 0xd9f6f6, 0x2fb6b6, "exploring", Achievement.GOLD, "Reach a Gold Exploring badge."),
    GLACIER("Glacier",     NameplateFrame.DASHED,   NameplateAnim.SHIMMER,0x131f26, 0x66c6e0, 0xdcf3fb, 0x7ad6f0, "exploring", Achievement.DIAMOND, "Reach a Diamond Exploring badge."),

    /**
     * The custom design: every colour, the frame and the motion are player-set.
     * It is unlocked only once every other gating design is.
     */
    PRISMATIC("Prismatic", NameplateFrame.ORNATE, NameplateAnim.GLINT, 0x1b1d24, 0x9649f3, 0xffffff, 0x9649f3, "@all", Achievement.NONE,
            "Unlock every other design to design your own.");

    /** Sentinel {@link #reqCategory}: unlocked by having the tier in any category. */
    public static final String ANY = "@any";

    /** Sentinel {@link #reqCategory}: unlocked only when every gating design is. */
    public static final String ALL = "@all";

    public final String displayName;
    public final NameplateFrame frame;
    public final NameplateAnim anim;
    public final int bg;
    public final int border;
    public final int text;
    /** Secondary colour. */
    public final int accent;
    public final String reqCategory;   ///< a category key, {@link #ANY}, {@link #ALL}, or {@code ""}
    public final Achievement reqTier;  ///< {@link Achievement#NONE} means free
    public final String description;   ///< unlock hint text

    /**
     * Colours are stored as given; encoders mask them to the low 24 bits, so any alpha byte here
     * would be dropped on the wire.
     */
    NameplateDesign(String displayName, NameplateFrame frame, NameplateAnim anim, int bg, int border,
                    int text, int accent, String reqCategory, Achievement reqTier, String description) {
        this.displayName = displayName;
        this.frame = frame;
        this.anim = anim;
        this.bg = bg;
        this.border = border;
        this.text = text;
        this.accent = accent;
        this.reqCategory = reqCategory;
        this.reqTier = reqTier;
        this.description = description;
    }

    /** The six badge categories checked for {@link #ANY}. */
    public static final String[] CATEGORIES = {"mining", "building", "combat", "farming", "crafting", "exploring"};

    /** True when the design is available from the start (no badge required). */
    public boolean isFree() {
        // PRISMATIC also has reqTier NONE, so the ALL check keeps it from counting as free.
        return reqTier == Achievement.NONE && !ALL.equals(reqCategory);
    }

    /** True for {@link #PRISMATIC}, whose colours/frame/anim the player sets. */
    public boolean isCustom() {
        return this == PRISMATIC;
    }

    /**
     * Unlike the frame and anim lookups this does not trim, so " GOLD" resolves to DEFAULT.
     */
    public static NameplateDesign byName(String s) {
        if (s == null || s.isBlank()) return DEFAULT;
        try {
            // Case-sensitive constant-name match; any unknown name, including a display name like
            // "Miner's Cut", yields DEFAULT.
            return valueOf(s);
        } catch (IllegalArgumentException e) {
            return DEFAULT;
        }
    }

    /** The designs a player must earn (everything but the free {@link #DEFAULT} and the meta {@link #PRISMATIC}). */
    public static List<NameplateDesign> gatingCustom() {
        // A fresh list per call, in declaration order. Any new design that is neither free nor
        // PRISMATIC joins the set PRISMATIC waits on.
        List<NameplateDesign> out = new ArrayList<>();
        for (NameplateDesign d : values()) {
            // PRISMATIC is excluded so the ALL check in isUnlocked cannot recurse into itself.
            if (d != PRISMATIC && !d.isFree()) out.add(d);
        }
        return out;
    }

    /**
     * Whether the player (by {@code badgeOf}: their tier in each category) holds
     * this design. {@link #ALL} recurses into the gating set.
     */
    public boolean isUnlocked(Function<String, Achievement> badgeOf) {
        // DEFAULT passes here without ever calling badgeOf.
        if (isFree()) return true;
        if (ALL.equals(reqCategory)) {
            // Recursion is one level deep: no gating design uses ALL, since PRISMATIC is left out
            // of the set.
            for (NameplateDesign g : gatingCustom()) {
                if (!g.isUnlocked(badgeOf)) return false;
            }
            return true;
        }
        if (ANY.equals(reqCategory)) {
            for (String c : CATEGORIES) {
                // Tiers compare by ordinal, so the Achievement constant order must run from lowest
                // to highest. badgeOf must not return null for any listed category.
                if (badgeOf.apply(c).ordinal() >= reqTier.ordinal()) return true;
            }
            return false;
        }
        // A specific category needs at least the named tier there; a higher tier also passes.
        return badgeOf.apply(reqCategory).ordinal() >= reqTier.ordinal();
    }

}
