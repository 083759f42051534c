package com.zalbevio.wavelength.common.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalbevio.wavelength.Wavelength;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Persistence for friendships and pending friend requests. Stored as
 * {@code wavelength_friends.json} in the directory given by {@link WlStorage},
 * saved write-through on every change.
 */
public final class ServerFriends {

    private static final String FILE = "wavelength_friends.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Two players: a friendship (either order), or a request from {@code a} to {@code b}. */
    public record Link(UUID a, UUID b) {}

    /** The file's shape; insertion order is the order friends and requests were made. */
    private static final class Data {
        Set<Link> friends = new LinkedHashSet<>();
        Set<Link> requests = new LinkedHashSet<>();
    }

    private static Data data = new Data();

    private ServerFriends() {}

    public static synchronized boolean areFriends(UUID x, UUID y) {
        return data.friends.contains(new Link(x, y)) || data.friends.contains(new Link(y, x));
    }

    /** {@code from} asks {@code to}. False for oneself, friends already, or a request already pending. */
    public static synchronized boolean request(UUID from, UUID to) {
        // Only a request in the same direction counts as pending. A request the other way is
        // stored as a separate link.
        if (from.equals(to) || areFriends(from, to)) return false;
        // Set.add returns false for a duplicate, so nothing is saved then.
        return saved(data.requests.add(new Link(from, to)));
    }

    /** {@code to} accepts the request from {@code from}: they become friends. False when none was pending. */
    public static synchronized boolean accept(UUID from, UUID to) {
        if (!data.requests.remove(new Link(from, to))) return false;
        // Stored in request order. areFriends and friends() accept either order.
        data.friends.add(new Link(from, to));
        return saved(true);
    }

    /** Drops a pending request, declined by {@code to} or cancelled by {@code from}. */
    public static synchronized boolean dropRequest(UUID from, UUID to) { return saved(data.requests.remove(new Link(from, to))); }

    public static synchronized boolean unfriend(UUID x, UUID y) {
        // The non-short-circuit | removes both orders even when the first one matched.
        return saved(data.friends.remove(new Link(x, y)) | data.friends.remove(new Link(y, x)));
    }

    /** The friends of {@code p}, oldest friendship first. */
    public static synchronized List<UUID> friends(UUID p) {
        // A friend is listed once for each link that names both players.
        return data.friends.stream().filter(l -> l.a.equals(p) || l.b.equals(p)).map(l -> l.a.equals(p) ? l.b : l.a).toList();
    }

    /** Who asked {@code p}. */
    public static synchronized List<UUID> incoming(UUID p) {
        return data.requests.stream().filter(l -> l.b.equals(p)).map(Link::a).toList();
    }

    /** Whom {@code p} asked. */
    public static synchronized List<UUID> outgoing(UUID p) {
        return data.requests.stream().filter(l -> l.a.equals(p)).map(Link::b).toList();
    }

    private static boolean saved(boolean changed) {
        // The file is written only when something changed.
        if (changed) save();
        return changed;
    }

    /** A missing or unreadable file starts with no friends and no requests. */
    public static synchronized void load() {
        // Resetting first means a missing file also clears what was loaded before.
        data = new Data();
        Path p = WlStorage.file(FILE);
        if (!Files.exists(p)) return;
        try (Reader r = Files.newBufferedReader(p)) {
            Data d = GSON.fromJson(r, Data.class);
            // A file with a null list is ignored as a whole.
            if (d != null && d.friends != null && d.requests != null) data = d;
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not read {}. No friends loaded.", FILE, e);
        }
        // Rows without both players are dropped.
        data.friends.removeIf(l -> l == null || l.a == null || l.b == null);
        data.requests.removeIf(l -> l == null || l.a == null || l.b == null);
        Wavelength.LOGGER.info("[Wavelength] Loaded {} friendship(s), {} request(s).", data.friends.size(), data.requests.size());
    }

    public static synchronized void save() {
        try (Writer w = Files.newBufferedWriter(WlStorage.file(FILE))) {
            GSON.toJson(data, w);
        } catch (Exception e) {
            Wavelength.LOGGER.warn("[Wavelength] Could not write {}.", FILE, e);
        }
    }
}
