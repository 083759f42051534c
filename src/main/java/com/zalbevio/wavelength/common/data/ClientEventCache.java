package com.zalbevio.wavelength.common.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Client side: the server's current events (live and scheduled), keyed by id.
 * The server drops an event when it is over. A new event this session, a
 * scheduled one going live, and an event's end go on the
 * {@link AchievementTimeline}.
 */
public final class ClientEventCache {

    private static final Map<String, EventData> events = new LinkedHashMap<>();
    /** Ids last synced while still waiting for their start. */
    private static final Set<String> waiting = new HashSet<>();
    /** Events posted before this (the first sync after joining) are not news. */
    private static long sessionStart = System.currentTimeMillis();

    private ClientEventCache() {}

    /** Stores a synced event, replacing the cached copy. */
    public static void put(EventData e) {
        if (e == null || e.id == null) return;
        EventData old;
        boolean wasWaiting;
        // Read once, so the waiting-set update and the news checks below use the same clock
        // reading.
        boolean scheduled = e.isScheduled();
        synchronized (ClientEventCache.class) {
            old = events.put(e.id, e);
            // For a scheduled event, add returns false when the id was already waiting. For a live
            // one, remove returns true when it was waiting. Both give "was waiting last sync".
            wasWaiting = scheduled ? !waiting.add(e.id) : waiting.remove(e.id);
        }
        UUID owner = ClientProjectCache.uuidOf(e.ownerUuid);
        String q = "\"" + e.name + "\"";
        // First sighting is news only if the event was posted or went live after this session's
        // start. Events already running at join stay quiet.
        if (old == null && e.startMs >= sessionStart) {
            if (scheduled) AchievementTimeline.recordProject("EVENT_CREATED", owner, e.ownerName, e.ownerName + " scheduled " + q + ".");
            else AchievementTimeline.recordProject("EVENT_STARTED", owner, e.ownerName, q + " by " + e.ownerName + " is live!");
        } else if (old != null && wasWaiting && !scheduled) {
            AchievementTimeline.recordProject("EVENT_STARTED", owner, e.ownerName, q + " by " + e.ownerName + " is live!");
        }
    }

    /** Drops an event (over on the server, or ended / deleted by the player). */
    public static void remove(String eventId) {
        EventData e;
        synchronized (ClientEventCache.class) {
            e = events.remove(eventId);
            waiting.remove(eventId);
        }
        if (e == null) return;
        // Runs only when the event was cached, so removing an unknown or already-removed id posts
        // nothing.
        AchievementTimeline.recordProject("EVENT_ENDED", ClientProjectCache.uuidOf(e.ownerUuid), e.ownerName, "\"" + e.name + "\" has ended.");
    }

    /** Forgets every event; the next session starts counting news afresh. */
    public static synchronized void clear() {
        events.clear();
        waiting.clear();
        // Resetting the start makes events posted before the next join count as old.
        sessionStart = System.currentTimeMillis();
    }

    /** Every cached event, live and scheduled. */
    public static synchronized List<EventData> getActive() { return new ArrayList<>(events.values()); }

    public static synchronized int countByOwner(UUID owner) {
        int n = 0;
        for (EventData e : events.values()) if (e.isOwner(owner)) n++;
        return n;
    }
}
