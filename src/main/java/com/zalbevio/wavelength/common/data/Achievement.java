package com.zalbevio.wavelength.common.data;

/**
 * Badge tiers earned per stat category ({@code "mining"}, {@code "building"}, {@code "combat"},
 * {@code "farming"}, {@code "crafting"}, {@code "exploring"}). Declared lowest to highest: callers
 * compare and sort by {@link #ordinal()}, and the tier after a constant is the next one up.
 */
public enum Achievement {
    NONE("None", 0xFF6E6F76),
    BRONZE("Bronze", 0xFFD98A4E),
    SILVER("Silver", 0xFFCDD6E0),
    GOLD("Gold", 0xFFF0B429),
    DIAMOND("Diamond", 0xFF5AD7E6);

    public final String displayName;
    /** Badge tint, ARGB. */
    public final int color;

    Achievement(String displayName, int color) {
        this.displayName = displayName;
        this.color = color;
    }

    /** Bronze..Diamond thresholds of a category; unknown or null keys use the general ladder. */
    private static int[] ladder(String category) {
        // Null is handled before the switch because a switch on a null String throws
        // NullPointerException.
        if (category == null) return new int[]{100, 1_000, 10_000, 50_000};
        return switch (category) {
            case "combat" -> new int[]{25, 250, 2_500, 10_000};
            case "farming" -> new int[]{50, 500, 5_000, 25_000};
            case "crafting" -> new int[]{50, 500, 2_500, 10_000};
            // Exploring counts distance in thousands (StatData#countForCategory).
            case "exploring" -> new int[]{10, 100, 1_000, 5_000};
            default -> new int[]{100, 1_000, 10_000, 50_000};
        };
    }

    /** The count this tier needs in a category; 0 for {@link #NONE}. */
    public int thresholdFor(String category) {
        // Bronze is ordinal 1 and maps to ladder index 0. For example, GOLD in "combat" reads
        // index 2, which is 2,500.
        return this == NONE ? 0 : ladder(category)[ordinal() - 1];
    }

    /** The threshold of the next tier up, or -1 at the top tier. */
    public int nextThresholdFor(String category) {
        return this == DIAMOND ? -1 : values()[ordinal() + 1].thresholdFor(category);
    }

    /** 0..1 share of the way from this tier's threshold to the next; 1 at the top tier. */
    public float progressToNext(long count, String category) {
        int next = nextThresholdFor(category);
        if (next < 0) return 1f;
        int from = thresholdFor(category);
        // Example: SILVER in "combat" with count 1,000 gives (1,000 - 250) / (2,500 - 250), about
        // 0.33. The Math.max guards against a zero span.
        float f = (count - from) / (float) Math.max(1, next - from);
        // Clamped, so counts below this tier's threshold give 0 and counts past the next one give
        // 1.
        return f < 0f ? 0f : f > 1f ? 1f : f;
    }

    /** The highest tier whose threshold {@code count} reaches in a category; NONE below Bronze. */
    public static Achievement forCount(long count, String category) {
        Achievement best = NONE;
        // Thresholds rise with the ordinal, so the last tier that passes in declaration order is
        // the highest one reached.
        for (Achievement a : values()) if (a != NONE && count >= a.thresholdFor(category)) best = a;
        return best;
    }

    /** {@link #forCount(long, String)} on the general ladder, for a count of no named category. */
    public static Achievement forCount(long count) {
        return forCount(count, null);
    }
}
