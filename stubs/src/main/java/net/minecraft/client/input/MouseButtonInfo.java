// Stand-in for the game: which mouse button (left 1, right 3) and the modifiers held.
package net.minecraft.client.input;

/**
 * Left is 1 here. GLFW numbers the left button 0 and the right button 1.
 */
public record MouseButtonInfo(int button, int modifiers) {}
