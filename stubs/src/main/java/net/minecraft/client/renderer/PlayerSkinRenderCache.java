// Stand-in for the game: resolves profiles to skins. Offline-mode servers have no skin service, so a
// profile resolves to its default skin.
package net.minecraft.client.renderer;

import java.util.function.Supplier;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

public class PlayerSkinRenderCache {
    public Supplier<RenderInfo> createLookup(ResolvableProfile profile) {
        RenderInfo info = new RenderInfo(DefaultPlayerSkin.get(profile.id()));
        return () -> info;
    }

    public record RenderInfo(PlayerSkin playerSkin) {}
}
