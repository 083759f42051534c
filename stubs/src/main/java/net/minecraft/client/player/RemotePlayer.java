// Stand-in for the game: another player as this client sees it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    /** The dimension id the server last placed it in; the client level holds it only while that is ours. */
    public String dimension;
}
