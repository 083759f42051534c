// Stand-in for the game: a player on the server; connection is null until it has joined.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;

    /** The level of the dimension the player is in. */
    private ServerLevel level;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.level = level;
    }

    @Override public ServerLevel level() { return level; }

    /** Moves the player, into another dimension's level if need be. */
    public void teleportTo(ServerLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
    }

    /** Shows the text above the hotbar (the action bar). */
    public void sendOverlayMessage(Component text) {
        if (connection != null) connection.sendText("overlay", text);
    }

    public void sendSystemMessage(Component text) {
        if (connection != null) connection.sendText("chat", text);
    }
}
