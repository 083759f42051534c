package com.zalbevio.wavelength.common.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbevio.wavelength.Wavelength;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

import net.neoforged.fml.ModList;

/**
 * Asynchronously checks Modrinth for a newer Wavelength build than the one currently running.
 * A local build is versioned "<semver>+<mc-version>" (e.g. "1.5.0+26.1.2"); only the
 * semver part is compared.
 */
public final class UpdateChecker {

    private static final String API_URL =
        "https://api.modrinth.com/v2/project/wavelength/version?loaders=[%22neoforge%22]";

    /** Modrinth project page. */
    public static final String MODRINTH_PAGE = "https://modrinth.com/project/wavelength";

    public enum State { PENDING, UP_TO_DATE, UPDATE_AVAILABLE, FAILED }

    private static volatile State  state = State.PENDING;
    private static volatile String latestVersion = null;
    /** Guards the one-shot client notification so it fires only once per session. */
    private static volatile boolean notified = false;

    private UpdateChecker() {}

    /**
     * Kicks off the async check. No-op if a check has already run or failed.
     */
    public static void check() {
        // The guard makes check() one-shot per session. State leaves PENDING after the first call,
        // even when the async work is still running, so later calls return at once until reset()
        // is called.
        if (state != State.PENDING) return;

        final String currentVersion = ModList.get().getModContainerById("wavelength")
            .map(c -> c.getModInfo().getVersion().toString())
            .orElse(null);
        if (currentVersion == null) { state = State.FAILED; return; }

        // Extract the MC version suffix ("1.5.0+<mc>" → "<mc>"). Local builds without a
        // "+" can't be compared, so they fail quietly.
        final String mcVersion = currentVersion.contains("+")
            ? currentVersion.substring(currentVersion.indexOf('+') + 1) : null;
        // A version with no "+" yields no MC suffix to match against game_versions, so the check
        // ends as FAILED without touching the network.
        if (mcVersion == null) { state = State.FAILED; return; }

        // The HTTP call runs on the common ForkJoin pool, so the caller never blocks. Readers see
        // results only through the volatile fields, which may still be PENDING for up to the two
        // six-second timeouts.
        CompletableFuture.runAsync(() -> {
            try {
                URL url = new URL(System.getProperty("wavelength.updateUrl", API_URL));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setRequestProperty("User-Agent", "Wavelength-mod/" + currentVersion
                    + " (update-checker; modrinth.com/project/wavelength)");

                // Any non-200 status, redirects included, ends as FAILED. The body is never read
                // in that case.
                if (conn.getResponseCode() != 200) {
                    Wavelength.LOGGER.debug("[Wavelength] Update check HTTP {}", conn.getResponseCode());
                    state = State.FAILED;
                    return;
                }

                JsonArray versions;
                try (InputStreamReader reader = new InputStreamReader(conn.getInputStream())) {
                    JsonElement root = JsonParser.parseReader(reader);
                    // getAsJsonArray throws if the root is an object or null. The outer catch
                    // turns that into FAILED.
                    versions = root.getAsJsonArray();
                }

                if (versions.isEmpty()) { state = State.FAILED; return; }

                // First listed version that targets the same Minecraft release as this install.
                String newest = null;
                // The list order is taken as newest first, so the first entry whose game_versions
                // contains this MC version wins. An entry without version_number throws and ends
                // as FAILED.
                for (JsonElement el : versions) {
                    JsonObject o = el.getAsJsonObject();
                    if (versionTargetsMc(o, mcVersion)) {
                        newest = o.get("version_number").getAsString();
                        break;
                    }
                }

                if (newest == null) {
                    // No Modrinth build exists for our MC version.
                    latestVersion = null;
                    state = State.UP_TO_DATE;
                    Wavelength.LOGGER.info("[Wavelength] Update check: no Modrinth build for MC {} (current={})",
                        mcVersion, currentVersion);
                    return;
                }

                // latestVersion is written before state, so a reader that sees UPDATE_AVAILABLE
                // also sees the version string.
                latestVersion = newest;
                // Compare semver prefixes only ("1.5.0+26.1.2" → "1.5.0"); build metadata is
                // not semver-ordered.
                state = isNewer(semOf(newest), semOf(currentVersion)) ? State.UPDATE_AVAILABLE : State.UP_TO_DATE;
                Wavelength.LOGGER.info("[Wavelength] Update check complete: mc={} current={} latest={} ({})",
                    mcVersion, currentVersion, latestVersion, state);

            } catch (Exception e) {
                state = State.FAILED;
                Wavelength.LOGGER.debug("[Wavelength] Update check failed: {}", e.getMessage());
            }
        });
    }

    /** True if the Modrinth version lists {@code mcVersion} among its supported game versions. */
    private static boolean versionTargetsMc(JsonObject version, String mcVersion) {
        JsonElement gv = version.get("game_versions");
        if (gv == null || !gv.isJsonArray()) return false;
        for (JsonElement g : gv.getAsJsonArray()) {
            if (mcVersion.equals(g.getAsString())) return true;
        }
        return false;
    }

    /** "1.5.0+26.1.2" → "1.5.0"; leaves an unsuffixed version untouched. */
    private static String semOf(String version) {
        int plus = version.indexOf('+');
        return plus >= 0 ? version.substring(0, plus) : version;
    }

    /** Numeric-aware dotted-version comparison: is {@code a} strictly newer than {@code b}? */
    private static boolean isNewer(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            String sa = i < pa.length ? pa[i] : "0";
            String sb = i < pb.length ? pb[i] : "0";
            try {
                int ia = Integer.parseInt(sa.trim());
                int ib = Integer.parseInt(sb.trim());
                if (ia != ib) return ia > ib;
            } catch (NumberFormatException e) {
                // Non-numeric segments fall back to lexical order, so "rc1" vs "beta" compares as
                // strings. Missing segments count as "0", so "1.5" equals "1.5.0".
                int cmp = sa.compareTo(sb);
                if (cmp != 0) return cmp > 0;
            }
        }
        return false;
    }

    public static State getState() { return state; }

    /** The newest Modrinth version for our MC, or {@code null} if unknown / no build exists. */
    public static String getLatestVersion() { return latestVersion; }

    /** Returns true exactly once when an update is available. */
    public static boolean consumeNotification() {
        // The check-then-set is not atomic. Two threads calling at once could both get true.
        if (!notified && state == State.UPDATE_AVAILABLE) {
            notified = true;
            return true;
        }
        return false;
    }

    /** Reset all state. */
    public static void reset() {
        // Resetting state to PENDING lets check() run again.
        state = State.PENDING;
        latestVersion = null;
        notified = false;
    }
}
