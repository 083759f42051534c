package com.zalbevio.wavelength.common.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbevio.wavelength.Wavelength;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persistence for every player profile the server has seen: username, town,
 * rank, privacy, PvP flag, tags, description, nameplate, stats and last-seen
 * time. Stored as {@code wavelength_server_profiles.json} in the directory
 * given by {@link WlStorage}.
 */
public final class ServerProfileData {

    /**
     * Field names are the JSON keys Gson reads and writes; renaming a field orphans that value in
     * existing files.
     */
    public static final class Profile {
        public String username      = "";
        public String townName     = "";
        public String rankName     = Rank.NONE.name();
        public String privacyName  = PrivacyMode.PUBLIC.name();
        public boolean pvpMode     = false;
        public java.util.List<String> tags = new java.util.ArrayList<>();
        public String description  = "";
        /** The nameplate design id. */
        public String nameplate    = "DEFAULT";
        // Stat counters, written via putStats.
        public long blocksMined     = 0;
        public long blocksPlaced    = 0;
        public long mobsKilled      = 0;
        public long cropsHarvested  = 0;
        public long itemsCrafted    = 0;
        public long distanceTraveled= 0;
        public long playtimeTicks   = 0;
        /** Unix-ms; 0 = never observed. Stamped on join and on each stats update. */
        public long lastSeenMs      = 0L;
    }

    /**
     * Concurrent map because profiles are updated and iterated by saveNow without outside locking.
     */
    private static final Map<UUID, Profile> profiles = new ConcurrentHashMap<>();
    /**
     * Volatile so a flag set by an update is seen by the thread running the periodic save.
     */
    private static volatile boolean dirty = false;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "wavelength_server_profiles.json";

    private ServerProfileData() {}

    /** Loads existing profiles from disk. */
    public static void load() {
        profiles.clear();
        dirty = false;
        Path path = savePath();
        if (!path.toFile().exists()) return;
        try (java.io.Reader r = new java.io.FileReader(path.toFile())) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            JsonObject players = root.getAsJsonObject("profiles");
            // A file without a "profiles" object loads as empty, with no warning.
            if (players == null) return;
            for (Map.Entry<String, com.google.gson.JsonElement> kv : players.entrySet()) {
                // Per-entry try, so one bad UUID or malformed profile skips only that player.
                try {
                    UUID uuid = UUID.fromString(kv.getKey());
                    Profile p = GSON.fromJson(kv.getValue(), Profile.class);
                    if (p != null) {
                        // Normalize fields that older files may lack: a missing
                        // field deserializes to null.
                        if (p.tags == null) p.tags = new java.util.ArrayList<>();
                        // Other string fields left null by an older file are not normalized here;
                        // nameplateOf handles a null nameplate.
                        if (p.description == null) p.description = "";
                        profiles.put(uuid, p);
                    }
                } catch (Exception ignored) { /* skip malformed entry */ }
            }
            Wavelength.LOGGER.info("[Wavelength] Loaded {} player profiles.", profiles.size());
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Failed to load player profiles: {}", e.getMessage());
            // Moved aside, so the next save does not overwrite the profiles it could not read.
            try {
                Files.move(path, path.resolveSibling(FILE_NAME + ".corrupt"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Upserts the live profile for one player, creating the entry when the
     * player is seen for the first time. Changes only mark the store dirty so
     * the periodic save writes it to disk.
     */
    public static void put(UUID uuid, String username, String townName, String rankName,
                           String privacyName, boolean pvpMode, java.util.List<String> tags, String description) {
        if (uuid == null) return;
        Profile p = profiles.computeIfAbsent(uuid, k -> new Profile());
        // A blank or null username keeps the previous one instead of erasing it.
        if (username != null && !username.isBlank()) p.username = username;
        p.townName    = townName    != null ? townName    : "";
        p.rankName    = rankName    != null ? rankName    : Rank.NONE.name();
        p.privacyName = privacyName != null ? privacyName : PrivacyMode.PUBLIC.name();
        p.pvpMode     = pvpMode;
        // Tags are replaced as a whole list, not merged with the stored ones.
        p.tags        = sanitizeTags(tags);
        p.description = PlayerData.sanitizeDescription(description);
        dirty = true;
    }

    /**
     * Stores the nameplate a player equipped. An absent entry is created here.
     * The code is canonicalized by {@link NameplateStyle#canonical}.
     */
    public static void putNameplate(UUID uuid, String code) {
        if (uuid == null) return;
        Profile p = profiles.computeIfAbsent(uuid, k -> new Profile());
        p.nameplate = NameplateStyle.canonical(code);
        dirty = true;
    }

    /** Clears every profile's PvP flag, marking the store dirty if any was set. */
    public static void clearPvp() {
        boolean changed = false;
        for (Profile p : profiles.values()) {
            if (p.pvpMode) { p.pvpMode = false; changed = true; }
        }
        if (changed) dirty = true;
    }

    /** The stored nameplate style id for a player, or DEFAULT when unknown. */
    public static String nameplateOf(UUID uuid) {
        Profile p = uuid == null ? null : profiles.get(uuid);
        return p == null || p.nameplate == null || p.nameplate.isBlank() ? "DEFAULT" : p.nameplate;
    }

    /** Refreshes the username and stamps last-seen to now for a joining player. */
    public static void recordJoin(UUID uuid, String username) {
        if (uuid == null) return;
        Profile p = profiles.computeIfAbsent(uuid, k -> new Profile());
        if (username != null && !username.isBlank()) p.username = username;
        p.lastSeenMs = System.currentTimeMillis();
        dirty = true;
    }

    /**
     * Upserts the 7 stat counters for one player. {@code lastSeenMs} is
     * stamped to now.
     */
    public static void putStats(UUID uuid, String username,
            long blocksMined, long blocksPlaced, long mobsKilled,
            long cropsHarvested, long itemsCrafted, long distanceTraveled,
            long playtimeTicks) {
        if (uuid == null) return;
        Profile p = profiles.computeIfAbsent(uuid, k -> new Profile());
        if (username != null && !username.isBlank()) p.username = username;
        p.blocksMined      = blocksMined;
        p.blocksPlaced     = blocksPlaced;
        p.mobsKilled       = mobsKilled;
        p.cropsHarvested   = cropsHarvested;
        p.itemsCrafted     = itemsCrafted;
        p.distanceTraveled = distanceTraveled;
        p.playtimeTicks    = playtimeTicks;
        p.lastSeenMs       = System.currentTimeMillis();
        dirty = true;
    }

    /**
     * Returns the live entry set; changes made through it alter the stored profiles.
     */
    public static Set<Map.Entry<UUID, Profile>> entries() { return profiles.entrySet(); }

    /** Sanitizes a supplied tag list. Order is preserved, empty results are
     *  dropped, and the count is capped at 8. */
    private static java.util.List<String> sanitizeTags(java.util.List<String> tags) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (tags == null) return out;
        for (String t : tags) {
            String v = PlayerData.sanitizeTag(t);
            if (!v.isEmpty()) out.add(v);
            // Checked after adding, so the list stops at exactly 8 kept tags, and later tags, even
            // empty ones, are not read.
            if (out.size() >= 8) break;
        }
        return out;
    }

    /** Returns the stored profile for a single player, or null when never seen. */
    public static Profile get(UUID uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }

    /** Whether a player already has a stored profile. */
    public static boolean has(UUID uuid) {
        return uuid != null && profiles.containsKey(uuid);
    }

    /** Flushes to disk only when dirty. */
    public static void savePeriodic() {
        if (dirty) saveNow();
    }

    /** Unconditional immediate save: writes a temp file, then atomically
     *  replaces the real one. */
    public static void saveNow() {
        // Cleared before the snapshot, so an update made during the save marks the store dirty
        // again for the next periodic save.
        dirty = false;
        JsonObject root = new JsonObject();
        JsonObject players = new JsonObject();
        // Snapshot of the concurrent map; updates made during this walk may or may not be
        // included.
        profiles.forEach((uuid, p) -> players.add(uuid.toString(), GSON.toJsonTree(p)));
        root.add("profiles", players);
        Path target = savePath();
        // Written beside the target so the move stays on one filesystem, which ATOMIC_MOVE needs.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try (java.io.Writer w = new java.io.FileWriter(tmp.toFile())) {
            GSON.toJson(root, w);
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Failed to write player profiles tmp: {}", e.getMessage());
            // On a temp-write failure the store is dirty again, so the next periodic save retries.
            dirty = true;
            return;
        }
        try {
            // The move either replaces the file fully or fails, so a crash mid-save leaves the
            // last good file.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Failed to atomically replace player profiles: {}", e.getMessage());
            dirty = true;
        }
    }

    private static Path savePath() {
        return WlStorage.file(FILE_NAME);
    }
}
