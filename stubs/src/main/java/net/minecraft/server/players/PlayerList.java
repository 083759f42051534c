// Stand-in for the game: the players on a server and its operators (kept in <world>/ops.txt).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerList {
    private static final Logger LOG = LoggerFactory.getLogger("PlayerList");
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<String> ops = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Path opsFile;

    public PlayerList(MinecraftServer server, Path opsFile) {
        this.server = server;
        this.opsFile = opsFile;
        try {
            if (Files.exists(opsFile)) ops.addAll(Files.readAllLines(opsFile));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public boolean isOp(String name) { return ops.contains(name) || server.isSingleplayerOwner(name); }

    public void op(String name) {
        ops.add(name);
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) sendOpLevel(p);
        try {
            Files.write(opsFile, ops);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sets the player's command permission level (4 for an op) and tells its client. */
    private void sendOpLevel(ServerPlayer p) {
        // Always 4 here; the game takes the level from the op entry, set by op-permission-level.
        p.permissionLevel = isOp(p.getGameProfile().name()) ? 4 : 0;
        p.connection.connection.send("op_level", buf -> buf.writeVarInt(p.permissionLevel));
    }

    /** A client logged in: it gets the server's channels and the player list, the others hear of it. */
    public void placeNewPlayer(ServerGamePacketListenerImpl conn, String name) {
        GameProfile profile = GameProfile.offline(name);
        // Here the newcomer is refused; the game instead kicks the player already online with that
        // profile and lets the new one in.
        if (players.stream().anyMatch(p -> p.getUUID().equals(profile.id()))) {
            conn.disconnect("A player named " + name + " is already online");
            return;
        }
        // Each login starts fresh in the overworld at the origin; the game restores the saved
        // position and dimension.
        ServerPlayer player = new ServerPlayer(server.overworld(), profile);
        player.connection = conn;
        conn.player = player;
        conn.connection.send("login", buf -> Connection.writeIds(buf, PayloadRegistrar.channels()));
        sendOpLevel(player);
        players.add(player);
        for (ServerPlayer p : players) {
            tellAdded(player, p);
            if (p != player) tellAdded(p, player);
        }
        LOG.info("{} joined the game", name);
        broadcastSystemMessage(Component.literal(name + " joined the game"));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A tab list entry, then where the player is. */
    private static void tellAdded(ServerPlayer to, ServerPlayer about) {
        to.connection.connection.send("player_add", buf -> buf.writeUUID(about.getUUID()).writeUtf(about.getGameProfile().name()));
        tellPos(to, about);
    }

    private static void tellPos(ServerPlayer to, ServerPlayer about) {
        to.connection.connection.send("player_pos", buf -> buf.writeUUID(about.getUUID()).writeDouble(about.getX())
                .writeDouble(about.getY()).writeDouble(about.getZ()).writeUtf(about.level().dimension().identifier().toString()));
    }

    /** Moves a player (into that dimension's level) and tells the others where it is; {@code toSelf}: its own client too. */
    public void move(ServerPlayer player, double x, double y, double z, String dimension, boolean toSelf) {
        player.teleportTo(server.getLevel(new ResourceKey<>(Identifier.parse(dimension))), x, y, z);
        for (ServerPlayer p : players) if (p != player || toSelf) tellPos(p, player);
    }

    /**
     * The player stands in a portal block ("nether" or "end"): its entityInside runs (mixins first), and a
     * portal that lets the player in takes it to that dimension, or back to the overworld from there.
     */
    public void enterPortal(ServerPlayer player, String kind) {
        Block portal = kind.equals("end") ? new EndPortalBlock() : new NetherPortalBlock();
        player.portal = null;
        portal.entityInside(new BlockState(portal), player.level(), new BlockPos((int) Math.floor(player.getX()),
                (int) Math.floor(player.getY()), (int) Math.floor(player.getZ())), player, new InsideBlockEffectApplier() { }, true);
        if (player.portal != portal) return;
        String to = "minecraft:" + (portal instanceof EndPortalBlock ? "the_end" : "the_nether");
        if (player.level().dimension().identifier().toString().equals(to)) to = "minecraft:overworld";
        // Coordinates carry over unchanged; the game scales them by 8 between overworld and nether
        // and puts end arrivals on the obsidian platform.
        move(player, player.getX(), player.getY(), player.getZ(), to, true);
    }

    /** A client's connection closed (or it was disconnected). */
    public void remove(ServerGamePacketListenerImpl conn) {
        ServerPlayer player = conn.player;
        if (player == null || !players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        for (ServerPlayer p : players) p.connection.connection.send("player_remove", buf -> buf.writeUUID(player.getUUID()));
        String name = player.getGameProfile().name();
        LOG.info("{} left the game", name);
        broadcastSystemMessage(Component.literal(name + " left the game"));
    }

    public void removeAll() {
        for (ServerPlayer p : players) {
            p.connection.disconnect("Server closed");
            remove(p.connection);
        }
    }

    public void broadcastSystemMessage(Component text) {
        for (ServerPlayer p : players) p.sendSystemMessage(text);
    }
}
