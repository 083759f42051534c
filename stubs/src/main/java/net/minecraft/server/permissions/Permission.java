// Stand-in for the game: a permission, held from a command permission level up.
package net.minecraft.server.permissions;

public record Permission(int level) {}
