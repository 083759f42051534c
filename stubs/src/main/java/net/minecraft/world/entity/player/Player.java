// Stand-in for the game: a player entity.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile profile;

    public Player(Level level, GameProfile profile) {
        super(level, profile.id());
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }

    /** Command permission level: 0, or 4 for an operator (a client hears its own from the server). */
    public int permissionLevel;

    public PermissionSet permissions() { return p -> permissionLevel >= p.level(); }

    public Component getName() { return Component.literal(profile.name()); }

    /** The name as shown over the head (no teams in the stand-in). */
    public Component getDisplayName() { return getName(); }
}
