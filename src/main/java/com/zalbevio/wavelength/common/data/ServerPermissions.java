package com.zalbevio.wavelength.common.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zalbevio.wavelength.Wavelength;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Persistence for which {@link WlPermission}s each player holds. Stored as
 * {@code wavelength_permissions.json} in the directory given by {@link WlStorage}.
 * A player entry only exists while it holds at least one grant.
 */
public final class ServerPermissions {

    private static final String FILE = "wavelength_permissions.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * LinkedHashMap keeps players in insertion order, which save() reproduces in the file.
     */
    private static final Map<UUID, EnumSet<WlPermission>> grants = new LinkedHashMap<>();

    private ServerPermissions() {}

    /** The permissions a player currently holds, as a copy. Empty if none. */
    public static EnumSet<WlPermission> granted(UUID player) {
        EnumSet<WlPermission> set = grants.get(player);
        // Returns a copy so callers cannot change grants without going through set().
        return set == null ? EnumSet.noneOf(WlPermission.class) : EnumSet.copyOf(set);
    }

    public static boolean has(UUID player, WlPermission perm) {
        EnumSet<WlPermission> set = grants.get(player);
        return set != null && set.contains(perm);
    }

    /** Grants or revokes a single permission. Returns true if the state actually changed. */
    public static boolean set(UUID player, WlPermission perm, boolean on) {
        if (player == null || perm == null) return false;
        // Creates an empty set for a new player so add works; the check below removes it again if nothing
        // ends up held.
        EnumSet<WlPermission> set = grants.computeIfAbsent(player, k -> EnumSet.noneOf(WlPermission.class));
        boolean changed = on ? set.add(perm) : set.remove(perm);
        // Keeps the rule that an entry exists only while it holds a grant; revoking from a player
        // with none leaves no empty entry.
        if (set.isEmpty()) grants.remove(player);
        if (changed) save();
        return changed;
    }

    /** A copy of the full table. */
    public static Map<UUID, EnumSet<WlPermission>> all() {
        // Shallow copy: the map is new, but the EnumSet values are the live ones.
        return new LinkedHashMap<>(grants);
    }

    public static void load() {
        // Cleared first so a reload never merges with the previous table.
        grants.clear();
        Path p = WlStorage.file(FILE);
        if (!Files.exists(p)) {
            Wavelength.LOGGER.info("[Wavelength] No {} yet. No granted permissions.", FILE);
            return;
        }
        try (Reader r = Files.newBufferedReader(p)) {
            Map<String, List<String>> raw = GSON.fromJson(r,
                    new TypeToken<Map<String, List<String>>>() {}.getType());
            if (raw != null) {
                for (Map.Entry<String, List<String>> e : raw.entrySet()) {
                    UUID id;
                    // Keys that are not valid UUIDs drop the whole entry.
                    try { id = UUID.fromString(e.getKey()); } catch (Exception ignored) { continue; }
                    EnumSet<WlPermission> set = EnumSet.noneOf(WlPermission.class);
                    if (e.getValue() != null) {
                        for (String pid : e.getValue()) {
                            WlPermission perm = WlPermission.byId(pid);
                            if (perm != null) set.add(perm); // unknown ids ignored, leniently
                        }
                    }
                    // A player whose ids are all unknown or empty is not kept, matching the
                    // no-empty-entry rule.
                    if (!set.isEmpty()) grants.put(id, set);
                }
            }
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not read {}. No granted permissions.", FILE, e);
            // Cleared again so a failure partway through grants nothing rather than part of the
            // file.
            grants.clear();
        }
        Wavelength.LOGGER.info("[Wavelength] Loaded permissions for {} player(s).", grants.size());
    }

    public static void save() {
        Path p = WlStorage.file(FILE);
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (Map.Entry<UUID, EnumSet<WlPermission>> e : grants.entrySet()) {
            List<String> ids = new ArrayList<>();
            for (WlPermission perm : e.getValue()) ids.add(perm.id);
            out.put(e.getKey().toString(), ids);
        }
        try (Writer w = Files.newBufferedWriter(p)) {
            GSON.toJson(out, w);
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not write {}.", FILE, e);
        }
    }
}
