package com.zalbevio.wavelength.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalbevio.wavelength.Wavelength;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Client settings: HUD layout, toasts, nameplates and remembered UI choices.
 * Stored as {@code wavelength_client.json} in the loader's config dir. Field
 * names are the JSON keys; a key missing from the file keeps its default.
 */
public final class WavelengthConfig {

    private static final String FILE = "wavelength_client.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Created by the first get(); every later call returns this same object, so field edits are
     * shared in memory until save() writes them.
     */
    private static WavelengthConfig instance;

    // ── Menu ──
    public boolean menuMaximized = false;

    // ── HUD (defaults match the HUD editor's "Reset all") ──
    /** Percent applied on top of every element's own scale, 50..200. */
    public int hudGlobalScale = 100;
    /** Percent opacity of the HUD panel backgrounds, 0..100. */
    public int topBarOpacity = 100;
    public boolean hudGridSnap = false;
    public boolean hudShowIdentity = true, showNearbySection = true, showEventSection = true, hudShowPrivacyChip = true;
    /** Identity strip sections: the privacy line as fallback text, and the town / rank line. */
    public boolean showPrivacySection = false, showTownSection = true;
    /** {@link com.zalbevio.wavelength.client.gui.HudAnchor} indices. */
    public int identityAnchor = 0, nearbyAnchor = 0, eventsAnchor = 2, privacyAnchor = 0;
    /** Per-element scale percent, 50..250. */
    public int identityScale = 100, nearbyScale = 100, eventsScale = 100, privacyScale = 100;
    public int topBarOffsetX = 26, topBarOffsetY = 0;
    public int playersHudOffsetX = 0, playersHudOffsetY = 20;
    public int eventsHudOffsetX = 0, eventsHudOffsetY = 0;
    public int privacyHudOffsetX = 0, privacyHudOffsetY = 0;
    /** Set once an element was placed by hand; cleared by "Reset all". */
    public boolean identityPosCustom = false, nearbyPosCustom = false, eventsPosCustom = false, privacyPosCustom = false;
    /** Heads on the nearby strip, 1..10. */
    public int maxNearbyShown = 5;

    // ── Toasts ──
    public boolean toastsEnabled = true;
    public boolean toastFeedback = true, toastFriends = true, toastProjects = true, toastEvents = true,
            toastBadges = true, toastBroadcasts = true, toastUpdates = true;
    public boolean toastSound = true;
    /** Percent, 50..150. */
    public int toastScale = 100;
    /** Percent of each toast's lifetime, 50..200. */
    public int toastDuration = 100;
    /** 0 = bottom right, 1 = bottom left, 2 = top right, 3 = top left. */
    public int toastCorner = 0;

    // ── Nameplates ──
    public boolean customNameplates = true, showActivityTag = true, showRankUnderName = true;
    public boolean showOwnNameplateInF5 = false;

    // ── Quick project (remembered choices) ──
    /** "solo" or "team". */
    public String quickProjectType = "solo";
    /** "public", "friends" or "private". */
    public String quickProjectVis = "public";
    public boolean quickProjectAsked = false;

    /** The loaded config; read from disk on first use. */
    public static WavelengthConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    /** An element's on-screen scale: its own percent times the global percent. */
    public float effectiveScale(int elementScalePct) {
        // Float division keeps fractions that int division would drop: element 150 with global 200
        // gives 1.5 × 2.0 = 3.0, where 150 / 100 in int would be 1.
        return elementScalePct / 100f * (hudGlobalScale / 100f);
    }

    private static WavelengthConfig load() {
        Path p = path();
        if (Files.exists(p)) {
            try (Reader r = Files.newBufferedReader(p)) {
                // Gson returns null for an empty file, which falls through to a fresh default
                // instance below.
                WavelengthConfig c = GSON.fromJson(r, WavelengthConfig.class);
                // Strings a hand-edited file set to null fall back to the defaults.
                if (c != null) {
                    if (c.quickProjectType == null) c.quickProjectType = "solo";
                    if (c.quickProjectVis == null) c.quickProjectVis = "public";
                    return c;
                }
            } catch (Exception e) {
                // Any read or parse failure drops every setting in the file for this run. The file
                // is left as is until the next save() overwrites it.
                Wavelength.LOGGER.warn("[Wavelength] Could not read {}. Using defaults.", FILE, e);
            }
        }
        return new WavelengthConfig();
    }

    public void save() {
        // Write failures are only logged; the settings stay in effect for this run.
        try (Writer w = Files.newBufferedWriter(path())) {
            // Gson skips static fields by default, so only the settings are written, not instance
            // or GSON.
            GSON.toJson(this, w);
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not write {}.", FILE, e);
        }
    }

    private static Path path() {
        // Resolved again on each call rather than cached.
        return FMLPaths.CONFIGDIR.get().resolve(FILE);
    }
}
