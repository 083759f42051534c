// Stand-in for the game: how queued geometry is drawn (a named pipeline over a texture).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
    @Override public String toString() { return name + "(" + texture + ")"; }
}
