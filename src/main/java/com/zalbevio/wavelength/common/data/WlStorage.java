package com.zalbevio.wavelength.common.data;

import com.zalbevio.wavelength.Wavelength;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Per-world storage. While a server is bound, data files live inside the active
 * world's save folder (<b>{@code <world>/wavelength/}</b>), so each world keeps its
 * own data instead of sharing one in {@code /config/}. When no server is bound,
 * the config dir is used.
 *
 * <p>The first access to a file in a world copies in a legacy config-dir copy
 * once, if one exists.
 */
public final class WlStorage {

    private static final String DIR_NAME = "wavelength";
    /**
     * Not volatile; bind and unbind are expected on the thread that reads it.
     */
    private static MinecraftServer server;

    private WlStorage() {}

    public static void bind(MinecraftServer s) { server = s; }

    public static void unbind() { server = null; }

    public static boolean bound() { return server != null; }

    /** The directory holding wavelength data (created on demand). The active
     *  world's save folder when bound, the config dir otherwise or on failure. */
    public static Path dir() {
        // Unbound access uses the shared config dir, so data read before binding is not per world.
        if (server == null) return FMLPaths.CONFIGDIR.get();
        Path p = server.getWorldPath(LevelResource.ROOT).resolve(DIR_NAME);
        try {
            // Runs on every call; createDirectories does nothing if the folder already exists.
            Files.createDirectories(p);
            return p;
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not create {}; falling back to config.", p, e);
            return FMLPaths.CONFIGDIR.get();
        }
    }

    /** The path for one wavelength data file under {@link #dir}. When bound, a
     *  missing file is first copied in once from the legacy config dir; when
     *  unbound, the config dir path is used as is. */
    public static Path file(String name) {
        Path dir = dir();
        Path target = dir.resolve(name);
        // Migration is only done while bound, since unbound target and legacy path are the same
        // file.
        if (server == null) return target;
        // An existing world file always wins, so the legacy copy is brought in at most once per
        // world.
        if (Files.exists(target)) return target;
        Path legacy = FMLPaths.CONFIGDIR.get().resolve(name);
        if (Files.exists(legacy)) {
            try {
                // Copies rather than moves, so the config-dir file stays for other worlds to
                // migrate too.
                Files.copy(legacy, target);
                Wavelength.LOGGER.info("[Wavelength] Migrated {} into this world.", name);
            } catch (Exception e) {
                Wavelength.LOGGER.warn("[Wavelength] Could not migrate {}.", name, e);
            }
        }
        // Returned even if migration failed; callers then treat the file as missing.
        return target;
    }
}
