// Stand-in for the game: the client's end of its server connection, with the server's player list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ClientPacketListener implements IPayloadContext {
    private final Minecraft mc;
    private final Connection connection;
    private final String address;
    /** The tab list (main thread only). */
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    /** The other players where the server last placed them (main thread). */
    private final Map<UUID, RemotePlayer> others = new HashMap<>();

    public ClientPacketListener(Minecraft mc, Connection connection, String address) {
        this.mc = mc;
        this.connection = connection;
        this.address = address;
        connection.setHandler(this::handle, () -> mc.execute(mc::disconnected));
    }

    private void handle(String kind, FriendlyByteBuf buf) {
        switch (kind) {
            case "login" -> {
                connection.readChannels(buf);
                mc.execute(() -> mc.joined(this, address));
            }
            case "payload" -> PayloadRegistrar.read(buf, this);
            case "player_add" -> {
                GameProfile p = new GameProfile(buf.readUUID(), buf.readUtf());
                mc.execute(() -> players.put(p.id(), new PlayerInfo(p)));
            }
            case "player_remove" -> {
                UUID id = buf.readUUID();
                mc.execute(() -> {
                    players.remove(id);
                    others.remove(id);
                    placeOthers();
                });
            }
            case "player_pos" -> {
                UUID id = buf.readUUID();
                double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
                String dim = buf.readUtf();
                mc.execute(() -> place(id, x, y, z, dim));
            }
            case "op_level" -> {
                int level = buf.readVarInt();
                mc.execute(() -> { if (mc.player != null) mc.player.permissionLevel = level; });
            }
            case "chat" -> {
                String text = buf.readUtf();
                // Chat goes to standard output, not to the chat box the game draws.
                mc.execute(() -> System.out.println("[Chat] " + text));
            }
            case "overlay" -> {
                String text = buf.readUtf();
                mc.execute(() -> mc.showOverlay(text));
            }
            case "disconnect" -> {
                String reason = buf.readUtf();
                mc.execute(() -> System.out.println("Disconnected: " + reason));
            }
            default -> { }
        }
    }

    /** The server placed a player (main thread): ours moves, maybe to another dimension; another is remembered where it is. */
    private void place(UUID id, double x, double y, double z, String dim) {
        if (mc.player == null) return;
        if (id.equals(mc.player.getUUID())) {
            mc.player.setPos(x, y, z);
            mc.level.setDimension(new ResourceKey<>(Identifier.parse(dim)));
        } else if (players.containsKey(id)) {
            RemotePlayer p = others.computeIfAbsent(id, k -> new RemotePlayer(mc.level, players.get(k).getProfile()));
            p.setPos(x, y, z);
            p.dimension = dim;
        }
        placeOthers();
    }

    /** The client level holds exactly the other players in our dimension (main thread). */
    public void placeOthers() {
        if (mc.level == null) return;
        String here = mc.level.dimension().identifier().toString();
        mc.level.players().removeIf(p -> p instanceof RemotePlayer);
        for (RemotePlayer p : others.values()) if (here.equals(p.dimension)) mc.level.players().add(p);
    }

    /** Tells the server where our player is now (after it moved or changed dimension). */
    public void sendMove() {
        LocalPlayer p = mc.player;
        connection.send("move", b -> b.writeDouble(p.getX()).writeDouble(p.getY()).writeDouble(p.getZ())
                .writeUtf(mc.level.dimension().identifier().toString()));
    }

    /** Our player steps into a portal block ("nether" or "end"); the server decides what happens. */
    public void sendPortal(String kind) { connection.send("portal", b -> b.writeUtf(kind)); }

    /** True when the server registered this payload type. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return connection.hasChannel(type); }

    public Collection<PlayerInfo> getOnlinePlayers() { return players.values(); }

    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }

    public void send(CustomPacketPayload payload) { connection.sendPayload(payload, false); }

    public void close() { connection.close(); }

    @Override public Player player() { return mc.player; }

    @Override public void enqueueWork(Runnable task) { mc.execute(task); }
}
