// Stand-in for the game: a server (dedicated, or integrated in a client) with one world folder.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer extends BlockableEventLoop {
    private static final Logger LOG = LoggerFactory.getLogger("MinecraftServer");
    private final Path worldDir;
    /** The level of each dimension, made when first entered. */
    private final Map<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();
    private final PlayerList playerList;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(this.worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The game keeps operators in the server folder's ops.json, not in the world folder.
        playerList = new PlayerList(this, this.worldDir.resolve("ops.txt"));
    }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }

    public PlayerList getPlayerList() { return playerList; }

    public ServerLevel overworld() { return getLevel(Level.OVERWORLD); }

    /**
     * Any key gets a new level on first use, where the game gives null for a dimension it lacks.
     */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, k -> {
            ServerLevel l = new ServerLevel(this);
            l.setDimension(k);
            return l;
        });
    }

    /**
     * Always false, unlike an integrated game, where the host counts as owner.
     */
    public boolean isSingleplayerOwner(String name) { return false; }

    /** A client connected: it logs in with its first frame. */
    public void connect(Connection connection) { new ServerGamePacketListenerImpl(this, connection); }

    /** Runs the server on the calling thread until {@link #halt}: start, 20 ticks a second, stop. */
    public void run() {
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        LOG.info("Done! World: {}", worldDir);
        runLoop();
        LOG.info("Stopping server");
        playerList.removeAll();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    @Override protected void tick() { NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this)); }

    public void halt() { running = false; }
}
