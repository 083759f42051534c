package com.zalbevio.wavelength.common.data;

import com.zalbevio.wavelength.client.ClientAuditLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A shared build project as the server keeps it and syncs it to clients. Fields are read and
 * changed in place; player ids are UUID strings. {@code collaboration} is {@code "SOLO"},
 * {@code "TEAM"} or {@code "HELP_WANTED"}; {@code visibility} is {@code "PUBLIC"},
 * {@code "FRIENDS"} or {@code "PRIVATE"}.
 */
public class ProjectData {

    public String id = "";
    public String name = "";
    public String description = "";
    public String ownerUuid = "";
    public String ownerName = "";
    /** 0..100; with {@link #autoProgress} the mean of the subprojects. */
    public int progress;
    public boolean autoProgress;
    public String collaboration = "SOLO";
    public String visibility = "PUBLIC";
    public List<String> materials = new ArrayList<>();
    public boolean hasLocation;
    public long locX, locY, locZ;
    /** Unix ms when the project was created. */
    public long createdMs;
    /** Members, the owner included. */
    public List<Collaborator> collaborators = new ArrayList<>();
    public List<PendingJoin> pendingJoins = new ArrayList<>();
    public List<Subproject> subprojects = new ArrayList<>();

    /** A project member. */
    public static class Collaborator {
        public String uuid;
        public String name;

        public Collaborator(String uuid, String name) { this.uuid = uuid; this.name = name; }
    }

    /** A request to join, waiting for the owner. */
    public static class PendingJoin {
        public String uuid;
        public String name;

        public PendingJoin(String uuid, String name) { this.uuid = uuid; this.name = name; }
    }

    /** One step of a project; {@code color} 0 means the theme accent. */
    public static class Subproject {
        public String id;
        public String name;
        public String description;
        public int progress;
        public boolean completed;
        public int color;

        public Subproject(String id, String name, String description, int progress, boolean completed, int color) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.progress = progress;
            this.completed = completed;
            this.color = color;
        }
    }

    public boolean isOwner(UUID uuid) {
        // A plain string comparison, so ownerUuid must be in UUID.toString() form.
        return uuid != null && uuid.toString().equals(ownerUuid);
    }

    /** A member other than the owner. */
    public boolean isCollaborator(UUID uuid) {
        // The owner is also in collaborators, so the owner is excluded first.
        if (uuid == null || isOwner(uuid)) return false;
        String s = uuid.toString();
        // The comparison is written so that a member with a null uuid does not throw.
        return collaborators.stream().anyMatch(c -> s.equals(c.uuid));
    }

    public boolean hasPendingFrom(UUID uuid) {
        if (uuid == null) return false;
        String s = uuid.toString();
        return pendingJoins.stream().anyMatch(j -> s.equals(j.uuid));
    }

    public boolean isSolo() { return "SOLO".equals(collaboration); }

    /** Others may ask to join any project that is not solo. */
    public boolean isJoinable() { return !isSolo(); }

    public boolean isPrivate() { return "PRIVATE".equals(visibility); }

    public boolean isFriends() { return "FRIENDS".equals(visibility); }

    public String collaborationLabel() {
        // collaboration must not be null, since a switch on a null string throws.
        return switch (collaboration) {
            case "TEAM" -> "Team";
            case "HELP_WANTED" -> "Help Wanted";
            default -> "Solo";
        };
    }

    public String visibilityLabel() {
        // Any value other than PRIVATE or FRIENDS, null included, reads as Public.
        return isPrivate() ? "Private" : isFriends() ? "Friends" : "Public";
    }

    public String timeAgo() { return ClientAuditLog.ago(createdMs); }
}
