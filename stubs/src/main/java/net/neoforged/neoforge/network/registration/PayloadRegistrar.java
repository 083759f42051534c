// Stand-in for the loader: registers payload types with their codecs and handlers, and codes them to bytes.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayloadRegistrar {
    private static final Logger LOG = LoggerFactory.getLogger("Payloads");

    private record Entry<T extends CustomPacketPayload>(
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient) {}

    /** Every registered payload type of this process, by id. */
    private static final Map<Identifier, Entry<?>> ENTRIES = new ConcurrentHashMap<>();

    /**
     * This stub ignores the version, unlike the loader, which compares each channel's version with
     * the other side's when connecting.
     */
    public PayloadRegistrar(String version) {}

    /** The stand-in lets a peer without a channel connect anyway (sending on that channel fails). */
    public PayloadRegistrar optional() { return this; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        ENTRIES.put(type.id(), new Entry<>(codec, handler, true));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        ENTRIES.put(type.id(), new Entry<>(codec, handler, false));
        return this;
    }

    /** The ids this side registered: the channel list sent to the other side at login. */
    public static Set<Identifier> channels() { return Set.copyOf(ENTRIES.keySet()); }

    /** Writes the payload's id and its bytes, coded by its codec, into a frame. */
    @SuppressWarnings("unchecked")
    public static void write(FriendlyByteBuf frame, CustomPacketPayload payload, boolean toClient) {
        Entry<CustomPacketPayload> e = (Entry<CustomPacketPayload>) ENTRIES.get(payload.type().id());
        if (e == null || e.toClient != toClient) throw new IllegalArgumentException("Unregistered payload " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        e.codec.encode(buf, payload);
        byte[] bytes = buf.toByteArray();
        frame.writeUtf(payload.type().id().toString()).writeVarInt(bytes.length).writeBytes(bytes);
    }

    /** Reads a payload frame, decodes the payload through its codec and hands it to its handler. */
    @SuppressWarnings("unchecked")
    public static void read(FriendlyByteBuf frame, IPayloadContext ctx) {
        Identifier id = Identifier.parse(frame.readUtf());
        byte[] bytes = frame.readBytes(frame.readVarInt());
        Entry<CustomPacketPayload> e = (Entry<CustomPacketPayload>) ENTRIES.get(id);
        if (e == null) return;
        CustomPacketPayload payload = e.codec.decode(new RegistryFriendlyByteBuf(bytes));
        LOG.debug("Received {} ({} bytes): {}", id, bytes.length, payload);
        e.handler.handle(payload, ctx);
    }
}
