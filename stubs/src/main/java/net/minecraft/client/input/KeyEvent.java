// Stand-in for the game: a key press, in the host's key numbering (Esc 41, Enter 40, Backspace 42, A 4).
package net.minecraft.client.input;

/**
 * Key codes follow the host here. The game uses GLFW codes (Esc 256, Enter 257, A 65).
 */
public record KeyEvent(int key, int modifiers) implements InputWithModifiers {}
