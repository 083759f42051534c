// Stand-in for the game: draws a player's face from the skin texture.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {}

    /** The face is the 8x8 region at (8, 8) of the 64x64 skin. */
    public static void extractRenderState(GuiGraphicsExtractor g, PlayerSkin skin, int x, int y, int size) {
        // Only the face; the game can also draw the hat layer over it.
        g.blit(RenderPipelines.GUI_TEXTURED, skin.body(), x, y, 8, 8, size, size, 8, 8, 64, 64);
    }
}
