// Stand-in for the game: the permissions the mod asks about.
package net.minecraft.server.permissions;

public final class Permissions {
    /** Operator commands (level 2). */
    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);

    private Permissions() {}
}
