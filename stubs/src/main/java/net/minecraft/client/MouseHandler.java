// Stand-in for the game: the mouse. The host moves the cursor (window px) and presses buttons in the
// host's numbering (left 1, right 3); actions are GLFW's (1 press, 0 release).
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.neoforged.fml.loading.Mixins;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft mc;
    private double xpos, ypos;
    /** The button held down, or null. */
    private MouseButtonInfo held;

    public MouseHandler(Minecraft mc) { this.mc = mc; }

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }

    /** The cursor moved; with a button held, the open screen gets a drag (GUI px). */
    public void onMove(long window, double x, double y) {
        double s = mc.getWindow().getGuiScale(), dx = (x - xpos) / s, dy = (y - ypos) / s;
        xpos = x;
        ypos = y;
        if (held != null && mc.screen != null) mc.screen.mouseDragged(new MouseButtonEvent(x / s, y / s, held), dx, dy);
    }

    /** A button went down or up: the open screen gets it at the cursor (GUI px). */
    public void onButton(long window, MouseButtonInfo info, int action) {
        if (Mixins.head(this, "onButton", window, info, action)) return;
        held = action == 1 ? info : null;
        Screen screen = mc.screen;
        if (screen == null) return;
        double s = mc.getWindow().getGuiScale();
        MouseButtonEvent e = new MouseButtonEvent(xpos / s, ypos / s, info);
        if (action == 1) {
            // Double clicks are never detected here; the game reports a repeat click that comes
            // soon enough.
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, e)).isCanceled()) screen.mouseClicked(e, false);
        }
        else screen.mouseReleased(e);
    }
}
