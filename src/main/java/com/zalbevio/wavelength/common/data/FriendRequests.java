package com.zalbevio.wavelength.common.data;

import com.zalbevio.wavelength.common.network.SyncPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Client side: pending friend requests, incoming (others asked us) and
 * outgoing (we asked them), as synced by the server and changed optimistically
 * by the Friends tab, the profile modal and the friend-request toast.
 */
public final class FriendRequests {

    /** The uuid is kept in string form, as it arrives in the sync. */
    public record PendingRequest(String uuid, String username) { }

    private static final List<PendingRequest> incoming = new ArrayList<>();
    private static final List<PendingRequest> outgoing = new ArrayList<>();

    private FriendRequests() {}

    /** Replaces both lists with the server's. */
    public static synchronized void apply(List<SyncPacket.Named> in, List<SyncPacket.Named> out) {
        // Clearing first means both lists hold only what the server sent, and a null list reads as
        // empty.
        clear();
        if (in != null) for (SyncPacket.Named n : in) add(incoming, n.uuid(), n.name());
        if (out != null) for (SyncPacket.Named n : out) add(outgoing, n.uuid(), n.name());
    }

    /**
     * Copies, so a caller can iterate while the tab, modal or toast adds or removes requests.
     */
    public static synchronized List<PendingRequest> getIncoming() { return new ArrayList<>(incoming); }
    public static synchronized List<PendingRequest> getOutgoing() { return new ArrayList<>(outgoing); }
    public static synchronized int incomingCount() { return incoming.size(); }

    /**
     * A null uuid reads as not sent.
     */
    public static synchronized boolean hasSentTo(UUID uuid) { return uuid != null && has(outgoing, uuid); }

    public static synchronized void addIncoming(UUID uuid, String username) { add(incoming, uuid, username); }
    public static synchronized void addOutgoing(UUID uuid, String username) { add(outgoing, uuid, username); }
    public static synchronized void removeIncoming(UUID uuid) { remove(incoming, uuid); }
    public static synchronized void removeOutgoing(UUID uuid) { remove(outgoing, uuid); }

    public static synchronized void clear() { incoming.clear(); outgoing.clear(); }

    /**
     * The uuid must not be null. Entries are compared in string form.
     */
    private static boolean has(List<PendingRequest> l, UUID uuid) {
        String s = uuid.toString();
        for (PendingRequest r : l) if (r.uuid().equals(s)) return true;
        return false;
    }

    // A second request from or to the same player is not listed twice.
    private static void add(List<PendingRequest> l, UUID uuid, String username) {
        // A null uuid is ignored.
        if (uuid != null && !has(l, uuid)) l.add(new PendingRequest(uuid.toString(), username));
    }

    private static void remove(List<PendingRequest> l, UUID uuid) {
        // Removes every entry with that uuid. Removing one that is not listed changes nothing.
        if (uuid != null) l.removeIf(r -> r.uuid().equals(uuid.toString()));
    }
}
