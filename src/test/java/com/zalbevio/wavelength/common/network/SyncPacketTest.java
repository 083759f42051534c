/*
 * Encodes payloads with their StreamCodec into a RegistryFriendlyByteBuf, decodes them from a
 * fresh buffer over the same bytes, and checks the result. Known players are compared by record
 * equality; the project upsert is compared byte for byte after re-encoding, with spot checks on
 * subproject names, colour and visibility.
 */
package com.zalbevio.wavelength.common.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalbevio.wavelength.common.data.ProjectData;
import com.zalbevio.wavelength.common.network.SyncPacket.KnownPlayer;
import com.zalbevio.wavelength.common.network.SyncPacket.Stats;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

class SyncPacketTest {

    /**
     * The encoded bytes, used both by roundTrip and by the byte comparison.
     */
    private static <T> byte[] bytes(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        return buf.toByteArray();
    }

    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        // Decoding from a new buffer over the bytes means nothing but those bytes carries over.
        return codec.decode(new RegistryFriendlyByteBuf(bytes(codec, payload)));
    }

    @Test
    void knownPlayersCrossTheWire() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        // Covers an empty town and tag list, a custom rank string, a multi-line description and
        // both flag values.
        var sent = new SyncPacket.KnownPlayersS2CPayload(List.of(
                new KnownPlayer("Alice", 1700000000000L,
                        new SyncPacket.PlayerDataSyncPayload(a, "Riverside", "MAYOR", "FRIENDS", true, List.of("Mining", "PVP"), "hi\nthere"),
                        new Stats(1, 2, 3, 4, 5, 6000, 7)),
                new KnownPlayer("Bob", 5L,
                        new SyncPacket.PlayerDataSyncPayload(b, "", "CUSTOM:Archmage", "GHOST", false, List.of(), "desc"),
                        new Stats(70, 60, 50, 40, 30, 20, 10))));
        assertEquals(sent, roundTrip(SyncPacket.KnownPlayersS2CPayload.CODEC, sent));
    }

    @Test
    void projectUpsertCrossesTheWire() {
        // Colours 0xFF112233 and 0 cover a negative int, with its high bit set, and zero.
        var walls = new ProjectData.Subproject("s1", "Walls", "stone", 40, false, 0xFF112233);
        var roof = new ProjectData.Subproject("s2", "Roof", "", 100, true, 0);
        var sent = new SyncPacket.ProjectUpsertC2SPayload(false, "p1", "Castle", "big", 55, new ArrayList<>(List.of("stone", "oak")),
                true, -120L, 64L, 300L, "TEAM", new ArrayList<>(List.of(walls, roof)), true, "FRIENDS");
        var got = roundTrip(SyncPacket.ProjectUpsertC2SPayload.CODEC, sent);
        // Re-encoding what was decoded gives the same bytes only if every field came back in its own slot.
        assertArrayEquals(bytes(SyncPacket.ProjectUpsertC2SPayload.CODEC, sent), bytes(SyncPacket.ProjectUpsertC2SPayload.CODEC, got));
        // Subproject order must survive, so names are checked as a list.
        assertEquals(List.of("Walls", "Roof"), got.subprojects().stream().map(s -> s.name).toList());
        assertEquals(0xFF112233, got.subprojects().get(0).color);
        assertEquals("FRIENDS", got.visibility());
    }
}
