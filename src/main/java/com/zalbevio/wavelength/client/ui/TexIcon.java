/*
 * Draws a whole square texture, which defaults to 16x16 pixels, into a fixed square box at the
 * given size. The image is scaled uniformly to the box's shorter side and centered in it. The icon
 * textures are stored as constants in this mod's namespace.
 */
package com.zalbevio.wavelength.client.ui;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Texture icon: a bundled square texture blitted into a fixed square box.
 */
public final class TexIcon extends Widget<TexIcon> {

    public static final Identifier X =
            Identifier.fromNamespaceAndPath("wavelength", "textures/gui/x_icon.png");
    public static final Identifier PLUS =
            Identifier.fromNamespaceAndPath("wavelength", "textures/gui/plus.png");
    public static final Identifier MINUS =
            Identifier.fromNamespaceAndPath("wavelength", "textures/gui/minus.png");
    public static final Identifier MAXIMIZE =
            Identifier.fromNamespaceAndPath("wavelength", "textures/gui/maximize.png");
    public static final Identifier RESTORE =
            Identifier.fromNamespaceAndPath("wavelength", "textures/gui/restore.png");

    private final Identifier tex;
    private final int texSize;

    public TexIcon(Identifier tex, int size) {
        // The source texture is taken to be 16x16 unless the three-argument constructor gives
        // another size.
        this(tex, size, 16);
    }

    public TexIcon(Identifier tex, int size, int texSize) {
        this.tex = tex;
        this.texSize = texSize;
        hsize = Size.fixed(size);
        vsize = Size.fixed(size);
    }

    /**
     * Until arrange has set a size, the icon reports 8px so that layout has a non-zero width to
     * work with.
     */
    @Override public int contentWidth() { return w > 0 ? w : 8; }
    @Override public int contentHeight(int forWidth) { return h > 0 ? h : 8; }

    @Override public void render(UiContext ctx) {
        // One uniform scale (fit the square into the box, centered) keeps
        // glyphs aspect-true.
        int s = Math.min(w, h);
        // Centering: for w=20 and h=16, s=16, so the image is drawn at x+2, y.
        int ix = x + (w - s) / 2;
        int iy = y + (h - s) / 2;
        // The full texSize by texSize texture, from UV 0,0, is stretched into an s by s square.
        ctx.dc.blit(RenderPipelines.GUI_TEXTURED, tex, ix, iy,
                0f, 0f, s, s, texSize, texSize, texSize, texSize);
    }
}
