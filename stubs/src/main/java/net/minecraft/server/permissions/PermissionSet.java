// Stand-in for the game: the permissions a player holds.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission p);
}
