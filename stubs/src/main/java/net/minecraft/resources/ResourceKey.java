// Stand-in for the game: a typed key naming an entry (here: a level's dimension).
package net.minecraft.resources;

/**
 * Names no registry here, so keys with equal identifiers are equal. The game's key also holds its
 * registry name.
 */
public record ResourceKey<T>(Identifier identifier) {}
