package com.zalbevio.wavelength.common.data;

import com.zalbevio.wavelength.common.network.SyncPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Client side: the local player's friends, as last synced by the server and
 * changed optimistically by the Friends tab and the friend-request toast.
 */
public final class FriendList {

    /** The uuid is kept in string form, as it arrives in the sync. */
    public record Friend(String uuid, String username) { }

    private static final List<Friend> friends = new ArrayList<>();

    private FriendList() {}

    /** Replaces the whole list with the server's. */
    public static synchronized void apply(List<SyncPacket.Named> list) {
        friends.clear();
        // Goes through add, so duplicate uuids in the sync keep only their first entry.
        if (list != null) for (SyncPacket.Named n : list) add(n.uuid(), n.name());
    }

    public static synchronized boolean isFriend(UUID uuid) {
        // Compares uuid string forms, as they are stored.
        return uuid != null && indexOf(uuid.toString()) >= 0;
    }

    /** A copy, in the order friends were added. */
    public static synchronized List<Friend> getAll() { return new ArrayList<>(friends); }

    public static synchronized void add(UUID uuid, String username) {
        // A uuid already listed is ignored, and its first username is kept.
        if (uuid != null && indexOf(uuid.toString()) < 0) friends.add(new Friend(uuid.toString(), username));
    }

    public static synchronized void remove(UUID uuid) {
        if (uuid != null) friends.removeIf(f -> f.uuid().equals(uuid.toString()));
    }

    public static synchronized void clear() { friends.clear(); }

    /**
     * Callers must hold the class lock; every caller here is synchronized.
     */
    private static int indexOf(String uuid) {
        for (int i = 0; i < friends.size(); i++) if (friends.get(i).uuid().equals(uuid)) return i;
        return -1;
    }
}
