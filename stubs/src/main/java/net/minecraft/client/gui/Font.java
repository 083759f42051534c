// Stand-in for the game: the GUI font. Fixed 6 px advance per character, so widths are deterministic.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;

    /** How queued world text is drawn: depth-tested, or also through walls. */
    public enum DisplayMode { NORMAL, SEE_THROUGH }

    public int width(String s) {
        return s == null ? 0 : s.codePointCount(0, s.length()) * ADVANCE;
    }

    public int width(Component c) {
        return width(c.getString());
    }
}
