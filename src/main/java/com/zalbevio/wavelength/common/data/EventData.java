package com.zalbevio.wavelength.common.data;

import java.util.UUID;

/**
 * A server event as synced to clients. Times are Unix ms. {@code endMs} is -1 for a one-time
 * event and 0 for no set end; {@code scheduledStartMs} is 0 when the event started at once.
 */
public class EventData {
    public String id = "";
    public String name = "";
    public String description = "";
    public String ownerUuid = "";
    public String ownerName = "";
    public boolean hasLocation;
    public long locX, locY, locZ;
    /** When the event went live (or was posted, while it is still scheduled). */
    public long startMs;
    public long endMs;
    public long scheduledStartMs;

    /** Still waiting for its scheduled start. */
    public boolean isScheduled() {
        return scheduledStartMs > System.currentTimeMillis();
    }

    public boolean isOwner(UUID uuid) {
        return uuid != null && uuid.toString().equals(ownerUuid);
    }

    public String timeAgo() { return ago(startMs); }

    /** "42s ago", "5m ago", "3h ago", "2d ago"; a time ahead of the clock reads "0s ago". */
    static String ago(long at) {
        long s = Math.max(0, (System.currentTimeMillis() - at) / 1000L);
        if (s < 60) return s + "s ago";
        if (s < 3600) return s / 60 + "m ago";
        if (s < 86400) return s / 3600 + "h ago";
        return s / 86400 + "d ago";
    }
}
