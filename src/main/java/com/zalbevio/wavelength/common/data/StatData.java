package com.zalbevio.wavelength.common.data;

/**
 * One player's stat counters. {@code distanceTraveled} is in the game's distance stat unit
 * (centimetres); the exploring category counts it in thousands.
 */
public class StatData {
    public long blocksMined;
    public long blocksPlaced;
    public long mobsKilled;
    public long cropsHarvested;
    public long itemsCrafted;
    public long distanceTraveled;

    /** The count a badge category is judged on; 0 for an unknown key. */
    public long countForCategory(String category) {
        // Null and unrecognised keys both count as 0. Keys match case-sensitively.
        if (category == null) return 0;
        return switch (category) {
            case "mining" -> blocksMined;
            case "building" -> blocksPlaced;
            case "combat" -> mobsKilled;
            case "farming" -> cropsHarvested;
            case "crafting" -> itemsCrafted;
            // Integer division rounds down: 250,000 cm counts 250 and 999 cm counts 0. The
            // category therefore never reaches the raw stat.
            case "exploring" -> distanceTraveled / 1000;
            default -> 0;
        };
    }

    /** The tier reached in a category, never null. */
    public Achievement badgeForCategory(String category) {
        return Achievement.forCount(countForCategory(category), category);
    }
}
