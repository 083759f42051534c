package com.zalbevio.wavelength.common.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalbevio.wavelength.Wavelength;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Persistence for {@link WlModule} toggles. Stored as
 * {@code wavelength_modules.json} in the directory given by {@link WlStorage}.
 * Defaults are all modules enabled.
 */
public final class ServerModuleConfig {

    private static final String FILE = "wavelength_modules.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Starts with every module on, so anything that checks before load() sees all modules enabled.
     */
    private static EnumSet<WlModule> enabled = EnumSet.allOf(WlModule.class);

    private ServerModuleConfig() {}

    public static boolean isEnabled(WlModule m) {
        // A null module counts as enabled, so a feature tied to no module is never gated.
        return m == null || enabled.contains(m);
    }

    /** A copy of what is currently enabled. */
    public static EnumSet<WlModule> enabled() {
        return EnumSet.copyOf(enabled);
    }

    /** Turns a module on/off. Returns true if the state actually changed. */
    public static boolean set(WlModule m, boolean on) {
        if (m == null) return false;
        // EnumSet add and remove report whether membership changed, so an unchanged toggle never
        // rewrites the file.
        boolean changed = on ? enabled.add(m) : enabled.remove(m);
        if (changed) save();
        return changed;
    }

    public static void load() {
        Path p = WlStorage.file(FILE);
        if (!Files.exists(p)) {
            // First run: seed the default (all enabled) so
            // wavelength_modules.json exists for admins to find and toggle.
            enabled = EnumSet.allOf(WlModule.class);
            save();
            Wavelength.LOGGER.info("[Wavelength] Wrote default {}. All modules enabled.", FILE);
            return;
        }
        // Starts from all enabled, so a module absent from the file, or added later, stays on.
        EnumSet<WlModule> out = EnumSet.allOf(WlModule.class);
        try (Reader r = Files.newBufferedReader(p)) {
            // A raw Map leaves Gson to pick value types: booleans stay Boolean, numbers arrive as
            // Double, text as String.
            Map<String, Object> raw = GSON.fromJson(r, Map.class);
            if (raw != null) {
                for (Map.Entry<String, Object> e : raw.entrySet()) {
                    WlModule m = WlModule.byId(e.getKey());
                    // Keys that match no module id are skipped without error.
                    if (m == null) continue;
                    // Only a value that coerces to false disables. Anything else
                    // (true, or a value that is not a boolean, number or string)
                    // leaves the module on. We deliberately do NOT require an exact
                    // Boolean: Gson reads JSON numbers as Double, so "false" may
                    // arrive as Double 0.0 and must still count as disabled.
                    Boolean setting = asBool(e.getValue());
                    if (Boolean.FALSE.equals(setting)) {
                        out.remove(m);
                    }
                }
            }
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not read {}. All modules stay enabled.", FILE, e);
            // Don't half-apply a broken config. Fall back to all enabled.
            out = EnumSet.allOf(WlModule.class);
        }
        // Assigned only once the whole read has settled, so a parse failure never leaves a partial
        // set in place.
        enabled = out;
        Wavelength.LOGGER.info("[Wavelength] Modules enabled: {}/{}", enabled.size(), WlModule.values().length);
    }

    /**
     * Coerces a Gson-deserialized JSON value to a Boolean. JSON booleans map
     * straight across; JSON numbers (Gson yields Double) treat 0 as false and
     * anything else as true; strings are true only for "true". Anything else is
     * null, meaning the module is left enabled.
     */
    private static Boolean asBool(Object o) {
        if (o instanceof Boolean b) return b;
        // intValue truncates toward zero, so 0.5 becomes 0 and disables, while 1.0 or -2 stays
        // enabled.
        if (o instanceof Number n) return n.intValue() != 0;
        // parseBoolean ignores case and returns false for any other text, so "no" or "off" also
        // disable.
        if (o instanceof String s) return Boolean.parseBoolean(s);
        return null;
    }

    public static void save() {
        Path p = WlStorage.file(FILE);
        // Write every module explicitly so the admin can flip any of them just by
        // editing the file.
        Map<String, Boolean> out = new LinkedHashMap<>();
        // Iterates values() in declaration order, giving a stable key order across saves.
        for (WlModule m : WlModule.values()) out.put(m.id, enabled.contains(m));
        // Write failures are only logged; the in-memory state keeps the change even if the file
        // does not.
        try (Writer w = Files.newBufferedWriter(p)) {
            GSON.toJson(out, w);
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not write {}.", FILE, e);
        }
    }
}
