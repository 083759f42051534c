package com.zalbevio.wavelength.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws the in-game HUD elements each frame and holds the flags the menu and
 * the HUD editor set on them. Placement defaults live in each element (anchor
 * plus offset from the config) and are shared through {@link HudLayout}.
 */
public final class HudManager {

    /** The menu is open: the elements draw nothing and keep last frame's bounds. */
    private static boolean suppressed;
    /** The HUD editor is open and draws the elements itself, in edit mode. */
    private static boolean editing;
    /** The editor's "Fill" preview: every element at its widest. */
    private static boolean maxPreview;
    /** GUI px at the bottom of the screen kept free for the editor's toolbar. */
    private static int editorBottomInset;

    private HudManager() {}

    /** The HUD layer: every element in the editor's order, after one layout reset. */
    public static void render(GuiGraphicsExtractor g, Minecraft client) {
        // While editing the editor renders (and lays out) the elements, so a second pass here
        // would place them twice.
        if (suppressed || editing) return;
        // Reset once per frame, before the first element places itself. The elements then draw in
        // this order.
        HudLayout.beginFrame();
        PrivacyHud.render(g, client);
        TopBarHud.render(g, client);
        PlayersHud.render(g, client);
        EventsHud.render(g, client);
    }

    public static void setSuppressed(boolean v) { suppressed = v; }
    public static boolean isSuppressed() { return suppressed; }
    public static void setEditing(boolean v) { editing = v; }
    public static boolean isEditing() { return editing; }
    public static void setMaxPreview(boolean v) { maxPreview = v; }
    public static boolean isMaxPreview() { return maxPreview; }
    public static void setEditorBottomInset(int guiPx) { editorBottomInset = guiPx; }
    public static int getEditorBottomInset() { return editorBottomInset; }
}
