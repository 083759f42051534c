// Stand-in for the game: a GUI screen. The client opens it at the GUI-scaled size, draws it every frame and
// routes input to it in GUI coordinates.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected Font font;
    public int width, height;

    protected Screen(Component title) {}

    /** Called by the client when the screen opens. */
    public final void init(int width, int height) {
        this.font = Minecraft.getInstance().font;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {}

    /** The window changed size: lay the screen out again. */
    public void resize(int width, int height) { init(width, height); }

    public boolean isPauseScreen() { return true; }

    public void onClose() { Minecraft.getInstance().setScreenAndShow(null); }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {}

    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) { return false; }

    public boolean mouseReleased(MouseButtonEvent e) { return false; }

    public boolean mouseDragged(MouseButtonEvent e, double dragX, double dragY) { return false; }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    public boolean charTyped(CharacterEvent e) { return false; }

    /** Esc (41 in the host's key numbering) closes the screen. */
    public boolean keyPressed(KeyEvent e) {
        // Only Esc is handled; the game first asks shouldCloseOnEsc and also moves focus with Tab.
        if (e.key() != 41) return false;
        onClose();
        return true;
    }
}
