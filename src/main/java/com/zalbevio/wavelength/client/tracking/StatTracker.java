package com.zalbevio.wavelength.client.tracking;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalbevio.wavelength.Wavelength;
import com.zalbevio.wavelength.common.data.Achievement;
import com.zalbevio.wavelength.common.data.AchievementTimeline;
import com.zalbevio.wavelength.common.data.NameplateDesign;
import com.zalbevio.wavelength.common.data.StatData;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The local player's stat counters and play time, kept across worlds and
 * sessions in {@code wavelength_stats.json} in the config dir. Actions come in
 * through {@link #record}; distance and play time are counted each client tick
 * in a world. Reaching a new badge tier is recorded on the
 * {@link AchievementTimeline} (toast, nameplate burst, timeline line).
 */
public final class StatTracker {

    private static final String FILE = "wavelength_stats.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Saved every minute of play, and when a session ends. */
    private static final int SAVE_TICKS = 1200;
    /** A jump longer than this in one tick is a teleport or respawn, not travel. */
    private static final double MAX_STEP = 100.0;

    /** What is stored. Field names are the JSON keys. */
    private static final class Saved {
        StatData stats = new StatData();
        /**
         * Ticks in a world across every session. This divided by 20 gives totalPlaySeconds.
         */
        long playTicks;
    }

    private static Saved saved;
    private static long sessionTicks;
    /** Tier per badge category at the last check, in {@link NameplateDesign#CATEGORIES} order. */
    private static Achievement[] tiers;
    private static String lastDim;
    private static double lastX, lastY, lastZ;

    private StatTracker() {}

    public static StatData getData() { return state().stats; }

    /** Seconds in a world since this session began. */
    public static long sessionSeconds() { return sessionTicks / 20; }

    /** Seconds in a world over every session. */
    public static long totalPlaySeconds() { return state().playTicks / 20; }

    /**
     * {@code n} actions of the local player in a badge category: "mining" (a
     * block broken), "building" (placed), "combat" (a mob killed), "farming" (a
     * crop harvested), "crafting" (items crafted). Other keys are ignored.
     */
    public static void record(String category, int n) {
        // Zero or negative counts are ignored.
        if (n <= 0) return;
        StatData s = state().stats;
        switch (category) {
            case "mining" -> s.blocksMined += n;
            case "building" -> s.blocksPlaced += n;
            case "combat" -> s.mobsKilled += n;
            case "farming" -> s.cropsHarvested += n;
            case "crafting" -> s.itemsCrafted += n;
            // Unknown categories return before the tier check.
            default -> { return; }
        }
        checkTiers();
    }

    /** Once per client tick: play time, distance travelled, periodic save. */
    public static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;
        Saved s = state();
        // Play time only accrues while both a player and a level exist.
        sessionTicks++;
        s.playTicks++;
        String dim = mc.level.dimension().identifier().toString();
        double x = mc.player.getX(), y = mc.player.getY(), z = mc.player.getZ();
        // The first tick, and a change of dimension, only set the starting point.
        if (dim.equals(lastDim)) {
            double d = Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY) + (z - lastZ) * (z - lastZ));
            // Stored in hundredths of a block, so a 0.256-block step adds 26. A step over 100
            // blocks adds nothing at all.
            if (d <= MAX_STEP) s.stats.distanceTraveled += Math.round(d * 100);
        }
        lastDim = dim; lastX = x; lastY = y; lastZ = z;
        checkTiers();
        // Writes whenever the session reaches a multiple of 1200 ticks, one minute at 20 ticks per
        // second.
        if (sessionTicks % SAVE_TICKS == 0) save();
    }

    /** On leaving a world: saves, and the next world starts a new session. */
    public static void endSession() {
        // Only writes when the stats were loaded during this run.
        if (saved != null) save();
        sessionTicks = 0;
        lastDim = null;
    }

    private static void checkTiers() {
        String[] cats = NameplateDesign.CATEGORIES;
        StatData s = state().stats;
        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < cats.length; i++) {
            Achievement a = s.badgeForCategory(cats[i]);
            // Tiers only ever rise, compared by Achievement ordinal.
            if (a.ordinal() <= tiers[i].ordinal()) continue;
            tiers[i] = a;
            // Without a player the tier still advances, but no timeline entry is made.
            if (mc != null && mc.player != null) AchievementTimeline.recordBadge(mc.player.getUUID(), cats[i], a);
        }
    }

    private static Saved state() {
        if (saved == null) {
            // Loaded lazily on first access, from any caller.
            saved = load();
            // Tiers held when loading are not news.
            tiers = new Achievement[NameplateDesign.CATEGORIES.length];
            for (int i = 0; i < tiers.length; i++) tiers[i] = saved.stats.badgeForCategory(NameplateDesign.CATEGORIES[i]);
        }
        return saved;
    }

    private static Saved load() {
        Path p = path();
        if (Files.exists(p)) {
            try (Reader r = Files.newBufferedReader(p)) {
                Saved s = GSON.fromJson(r, Saved.class);
                if (s != null) {
                    // A file without a stats object gets fresh counters but keeps its playTicks.
                    if (s.stats == null) s.stats = new StatData();
                    return s;
                }
            } catch (Exception e) {
                // Any read or parse failure starts from zero. The next save then overwrites the
                // file.
                Wavelength.LOGGER.warn("[Wavelength] Could not read {}; starting from zero.", FILE, e);
            }
        }
        return new Saved();
    }

    private static void save() {
        // The file is rewritten whole. On failure only the log notes it, and the counters stay in
        // memory.
        try (Writer w = Files.newBufferedWriter(path())) {
            GSON.toJson(saved, w);
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not write {}.", FILE, e);
        }
    }

    private static Path path() { return FMLPaths.CONFIGDIR.get().resolve(FILE); }
}
