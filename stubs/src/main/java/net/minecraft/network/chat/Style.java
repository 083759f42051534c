// Stand-in for the game: text styling (colour and font; null = inherited/default).
package net.minecraft.network.chat;

/**
 * Only colour and font here. The game's Style also has bold, italic, underline and more.
 */
public record Style(TextColor color, FontDescription font) {
    public static final Style EMPTY = new Style(null, null);

    public Style withColor(TextColor c) { return new Style(c, font); }

    public Style withFont(FontDescription f) { return new Style(color, f); }
}
