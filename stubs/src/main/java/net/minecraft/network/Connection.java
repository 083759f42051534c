// Stand-in for the game: one end of a client-server link. Frames (a kind, then its data) cross as bytes,
// over a loopback socket or, to an integrated server, in process.
package net.minecraft.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/*
 * Frame kinds: "login" (c->s: name + channels; s->c: channels), "payload" (id + bytes), "player_add" (uuid, name),
 * "player_remove" (uuid), "player_pos" (uuid, x, y, z, dimension), "op_level" (level), "chat" / "overlay" (text),
 * "disconnect" (reason);
 * c->s "move" (x, y, z, dimension) and "portal" ("nether" / "end").
 */
public class Connection {
    private final Socket socket;
    private final DataOutputStream out;
    private Connection peer;
    private BiConsumer<String, FriendlyByteBuf> handler;
    private Runnable onClose;
    private volatile boolean open = true;
    /** The payload types the other side registered, from its login frame. */
    private volatile Set<Identifier> channels = Set.of();

    private Connection(Socket socket, DataOutputStream out) {
        this.socket = socket;
        this.out = out;
    }

    public static Connection socket(Socket socket) throws IOException {
        return new Connection(socket, new DataOutputStream(socket.getOutputStream()));
    }

    /** Two connected in-process ends: {client, server}. */
    public static Connection[] memoryPair() {
        Connection a = new Connection(null, null), b = new Connection(null, null);
        a.peer = b;
        b.peer = a;
        return new Connection[] {a, b};
    }

    /** Sets where received frames go (called on the receiving network thread) and starts receiving. */
    public void setHandler(BiConsumer<String, FriendlyByteBuf> handler, Runnable onClose) {
        this.handler = handler;
        this.onClose = onClose;
        if (socket == null) return;
        Thread t = new Thread(() -> {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (open) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    receive(frame);
                }
            } catch (IOException ignored) {
                // closed
            }
            close();
        }, "Netty IO " + socket.getPort());
        t.setDaemon(true);
        t.start();
    }

    private void receive(byte[] frame) {
        FriendlyByteBuf buf = new FriendlyByteBuf(frame);
        handler.accept(buf.readUtf(), buf);
    }

    public void send(String kind, Consumer<FriendlyByteBuf> body) {
        if (!open) return;
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeUtf(kind);
        body.accept(buf);
        byte[] frame = buf.toByteArray();
        // In process, the peer handles the frame at once on the sending thread. The game hands
        // received packets to the peer's own network thread instead.
        if (peer != null) {
            peer.receive(frame);
            return;
        }
        try {
            synchronized (out) {
                out.writeInt(frame.length);
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            close();
        }
    }

    /** The client's first frame: its name and the payload types it registered. */
    public void login(String name, Set<Identifier> ids) { send("login", buf -> writeIds(buf.writeUtf(name), ids)); }

    /** Reads the other side's channels from its login frame. */
    public void readChannels(FriendlyByteBuf buf) { channels = readIds(buf); }

    /** True when the other side registered this payload type. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }

    /** Sends a payload through its codec; only to a side that registered it. */
    public void sendPayload(CustomPacketPayload payload, boolean toClient) {
        if (!hasChannel(payload.type()))
            throw new IllegalStateException((toClient ? "Client" : "Server") + " has no channel " + payload.type().id());
        send("payload", buf -> PayloadRegistrar.write(buf, payload, toClient));
    }

    public void close() {
        if (!open) return;
        open = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        if (peer != null) peer.close();
        if (onClose != null) onClose.run();
    }

    public static void writeIds(FriendlyByteBuf buf, Set<Identifier> ids) {
        buf.writeVarInt(ids.size());
        ids.forEach(id -> buf.writeUtf(id.toString()));
    }

    public static Set<Identifier> readIds(FriendlyByteBuf buf) {
        return java.util.stream.IntStream.range(0, buf.readVarInt()).mapToObj(i -> Identifier.parse(buf.readUtf())).collect(Collectors.toSet());
    }
}
