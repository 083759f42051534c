// Stand-in for the game: a growable byte buffer that payloads are written to and read from.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;

/**
 * Holds its bytes in a plain array that at least doubles as it fills, unlike the game's class,
 * which wraps a Netty ByteBuf.
 */
public class FriendlyByteBuf {
    private byte[] data;
    private int writerIndex;
    private int readerIndex;

    /** An empty buffer to write into. */
    public FriendlyByteBuf() {
        this.data = new byte[64];
    }

    /** A buffer that reads the given bytes. */
    public FriendlyByteBuf(byte[] bytes) {
        // Copies the bytes, so later changes to the caller's array do not reach this buffer.
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    public byte[] toByteArray() { return Arrays.copyOfRange(data, readerIndex, writerIndex); }

    public int readableBytes() { return writerIndex - readerIndex; }

    private void ensure(int n) {
        if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n));
    }

    private void need(int n) {
        if (readableBytes() < n) throw new IndexOutOfBoundsException("need " + n + " bytes, have " + readableBytes());
    }

    public FriendlyByteBuf writeByte(int b) {
        ensure(1);
        data[writerIndex++] = (byte) b;
        return this;
    }

    public byte readByte() {
        need(1);
        return data[readerIndex++];
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public byte[] readBytes(int n) {
        need(n);
        byte[] out = Arrays.copyOfRange(data, readerIndex, readerIndex + n);
        readerIndex += n;
        return out;
    }

    public FriendlyByteBuf writeBoolean(boolean b) { return writeByte(b ? 1 : 0); }

    public boolean readBoolean() { return readByte() != 0; }

    public FriendlyByteBuf writeInt(int v) {
        for (int s = 24; s >= 0; s -= 8) writeByte(v >>> s);
        return this;
    }

    public int readInt() {
        int v = 0;
        for (int i = 0; i < 4; i++) v = (v << 8) | (readByte() & 0xFF);
        return v;
    }

    public FriendlyByteBuf writeLong(long v) {
        writeInt((int) (v >>> 32));
        return writeInt((int) v);
    }

    public long readLong() { return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL); }

    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }

    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        return writeByte(v);
    }

    public int readVarInt() {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeVarLong(long v) {
        while ((v & ~0x7FL) != 0) {
            writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        return writeByte((int) v);
    }

    public long readVarLong() {
        long v = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            byte b = readByte();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalStateException("VarLong too big");
    }

    /** The longest string (in chars) written or read. */
    private static final int MAX_STRING = 32767;

    public FriendlyByteBuf writeUtf(String s) {
        if (s.length() > MAX_STRING) throw new IllegalArgumentException("String too long: " + s.length() + " > " + MAX_STRING);
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        return writeBytes(bytes);
    }

    public String readUtf() {
        int n = readVarInt();
        // The limits follow the game's, 32767 chars at up to three bytes each, but a failure
        // throws IllegalStateException where the game throws Netty's DecoderException.
        if (n < 0 || n > MAX_STRING * 3) throw new IllegalStateException("String length out of range: " + n);
        String s = new String(readBytes(n), StandardCharsets.UTF_8);
        if (s.length() > MAX_STRING) throw new IllegalStateException("String too long: " + s.length() + " > " + MAX_STRING);
        return s;
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public <T> void writeCollection(Collection<T> c, StreamEncoder<? super FriendlyByteBuf, T> encoder) {
        writeVarInt(c.size());
        for (T t : c) encoder.encode(this, t);
    }

    public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        int n = readVarInt();
        if (n < 0 || n > readableBytes()) throw new IllegalStateException("List size out of range: " + n);
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(decoder.decode(this));
        return out;
    }
}
