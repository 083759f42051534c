// Stand-in for the game: the buffer type that play payloads are coded with.
package net.minecraft.network;

/**
 * Carries no registry access here, unlike the game's, whose codecs look up registry entries
 * through it.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() { super(); }

    public RegistryFriendlyByteBuf(byte[] bytes) { super(bytes); }
}
