// Stand-in for the game: the game window (no real window; a fixed size and GUI scale).
package com.mojang.blaze3d.platform;

public class Window {
    private final int width, height;
    private final double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public double getGuiScale() { return guiScale; }

    /** No window is created: a nonzero placeholder handle (GLFW, never initialised, answers its defaults). */
    public long handle() { return 1L; }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
