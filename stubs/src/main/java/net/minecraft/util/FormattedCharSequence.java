// Stand-in for the game: text laid out for drawing (plain text here; the drawer gives the colour).
package net.minecraft.util;

public record FormattedCharSequence(String text) {}
