// Stand-in for the game: the client's end of its server connection, with the server's player list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ClientPacketListener implements IPayloadContext {
    private final Minecraft mc;
    private final Connection connection;
    private final String address;
    private volatile Set<Identifier> channels = Set.of();
    /** The tab list (main thread only). */
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public ClientPacketListener(Minecraft mc, Connection connection, String address) {
        this.mc = mc;
        this.connection = connection;
        this.address = address;
        connection.setHandler(this::handle, () -> mc.execute(mc::disconnected));
    }

    private void handle(String kind, FriendlyByteBuf buf) {
        switch (kind) {
            case "login" -> {
                channels = Connection.readIds(buf);
                mc.execute(() -> mc.joined(this, address));
            }
            case "payload" -> PayloadRegistrar.read(buf, this);
            case "player_add" -> {
                GameProfile p = new GameProfile(buf.readUUID(), buf.readUtf());
                mc.execute(() -> players.put(p.id(), new PlayerInfo(p)));
            }
            case "player_remove" -> {
                UUID id = buf.readUUID();
                mc.execute(() -> players.remove(id));
            }
            case "chat" -> {
                String text = buf.readUtf();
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

    /** True when the server registered this payload type. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }

    public Collection<PlayerInfo> getOnlinePlayers() { return players.values(); }

    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }

    public void send(CustomPacketPayload payload) {
        if (!hasChannel(payload.type())) throw new IllegalStateException("Server has no channel " + payload.type().id());
        connection.send("payload", buf -> PayloadRegistrar.write(buf, payload, false));
    }

    public void close() { connection.close(); }

    @Override public Player player() { return mc.player; }

    @Override public void enqueueWork(Runnable task) { mc.execute(task); }
}
