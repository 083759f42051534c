// Stand-in for the game: which font a piece of text uses.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    /** A font loaded from a resource (assets/NS/font/PATH.json). */
    record Resource(Identifier id) implements FontDescription {}
}
