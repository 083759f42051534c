// Stand-in for the loader: the loaded mods by id.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    public static ModList get() { return INSTANCE; }

    public Optional<? extends ModContainer> getModContainerById(String id) { return Optional.ofNullable(mods.get(id)); }

    /**
     * NeoForge's ModList has no add; its loader fills it.
     */
    public void add(ModContainer c) { mods.put(c.getModId(), c); }
}
