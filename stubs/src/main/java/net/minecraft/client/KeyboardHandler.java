// Stand-in for the game: the keyboard handler's clipboard (kept in memory, no system clipboard).
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String s) { clipboard = s == null ? "" : s; }
}
