package com.zalbevio.wavelength.common.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalbevio.wavelength.Wavelength;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The local player's own profile: town, rank, description, tags, visibility, PvP flag and
 * nameplate. One instance, stored as {@code wavelength_player.json} in the config dir. The static
 * sanitizers are shared with the server ({@link ServerProfileData}), so this class touches no
 * client-only type.
 */
public class PlayerData {

    private static final String FILE = "wavelength_player.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Marks a custom title inside a synced rank name, e.g. {@code "CUSTOM:Archmage"}. */
    private static final String CUSTOM = "CUSTOM:";

    /**
     * One lazily loaded instance, shared through the synchronized get().
     */
    private static PlayerData instance;

    // Field names are the JSON keys.
    public String townName = "";
    public Rank rank = Rank.NONE;
    /** Replaces {@link #rank} when not blank. */
    public String customRank = "";
    public String description = "";
    public List<String> tags = new ArrayList<>();
    public PrivacyMode privacy = PrivacyMode.PUBLIC;
    public boolean pvpMode;
    /** A {@link NameplateDesign} constant name. */
    public String nameplateDesign = NameplateDesign.DEFAULT.name();
    // The custom (Prismatic) plate: 0xRRGGBB colours, NameplateAnim and NameplateFrame names.
    public int plateBg = NameplateDesign.PRISMATIC.bg;
    public int plateBorder = NameplateDesign.PRISMATIC.border;
    public int plateText = NameplateDesign.PRISMATIC.text;
    public int plateAccent = NameplateDesign.PRISMATIC.accent;
    public String plateAnim = NameplateDesign.PRISMATIC.anim.name();
    public String plateFrame = NameplateDesign.PRISMATIC.frame.name();

    public static synchronized PlayerData get() {
        if (instance == null) instance = load();
        return instance;
    }

    private static PlayerData load() {
        Path p = FMLPaths.CONFIGDIR.get().resolve(FILE);
        PlayerData d = null;
        if (Files.exists(p)) {
            try (Reader r = Files.newBufferedReader(p)) {
                d = GSON.fromJson(r, PlayerData.class);
            } catch (Exception e) {
                Wavelength.LOGGER.warn("[Wavelength] Could not read {}; starting fresh.", FILE, e);
            }
        }
        // With no file, or one that could not be read, this returns the defaults. Nothing is
        // written until save().
        if (d == null) return new PlayerData();
        // Keys missing from an older file, or unknown enum names, read as null.
        if (d.townName == null) d.townName = "";
        if (d.rank == null) d.rank = Rank.NONE;
        // Sanitizing again on load keeps a hand-edited file within the limits and removes
        // formatting codes. A null becomes "".
        d.customRank = sanitizeRank(d.customRank);
        d.description = sanitizeDescription(d.description);
        if (d.tags == null) d.tags = new ArrayList<>();
        if (d.privacy == null) d.privacy = PrivacyMode.PUBLIC;
        return d;
    }

    public void save() {
        Path p = FMLPaths.CONFIGDIR.get().resolve(FILE);
        try {
            // The config dir may not exist yet on a first write.
            Files.createDirectories(p.getParent());
            try (Writer w = Files.newBufferedWriter(p)) { GSON.toJson(this, w); }
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not write {}.", FILE, e);
        }
    }

    public void togglePvpMode() {
        // Every toggle is written straight to disk.
        pvpMode = !pvpMode;
        save();
    }

    public NameplateDesign design() { return NameplateDesign.byName(nameplateDesign); }

    /** The nameplate style code others see (see {@link NameplateStyle}). */
    public String nameplateCode() {
        return NameplateStyle.encode(nameplateDesign, plateBg, plateBorder, plateText, plateAccent, plateAnim, plateFrame);
    }

    /** The rank line: the custom title if set, else the preset; "" without a rank. */
    public String rankLine() { return rankLine(rank, customRank, townName); }

    /** The rank as synced: a {@link Rank} name, or the custom title behind a marker. */
    public String rankName() {
        // A custom title wins over the preset, e.g. customRank "Archmage" syncs as
        // "CUSTOM:Archmage".
        if (customRank != null && !customRank.isBlank()) return CUSTOM + customRank;
        return (rank == null ? Rank.NONE : rank).name();
    }

    // ── Shared with the server ──

    /** The custom title if set, else the preset rank, with the town; "" without a rank. */
    static String rankLine(Rank rank, String custom, String town) {
        if (custom != null && !custom.isBlank()) return formatRank(custom, town);
        return rank == null ? "" : rank.format(town);
    }

    /** {@code "[title] town"}, or {@code "[title]"} without a town; "" for a blank title. */
    public static String formatRank(String title, String town) {
        if (title == null || title.isBlank()) return "";
        // Both parts are trimmed, e.g. (" Mayor ", "Riverside ") gives "[Mayor] Riverside".
        String t = "[" + title.trim() + "]";
        return town == null || town.isBlank() ? t : t + " " + town.trim();
    }

    /** The custom title carried by a synced rank name, "" when it names a preset. */
    public static String customTitleOf(String rankName) {
        // The title goes through the same 20-character sanitizer as a local one. "CUSTOM:Archmage"
        // gives "Archmage", and "MAYOR" gives "".
        return rankName != null && rankName.startsWith(CUSTOM) ? sanitizeRank(rankName.substring(CUSTOM.length())) : "";
    }

    /** A custom rank title: one line, at most 20 characters. */
    public static String sanitizeRank(String s) { return clean(s, 20, false); }

    /** A profile description: line breaks kept, at most 150 characters. */
    public static String sanitizeDescription(String s) { return clean(s, 150, true); }

    /** A profile tag: one line, inner spaces collapsed, at most 18 characters; "" when nothing is left. */
    public static String sanitizeTag(String s) { return clean(s, 18, false).replaceAll("\\s+", " "); }

    /** Drops formatting codes and control characters, trims and caps the length. Never null. */
    private static String clean(String s, int max, boolean lines) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        // Removes each § together with the character after it, e.g. "§aHi" gives "Hi". A lone § at
        // the end is removed too.
        for (char c : s.replaceAll("§.?", "").toCharArray()) {
            // In description mode a newline is kept. Otherwise tab, newline and carriage return
            // become spaces, and other control characters are dropped.
            if (c == '\n' && lines) b.append(c);
            else if (!Character.isISOControl(c)) b.append(c);
            else if (c == '\t' || c == '\n' || c == '\r') b.append(' ');
        }
        String t = b.toString().strip();
        // The text is cut and then stripped again, so a cut that ends in a space gives fewer than
        // max characters.
        return t.length() <= max ? t : t.substring(0, max).strip();
    }
}
