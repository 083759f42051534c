// Stand-in for the game: the built-in skin a player wears until (or unless) a skin is known.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private DefaultPlayerSkin() {}

    /** Picked by the UUID, so a player always gets the same one. */
    public static PlayerSkin get(UUID uuid) {
        // Only two skins, both wide, unlike the game, which picks among several built-in skins,
        // wide and slim.
        String name = (uuid.hashCode() & 1) == 0 ? "steve" : "alex";
        return new PlayerSkin(Identifier.withDefaultNamespace("textures/entity/player/wide/" + name + ".png"), null);
    }
}
