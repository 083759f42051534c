// Stand-in for the game: the server's end of one client's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerGamePacketListenerImpl implements IPayloadContext {
    private final MinecraftServer server;
    public final Connection connection;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
        connection.setHandler(this::handle, () -> server.execute(() -> server.getPlayerList().remove(this)));
    }

    private void handle(String kind, net.minecraft.network.FriendlyByteBuf buf) {
        switch (kind) {
            case "login" -> {
                String name = buf.readUtf();
                connection.readChannels(buf);
                server.execute(() -> server.getPlayerList().placeNewPlayer(this, name));
            }
            case "payload" -> { if (player != null) PayloadRegistrar.read(buf, this); }
            case "move" -> {
                double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
                String dim = buf.readUtf();
                // Position and dimension are taken from the client as sent; the game checks
                // movement and never lets a client pick its dimension.
                server.execute(() -> { if (player != null) server.getPlayerList().move(player, x, y, z, dim, false); });
            }
            case "portal" -> {
                String portal = buf.readUtf();
                server.execute(() -> { if (player != null) server.getPlayerList().enterPortal(player, portal); });
            }
            default -> { }
        }
    }

    /** True when the client registered this payload type. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return connection.hasChannel(type); }

    public void send(CustomPacketPayload payload) { connection.sendPayload(payload, true); }

    /**
     * Only the plain string goes out; the game sends the whole component with its styling.
     */
    public void sendText(String kind, Component text) { connection.send(kind, buf -> buf.writeUtf(text.getString())); }

    public void disconnect(String reason) {
        connection.send("disconnect", buf -> buf.writeUtf(reason));
        connection.close();
    }

    @Override public Player player() { return player; }

    @Override public void enqueueWork(Runnable task) { server.execute(task); }
}
