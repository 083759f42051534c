// Stand-in for the game: a text component (plain text here).
package net.minecraft.network.chat;

public class Component {
    private final String text;

    protected Component(String text) { this.text = text; }

    public static MutableComponent literal(String text) { return new MutableComponent(text); }

    public static MutableComponent empty() { return literal(""); }

    /**
     * Only the plain text is passed on, unlike the game, where each part keeps its style.
     */
    public net.minecraft.util.FormattedCharSequence getVisualOrderText() { return new net.minecraft.util.FormattedCharSequence(getString()); }

    public String getString() { return text; }

    @Override public String toString() { return text; }
}
