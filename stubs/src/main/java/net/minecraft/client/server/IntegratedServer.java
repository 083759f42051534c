// Stand-in for the game: the server a singleplayer client runs in process; its host is op.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private final String host;

    public IntegratedServer(Path worldDir, String host) {
        super(worldDir);
        this.host = host;
    }

    @Override public boolean isSingleplayerOwner(String name) { return host.equals(name); }

    /** Opened to LAN: never in the stand-in. */
    public boolean isPublished() { return false; }
}
