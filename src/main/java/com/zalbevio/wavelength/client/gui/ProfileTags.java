package com.zalbevio.wavelength.client.gui;

import java.util.List;

/**
 * The profile-tag preset set and its colors - a curated list of category/activity
 * tags with colors, plus a fallback color for custom tags.
 */
final class ProfileTags {
    private ProfileTags() {
    }

    /** A profile-tag preset: a category/activity name + its color. */
    record Preset(String name, int color) {
    }

    /**
     * Order is significant: colorFor and isPreset return on the first name match, and the list is
     * shown as given. Some colours are shared between tags.
     */
    static final List<Preset> PRESETS = List.of(
            new Preset("PVP", 0xFFE0533F),
            new Preset("Building", 0xFF5B9CF0),
            new Preset("Mining", 0xFFD9A441),
            new Preset("Farming", 0xFF5FCE6A),
            new Preset("Crafting", 0xFFE8A83C),
            new Preset("Exploring", 0xFF2FB6C4),
            new Preset("Redstone", 0xFFE0533F),
            new Preset("Trading", 0xFFF0B429),
            new Preset("Events", 0xFF2FB6C4),
            new Preset("Community", 0xFF5FCE6A),
            new Preset("Hardcore", 0xFFFF5555),
            new Preset("Casual", 0xFF2F7FE0));

    static int colorFor(String tag) {
        // Matching ignores case. Any tag that is not a preset gets the fallback violet.
        for (Preset p : PRESETS) if (p.name().equalsIgnoreCase(tag)) return p.color();
        return 0xFFB98CF0;
    }

    static boolean isPreset(String tag) {
        for (Preset p : PRESETS) if (p.name().equalsIgnoreCase(tag)) return true;
        return false;
    }

    /**
     * This is a case-insensitive membership test, so "pvp" counts as already present when "PVP" is
     * in the list.
     */
    static boolean contains(List<String> tags, String tag) {
        for (String t : tags) if (t.equalsIgnoreCase(tag)) return true;
        return false;
    }

}
