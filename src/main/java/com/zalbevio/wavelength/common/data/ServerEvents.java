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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The server's events, live and scheduled, keyed by id; an event is dropped once it is over.
 * Stored as {@code wavelength_events.json} in the directory given by {@link WlStorage} and
 * written through on every change.
 */
public final class ServerEvents {

    private static final String FILE = "wavelength_events.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final Map<String, EventData> events = new LinkedHashMap<>();

    private ServerEvents() {}

    public static synchronized EventData get(String id) { return events.get(id); }

    /** Every event, as a copy. */
    public static synchronized List<EventData> all() { return new ArrayList<>(events.values()); }

    /** A fresh event with a server id, owned by this player; not stored until {@link #put}. */
    public static EventData create(UUID owner, String ownerName) {
        // Not synchronized, because it reads and writes no shared state.
        EventData e = new EventData();
        e.id = UUID.randomUUID().toString();
        // owner must not be null.
        e.ownerUuid = owner.toString();
        e.ownerName = ownerName;
        e.startMs = System.currentTimeMillis();
        return e;
    }

    /**
     * Still waiting for its scheduled start. {@code startMs} is the posting time until the event
     * goes live, when it is stamped with the live time (at or after the scheduled start).
     */
    public static boolean waiting(EventData e) {
        // With scheduledStartMs 5000 and startMs 1000 (posted) the event is waiting. Once startMs
        // is stamped 5200 (live) it is not. A scheduledStartMs of 0 means no schedule, so the
        // event never waits.
        return e.scheduledStartMs > 0 && e.startMs < e.scheduledStartMs;
    }

    public static synchronized void put(EventData e) {
        // An event with an existing id replaces the old one and keeps its place in the order.
        events.put(e.id, e);
        save();
    }

    /** Drops an event; returns it, or null when there was none. */
    public static synchronized EventData remove(String id) {
        EventData e = events.remove(id);
        if (e != null) save();
        return e;
    }

    public static synchronized void load() {
        // Clearing first means a reload keeps nothing from before, and a missing file leaves no
        // events.
        events.clear();
        Path p = WlStorage.file(FILE);
        if (!Files.exists(p)) return;
        try (Reader r = Files.newBufferedReader(p)) {
            List<EventData> raw = GSON.fromJson(r, new TypeToken<List<EventData>>() {}.getType());
            // Null entries and entries without an id are skipped. With duplicate ids, the last one
            // wins.
            if (raw != null) for (EventData e : raw) if (e != null && e.id != null) events.put(e.id, e);
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not read {}. No events.", FILE, e);
            events.clear();
        }
        Wavelength.LOGGER.info("[Wavelength] Loaded {} event(s).", events.size());
    }

    public static synchronized void save() {
        try (Writer w = Files.newBufferedWriter(WlStorage.file(FILE))) {
            // Written as a JSON array in map order, the shape load() reads.
            GSON.toJson(new ArrayList<>(events.values()), w);
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not write {}.", FILE, e);
        }
    }
}
