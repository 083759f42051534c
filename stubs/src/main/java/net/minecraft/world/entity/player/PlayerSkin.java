// Stand-in for the game: a player's skin textures (cape may be null).
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Identifier body, Identifier cape) {}
