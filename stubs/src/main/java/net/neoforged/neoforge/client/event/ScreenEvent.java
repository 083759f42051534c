// Stand-in for the loader: events about the open screen (game bus), in GUI coordinates.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event {
    /**
     * Ignores the screen, whereas NeoForge's ScreenEvent keeps it and offers getScreen().
     */
    protected ScreenEvent(Screen screen) {}

    public abstract static class Render extends ScreenEvent {
        private final GuiGraphicsExtractor graphics;
        private final int mouseX, mouseY;

        /**
         * No partial tick here, unlike NeoForge's Render events, which offer getPartialTick().
         */
        protected Render(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
            super(screen);
            this.graphics = graphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public GuiGraphicsExtractor getGuiGraphics() { return graphics; }

        public int getMouseX() { return mouseX; }

        public int getMouseY() { return mouseY; }

        /** The screen has been drawn: what is drawn now lies over it. */
        public static class Post extends Render {
            public Post(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY) { super(screen, graphics, mouseX, mouseY); }
        }
    }

    public abstract static class MouseButtonPressed extends ScreenEvent {
        private final MouseButtonEvent event;

        protected MouseButtonPressed(Screen screen, MouseButtonEvent event) {
            super(screen);
            this.event = event;
        }

        public double getMouseX() { return event.x(); }

        public double getMouseY() { return event.y(); }

        public int getButton() { return event.button(); }

        /** Before the screen gets the press; cancelled, the screen never does. */
        public static class Pre extends MouseButtonPressed {
            private boolean canceled;

            public Pre(Screen screen, MouseButtonEvent event) { super(screen, event); }

            public void setCanceled(boolean canceled) { this.canceled = canceled; }

            public boolean isCanceled() { return canceled; }
        }
    }
}
