/*
 * Gathers the key codes, mouse button numbers and modifier bits that widgets compare input
 * against, so the raw numbers are kept in one place. mods folds an input event's Ctrl and Shift
 * state into a bitmask built from MOD_CTRL and MOD_SHIFT.
 */
package com.zalbevio.wavelength.client.ui;

import net.minecraft.client.input.InputWithModifiers;

public final class Keys {

    public static final int ESCAPE = 41;
    public static final int ENTER = 40;
    // Keypad Enter has its own keycode; treated as equivalent to Enter.
    public static final int NUMPAD_ENTER = 88;
    public static final int BACKSPACE = 42;
    public static final int DELETE = 76;
    public static final int LEFT = 80;
    public static final int RIGHT = 79;
    public static final int UP = 82;
    public static final int DOWN = 81;
    public static final int HOME = 74;
    public static final int END = 77;

    public static final int A = 4;
    public static final int C = 6;
    public static final int V = 25;
    public static final int X = 27;

    public static final int MOUSE_LEFT = 1;
    public static final int MOUSE_RIGHT = 3;

    /**
     * Separate bits, so both held gives 3 and each can be tested with a bitwise AND.
     */
    public static final int MOD_CTRL = 1;
    public static final int MOD_SHIFT = 1 << 1;

    private Keys() {}

    public static int mods(InputWithModifiers e) {
        return (e.hasControlDown() ? MOD_CTRL : 0) | (e.hasShiftDown() ? MOD_SHIFT : 0);
    }
}
