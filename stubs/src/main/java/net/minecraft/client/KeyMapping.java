// Stand-in for the game: a key binding. Key codes are in the host's numbering (client/ui Keys: A 4, Esc 41).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    /** Every mapping by name, in creation order (Options saves and loads them). */
    static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<Integer, List<KeyMapping>> MAP = new HashMap<>();
    private final String name;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode) {
        this.name = name;
        this.key = InputConstants.Type.KEYBOARD.getOrCreate(keyCode);
        ALL.put(name, this);
        resetMapping();
    }

    public String getName() { return name; }

    public boolean isDown() { return down; }

    /** Takes one press made since the last call. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent e) { return !isUnbound() && e.key() == key.value(); }

    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }

    public String saveString() { return key.getName(); }

    /** Rebuilds the key-to-mappings table after keys changed. */
    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping m : ALL.values()) MAP.computeIfAbsent(m.key.value(), k -> new ArrayList<>()).add(m);
    }

    /** A key went down or up while no screen is open: each mapping on it follows (a press counts a click). */
    public static void set(int keyCode, boolean down) {
        for (KeyMapping m : MAP.getOrDefault(keyCode, List.of())) {
            if (down && !m.down) m.clickCount++;
            m.down = down;
        }
    }
}
