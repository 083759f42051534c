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
 * Persistence for every project on the server. Stored as {@code wavelength_projects.json} in the
 * directory given by {@link WlStorage}. Projects are changed in place by the server handlers,
 * which call {@link #save} after each change.
 */
public final class ServerProjects {

    /**
     * File name inside the WlStorage directory; renaming it makes the next load find nothing and
     * start with no projects.
     */
    private static final String FILE = "wavelength_projects.json";
    /**
     * Pretty printing keeps the saved file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** By id, in creation order, which save() reproduces in the file. Server thread only. */
    private static final Map<String, ProjectData> projects = new LinkedHashMap<>();

    private ServerProjects() {}

    /** The project, or null when unknown. */
    public static ProjectData get(String id) { return id == null ? null : projects.get(id); }

    /**
     * A copy of the list, so callers can loop while projects are added or removed. The ProjectData
     * objects are the stored ones, so edits to them change server state.
     */
    public static List<ProjectData> all() { return new ArrayList<>(projects.values()); }

    /** Stores a new project under a fresh id. */
    public static void add(ProjectData p) {
        // Any id already on p is replaced. add does not save, so the caller must call save()
        // afterwards.
        p.id = newId();
        projects.put(p.id, p);
    }

    public static void remove(String id) {
        // Writes only when something was removed; an unknown or null id leaves the file untouched.
        if (projects.remove(id) != null) save();
    }

    /** A fresh id for a project or subproject. */
    public static String newId() { return UUID.randomUUID().toString(); }

    public static void load() {
        // Cleared first so a reload never keeps projects the file no longer holds.
        projects.clear();
        Path p = WlStorage.file(FILE);
        // With no file the server starts empty and returns before the count is logged.
        if (!Files.exists(p)) return;
        try (Reader r = Files.newBufferedReader(p)) {
            List<ProjectData> raw = GSON.fromJson(r, new TypeToken<List<ProjectData>>() {}.getType());
            // Null entries and entries with a missing or blank id are skipped. When the file
            // repeats an id, the later entry wins.
            if (raw != null) for (ProjectData d : raw) if (d != null && d.id != null && !d.id.isBlank()) projects.put(d.id, d);
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not read {}. No projects.", FILE, e);
            // Any read or parse failure leaves the server with no projects at all, not a partial
            // set.
            projects.clear();
        }
        Wavelength.LOGGER.info("[Wavelength] Loaded {} project(s).", projects.size());
    }

    public static void save() {
        try (Writer w = Files.newBufferedWriter(WlStorage.file(FILE))) {
            // Written as a JSON array in insertion order, which load() turns back into the map. A
            // write failure is only logged; the in-memory projects stay as they are.
            GSON.toJson(new ArrayList<>(projects.values()), w);
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not write {}.", FILE, e);
        }
    }
}
