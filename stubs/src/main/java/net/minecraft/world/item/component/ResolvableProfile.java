// Stand-in for the game: a player profile that may still need resolving (here known by its UUID only).
package net.minecraft.world.item.component;

import java.util.UUID;

public record ResolvableProfile(UUID id) {
    public static ResolvableProfile createUnresolved(UUID id) { return new ResolvableProfile(id); }
}
