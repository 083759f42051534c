package com.zalbevio.wavelength.common.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalbevio.wavelength.Wavelength;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Server-side gates on the Nether ({@code "nether"}) and the End ({@code "end"}). Each gate has a
 * base state, open or closed. A gate may be linked to an event: while that event runs the portal
 * shows the opposite of its base, and when the event ends the link is dropped and the base holds
 * again. Stored as {@code wavelength_dimension_gates.json} in the directory given by
 * {@link WlStorage}. Both portals are open by default.
 */
public final class DimensionGateManager {

    private static final String FILE = "wavelength_dimension_gates.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** One portal's gate. Field names are the JSON keys. */
    public static final class Gate {
        /** Open or closed while no linked event runs. */
        public boolean base = true;
        /** The linked event's id, "" when none. */
        public String eventId = "";
        public String eventName = "";
        /** Whether the linked event is running. */
        public boolean eventLive;

        /**
         * Null or blank eventId means no link.
         */
        public boolean linked() { return eventId != null && !eventId.isBlank(); }

        /**
         * Base holds unless a linked event is live, then it is inverted. Example: base closed,
         * linked event live, so the portal is open.
         */
        public boolean open() { return linked() && eventLive ? !base : base; }
    }

    private static final class State {
        Gate nether = new Gate();
        Gate end = new Gate();
    }

    /** Replaced whole on load; read by the portal mixins. */
    private static volatile State state = new State();

    private DimensionGateManager() {}

    public static boolean isNetherOpen() { return state.nether.open(); }

    public static boolean isEndOpen() { return state.end.open(); }

    /** The gate for {@code "nether"} or {@code "end"}, null for any other key. */
    public static Gate gate(String dim) {
        return "nether".equals(dim) ? state.nether : "end".equals(dim) ? state.end : null;
    }

    /**
     * Sets a gate's base and link: a blank {@code eventId} unlinks it, so {@code base} is then
     * simply open or closed. Returns false for an unknown dimension.
     */
    public static boolean set(String dim, boolean base, String eventId, String eventName, boolean eventLive) {
        Gate g = gate(dim);
        if (g == null) return false;
        // Null and blank ids both unlink.
        boolean link = eventId != null && !eventId.isBlank();
        g.base = base;
        g.eventId = link ? eventId : "";
        g.eventName = link && eventName != null ? eventName : "";
        // Forced false when unlinked, so a stale live flag can never flip an unlinked gate.
        g.eventLive = link && eventLive;
        // Every change is written at once. A failed write is only logged, and memory keeps the new
        // value.
        save();
        return true;
    }

    /** A linked event went live: its portals flip. Returns whether any gate changed. */
    public static boolean eventStarted(String eventId) {
        return update(eventId, true, false);
    }

    /** A linked event ended or was deleted: its links are dropped. Returns whether any gate changed. */
    public static boolean eventEnded(String eventId) {
        return update(eventId, false, false);
    }

    /** A linked one-time event fired: its portals stay flipped, as their new base, and the links are dropped. */
    public static boolean eventFired(String eventId) {
        return update(eventId, false, true);
    }

    /**
     * started marks the link live and keeps it. Otherwise the link is cleared, and with flip the
     * base is toggled first. Example: base closed, shown open while live, so after a fire the base
     * is open.
     */
    private static boolean update(String eventId, boolean started, boolean flip) {
        boolean changed = false;
        // Both gates are checked, since one event may be linked to both portals.
        for (Gate g : new Gate[]{state.nether, state.end}) {
            // Unlinked gates are skipped, so a blank id matches nothing.
            if (!g.linked() || !g.eventId.equals(eventId)) continue;
            if (started) g.eventLive = true;
            else { if (flip) g.base = !g.base; g.eventId = ""; g.eventName = ""; g.eventLive = false; }
            changed = true;
        }
        if (changed) save();
        return changed;
    }

    public static void load() {
        // Built aside and assigned whole at the end, so portal checks never see a half-loaded
        // state.
        State s = new State();
        Path p = WlStorage.file(FILE);
        if (Files.exists(p)) {
            try (Reader r = Files.newBufferedReader(p)) {
                State read = GSON.fromJson(r, State.class);
                if (read != null) {
                    // A section missing from the file keeps its default, open gate.
                    if (read.nether != null) s.nether = read.nether;
                    if (read.end != null) s.end = read.end;
                }
            } catch (Exception e) {
                Wavelength.LOGGER.warn("[Wavelength] Could not read {}. Both portals open.", FILE, e);
                // A partial read is discarded, so a bad file means both portals open.
                s = new State();
            }
        }
        state = s;
        Wavelength.LOGGER.info("[Wavelength] Nether {}, End {}.",
                isNetherOpen() ? "open" : "closed", isEndOpen() ? "open" : "closed");
    }

    public static void save() {
        try (Writer w = Files.newBufferedWriter(WlStorage.file(FILE))) {
            GSON.toJson(state, w);
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not write {}.", FILE, e);
        }
    }
}
