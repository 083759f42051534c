// Stand-in for the game: one entry of the client's tab list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }

    /** No skin server: the built-in skin for the UUID. */
    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(profile.id()); }
}
