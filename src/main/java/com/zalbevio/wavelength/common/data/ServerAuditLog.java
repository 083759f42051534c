package com.zalbevio.wavelength.common.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zalbevio.wavelength.Wavelength;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Lightweight <b>server-side audit log</b>: a capped, newest-first trail of events
 * persisted to {@code wavelength_audit.json} and saved write-through on every
 * {@link #record} (capped at {@link #MAX_ENTRIES}).
 */
public final class ServerAuditLog {

    /** Most entries kept; older entries drop off the tail. */
    public static final int MAX_ENTRIES = 100;

    /**
     * The path is resolved through WlStorage on every load and save.
     */
    private static final String FILE = "wavelength_audit.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** One recorded event: when it happened, who acted, and a short description. */
    public record Entry(long at, String actor, String action) {}

    /** Newest first. */
    private static final Deque<Entry> entries = new ArrayDeque<>();

    private ServerAuditLog() {}

    /** Logs that {@code actor} did {@code action} (a blank action is ignored). */
    public static synchronized void record(String actor, String action) {
        if (action == null || action.isBlank()) return;
        // Null actors are recorded as "server"; blank actors are kept as given.
        entries.addFirst(new Entry(System.currentTimeMillis(), actor == null ? "server" : actor, action));
        while (entries.size() > MAX_ENTRIES) entries.removeLast();
        // The whole file is rewritten on every record, inside the lock, so a failed write only
        // logs a warning and the memory copy stays ahead.
        save();
    }

    /** The current entries, newest first (a defensive copy). */
    public static synchronized List<Entry> recent() { return new ArrayList<>(entries); }

    /** Loads the persisted log; a missing/corrupt file leaves it empty. */
    public static synchronized void load() {
        // Clear first so a missing file or a load failure never leaves stale entries.
        entries.clear();
        Path p = WlStorage.file(FILE);
        if (!Files.exists(p)) return;
        try (Reader r = Files.newBufferedReader(p)) {
            // The file is read in order, newest first, matching how save writes the deque.
            List<Entry> raw = GSON.fromJson(r, new TypeToken<List<Entry>>() {}.getType());
            if (raw != null) {
                for (Entry e : raw) {
                    // Null rows and rows without an action are dropped; a null actor is kept as
                    // read.
                    if (e != null && e.action() != null) entries.addLast(e);
                }
            }
            while (entries.size() > MAX_ENTRIES) entries.removeLast();
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not read {}. Starting an empty log.", FILE, e);
            entries.clear();
        }
        Wavelength.LOGGER.info("[Wavelength] Audit log: {} entries.", entries.size());
    }

    private static void save() {
        Path p = WlStorage.file(FILE);
        try (Writer w = Files.newBufferedWriter(p)) {
            // Called only from synchronized record, so it sees a stable deque; the copy gives Gson
            // a List to write as a JSON array.
            GSON.toJson(new ArrayList<>(entries), w);
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not write {}.", FILE, e);
        }
    }
}
