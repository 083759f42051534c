package com.zalbevio.wavelength.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Text measuring outside a frame (layout passes have no {@link UiContext}). Widths match
 * {@link UiContext#textWidth} and heights {@link UiContext#fontHeight}, so measured and painted
 * text agree.
 */
public final class Text2 {

    private Text2() {}

    /** Styled ({@link Glyphs}) width at scale 1. */
    public static int width(String s) {
        return Glyphs.width(Minecraft.getInstance().font, s, 1f);
    }

    public static int fontHeight() {
        return Minecraft.getInstance().font.lineHeight;
    }

    /** Raw vanilla font width: unstyled, not upper-cased. */
    public static int rawWidth(String s) {
        return Minecraft.getInstance().font.width(s);
    }

    /** The local player's name, or null outside a world. */
    public static String localPlayerName() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? null : mc.player.getName().getString();
    }

    /**
     * Word-wraps {@code s} to {@code maxWidth} by {@link #width}. '\n' is a hard break, a word wider
     * than the limit is split, and the result always has at least one line ("" for empty text).
     */
    public static List<String> wrap(String s, int maxWidth) {
        List<String> out = new ArrayList<>();
        // The -1 limit keeps trailing empty pieces, so "a\n" gives two lines, "a" and "", instead
        // of one.
        for (String para : (s == null ? "" : s).split("\n", -1)) {
            String line = "";
            // The -1 limit keeps empty words, so "a  b" splits as "a", "", "b" and the double
            // space survives when the line is rejoined.
            for (String word : para.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) <= maxWidth) { line = joined; continue; }
                if (!line.isEmpty()) out.add(line);
                line = word;
                // Hard-break a word wider than the limit, keeping at least one char per line.
                while (line.length() > 1 && width(line) > maxWidth) {
                    // Try the longest prefix first and shrink it. n never goes below 1, so each
                    // pass takes at least one char and the loop always ends.
                    int n = line.length() - 1;
                    while (n > 1 && width(line.substring(0, n)) > maxWidth) n--;
                    out.add(line.substring(0, n));
                    line = line.substring(n);
                }
            }
            // The last line of a paragraph is always added, so an empty paragraph still yields one
            // "" line.
            out.add(line);
        }
        return out;
    }
}
