package com.zalbevio.wavelength.common.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbevio.wavelength.Wavelength;
import com.zalbevio.wavelength.common.network.SyncPacket;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Client side: the last-seen profile and stats of every player a server told
 * us about, so offline players still show in lists, on the leaderboard and on
 * nameplates. Stored as {@code wavelength_known_players.json} in the config
 * dir, across servers; the roster (the players the current server knows)
 * limits what is listed while connected.
 */
public final class PersistentPlayerCache {

    /** Mirrors the server's profile, with the synced counters. Field names are the JSON keys. */
    public static final class Entry extends RemoteStatCache.Entry {
        public String username = "";
        public String townName = "";
        /** A {@link Rank} name, or a custom title (see {@link PlayerData#customTitleOf}). */
        public String rankName = Rank.NONE.name();
        public String privacyName = PrivacyMode.PUBLIC.name();
        public boolean pvpMode;
        public List<String> tags = new ArrayList<>();
        public String description = "";
        public long lastSeenMs;

        public Rank rank() { return Rank.byName(rankName); }

        public PrivacyMode privacy() { return PrivacyMode.byName(privacyName); }

        /** The custom title or the preset rank, with the town; "" without a rank. */
        public String rankLine() { return PlayerData.rankLine(rank(), PlayerData.customTitleOf(rankName), townName); }
    }

    private static final String FILE = "wavelength_known_players.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Insertion order is the order lists and leaderboard ties follow. Loaded on first use. */
    private static Map<UUID, Entry> players;
    /** The current server's known players; null until it sends them this connection. */
    private static Set<UUID> roster;

    private PersistentPlayerCache() {}

    /** The cached entry, or null when never seen. */
    public static synchronized Entry get(UUID uuid) { return uuid == null ? null : players().get(uuid); }

    /** Every cached player but {@code self}, in cache order. */
    public static synchronized Collection<Map.Entry<UUID, Entry>> getAllExcept(UUID self) {
        List<Map.Entry<UUID, Entry>> out = new ArrayList<>();
        // The pairs are new, but their values are the cached Entry objects, so a change to one
        // shows here. A null self excludes nobody.
        for (Map.Entry<UUID, Entry> e : players().entrySet()) if (!e.getKey().equals(self)) out.add(Map.entry(e.getKey(), e.getValue()));
        return out;
    }

    public static synchronized boolean isRosterActive() { return roster != null; }

    /**
     * False until the roster arrives, for every uuid.
     */
    public static synchronized boolean inCurrentRoster(UUID uuid) { return roster != null && roster.contains(uuid); }

    /** The server's known players: each is stored, and together they become the roster. */
    public static synchronized void apply(List<SyncPacket.KnownPlayer> list) {
        Set<UUID> r = new HashSet<>();
        for (SyncPacket.KnownPlayer k : list) {
            SyncPacket.PlayerDataSyncPayload p = k.profile();
            // A player already known keeps their place in the order. A new one goes to the end.
            Entry e = players().computeIfAbsent(p.uuid(), u -> new Entry());
            // A blank name keeps the one seen before.
            if (k.username() != null && !k.username().isBlank()) e.username = k.username();
            e.townName = p.townName();
            e.rankName = p.rankName();
            e.privacyName = p.privacyName();
            e.pvpMode = p.pvpMode();
            // Copied, so the entry shares no list with the packet.
            e.tags = p.tags() == null ? new ArrayList<>() : new ArrayList<>(p.tags());
            e.description = p.description() == null ? "" : p.description();
            e.set(k.stats());
            e.lastSeenMs = k.lastSeenMs();
            r.add(p.uuid());
        }
        // The roster is replaced, not merged. Players missing from this list stay cached but are
        // no longer in the roster.
        roster = r;
        // Every apply rewrites the whole file.
        save();
    }

    /** On disconnect: no server, no roster; every cached player lists again. */
    public static synchronized void clearRoster() { roster = null; }

    private static Map<UUID, Entry> players() {
        // The first call reads the file. Every later call uses the map in memory.
        if (players == null) players = load();
        return players;
    }

    private static Map<UUID, Entry> load() {
        Map<UUID, Entry> out = new LinkedHashMap<>();
        Path p = path();
        if (!Files.exists(p)) return out;
        try (Reader r = Files.newBufferedReader(p)) {
            // A root that is not an object throws and is caught below. A file without "players"
            // loads empty.
            JsonObject all = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("players");
            if (all == null) return out;
            for (Map.Entry<String, JsonElement> kv : all.entrySet()) {
                // One bad entry skips only that player.
                try {
                    Entry e = GSON.fromJson(kv.getValue(), Entry.class);
                    if (e == null) continue;
                    // A JSON null replaces the field default, so these are reset. A null rankName
                    // or privacyName reads as NONE or PUBLIC through byName.
                    if (e.username == null) e.username = "";
                    if (e.tags == null) e.tags = new ArrayList<>();
                    if (e.description == null) e.description = "";
                    // A key that is not a UUID throws, and only that player is skipped.
                    out.put(UUID.fromString(kv.getKey()), e);
                } catch (Exception ignored) { /* skip malformed entry */ }
            }
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not read {}: {}", FILE, e.getMessage());
        }
        return out;
    }

    private static void save() {
        JsonObject all = new JsonObject();
        // Only apply calls this, after players() has loaded the map, so it is never null here.
        players.forEach((uuid, e) -> all.add(uuid.toString(), GSON.toJsonTree(e)));
        JsonObject root = new JsonObject();
        root.add("players", all);
        // A failed write only costs the offline view after a restart.
        try (Writer w = Files.newBufferedWriter(path())) {
            GSON.toJson(root, w);
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not write {}.", FILE, e);
        }
    }

    private static Path path() { return FMLPaths.CONFIGDIR.get().resolve(FILE); }
}
