// Stand-in for the game: keys by code, in the host's numbering (client/ui Keys: A 4, 1 30, Enter 40, Esc 41).
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {}

    /** The key saved under this name (see {@link Key#getName}). */
    public static Key getKey(String name) {
        String code = name.substring(name.lastIndexOf('.') + 1);
        return code.matches("\\d+") ? Type.KEYBOARD.getOrCreate(Integer.parseInt(code)) : UNKNOWN;
    }

    public enum Type {
        KEYBOARD;

        public Key getOrCreate(int code) { return code < 0 ? UNKNOWN : new Key(code); }
    }

    public record Key(int value) {
        /**
         * Names carry the code, as key.keyboard.4; the game saves names like key.keyboard.a.
         */
        public String getName() { return "key.keyboard." + (value < 0 ? "unknown" : value); }

        /** The key's label: a letter, digit or F-key, else its name. */
        public Component getDisplayName() {
            String s;
            if (value >= 4 && value <= 29) s = String.valueOf((char) ('A' + value - 4));
            else if (value >= 30 && value <= 39) s = String.valueOf((value - 29) % 10);
            else if (value >= 58 && value <= 69) s = "F" + (value - 57);
            else s = switch (value) {
                case -1 -> "Not bound";
                case 40 -> "Enter"; case 41 -> "Escape"; case 42 -> "Backspace"; case 43 -> "Tab"; case 44 -> "Space";
                case 74 -> "Home"; case 76 -> "Delete"; case 77 -> "End";
                case 79 -> "Right"; case 80 -> "Left"; case 81 -> "Down"; case 82 -> "Up";
                default -> "Key " + value;
            };
            return Component.literal(s);
        }
    }
}
