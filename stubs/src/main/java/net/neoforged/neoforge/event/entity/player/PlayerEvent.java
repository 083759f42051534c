// Stand-in for the loader: events about one player, posted on the game bus.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public abstract class PlayerEvent extends Event {
    private final Player player;

    protected PlayerEvent(Player player) { this.player = player; }

    public Player getEntity() { return player; }

    /** A player joined the server (the channel lists are known). */
    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) { super(player); }
    }

    /** A player crafted an item (the stand-in client posts its player's own). */
    public static class ItemCraftedEvent extends PlayerEvent {
        /**
         * Unlike the loader's, it carries no crafted stack or crafting grid.
         */
        public ItemCraftedEvent(Player player) { super(player); }
    }

    /** A player left the server (still in the player list while this is posted). */
    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) { super(player); }
    }
}
