// Stand-in for the game's auth library: a player's id and name (offline: the id comes from the name).
package com.mojang.authlib;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public record GameProfile(UUID id, String name) {
    public static GameProfile offline(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
