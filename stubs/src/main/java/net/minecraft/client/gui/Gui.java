// Stand-in for the game: the in-game GUI, through which the open screen is reached.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft mc;

    public Gui(Minecraft mc) { this.mc = mc; }

    /** The open screen, or null. */
    public Screen screen() { return mc.screen; }
}
