package com.zalbevio.wavelength.common.data;

import com.zalbevio.wavelength.client.ClientAuditLog;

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
        // Judged against the current clock, so an event stops counting as scheduled once its start
        // passes, even without a new sync.
        return scheduledStartMs > System.currentTimeMillis();
    }

    public boolean isOwner(UUID uuid) {
        // Compares string forms. UUID.toString is lower-case, so an upper-case ownerUuid never
        // matches.
        return uuid != null && uuid.toString().equals(ownerUuid);
    }

    public String timeAgo() { return ClientAuditLog.ago(startMs); }
}
