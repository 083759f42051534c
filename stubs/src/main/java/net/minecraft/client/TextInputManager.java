// Stand-in for the game: text-input (IME) focus; the stand-in has no IME, so there is nothing to switch.
package net.minecraft.client;

public class TextInputManager {
    public void onTextInputFocusChange(Object field, boolean focused) {}
}
