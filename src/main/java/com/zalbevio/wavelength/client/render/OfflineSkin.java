package com.zalbevio.wavelength.client.render;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Resolves a player UUID's skin through the shared
 * {@link PlayerSkinRenderCache} lookup. A {@link ResolvableProfile} is built
 * from just the UUID ({@link ResolvableProfile#createUnresolved}) and passed
 * to {@link PlayerSkinRenderCache#createLookup}; the returned supplier yields
 * {@code null} until the skin is available.
 *
 * <p>Each lookup is cached per UUID until {@link #clear()} is called.
 */
public final class OfflineSkin {

    private OfflineSkin() {}

    private static final Map<UUID, Supplier<PlayerSkinRenderCache.RenderInfo>> LOOKUPS = new ConcurrentHashMap<>();

    /**
     * The skin for {@code uuid} — the {@link DefaultPlayerSkin} derived from
     * that UUID while no skin is available, the resolved skin once it is.
     */
    public static PlayerSkin get(UUID uuid) {
        // A null UUID gets the default skin of a random UUID, so the result can differ between
        // calls.
        if (uuid == null) return DefaultPlayerSkin.get(UUID.randomUUID());
        Minecraft mc = Minecraft.getInstance();
        PlayerSkinRenderCache cache = mc.playerSkinRenderCache();
        // With no skin cache available, the UUID's default skin is returned and nothing is cached,
        // so a later call can still create a lookup.
        if (cache == null) return DefaultPlayerSkin.get(uuid);

        // computeIfAbsent creates one lookup per UUID even when callers race. The stored supplier
        // is then polled on every call until it yields a skin.
        Supplier<PlayerSkinRenderCache.RenderInfo> lookup = LOOKUPS.computeIfAbsent(uuid,
                u -> cache.createLookup(ResolvableProfile.createUnresolved(u)));
        PlayerSkinRenderCache.RenderInfo info = lookup.get();
        return info != null ? info.playerSkin() : DefaultPlayerSkin.get(uuid);
    }

    /** Drop cached lookups so already-seen UUIDs get a fresh lookup. */
    public static void clear() {
        // Clearing only drops this map's suppliers. Any skins already resolved inside
        // PlayerSkinRenderCache are left there.
        LOOKUPS.clear();
    }
}
