// Stand-in for the game: an input event with modifier keys (bits as in the mod's Keys: 1 = Ctrl, 2 = Shift).
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();

    /**
     * Bit 1 is Ctrl here. GLFW, which the game uses, has Shift as bit 1 and Ctrl as bit 2.
     */
    default boolean hasControlDown() { return (modifiers() & 1) != 0; }

    default boolean hasShiftDown() { return (modifiers() & 2) != 0; }
}
