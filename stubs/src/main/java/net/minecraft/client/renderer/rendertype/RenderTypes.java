// Stand-in for the game: the render types the mod draws with.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {}

    public static RenderType text(Identifier texture) { return new RenderType("text", texture); }

    public static RenderType textSeeThrough(Identifier texture) { return new RenderType("text_see_through", texture); }
}
