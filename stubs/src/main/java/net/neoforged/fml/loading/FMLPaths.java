// Stand-in for the loader: the game dir of this process and its config dir.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private static volatile Path gameDir = Path.of(".").toAbsolutePath().normalize();

    public Path get() { return this == GAMEDIR ? gameDir : gameDir.resolve("config"); }

    static void setGameDir(Path dir) { gameDir = dir.toAbsolutePath().normalize(); }
}
