package com.zalbevio.wavelength.common.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Client side: the projects the server synced, keyed by id, in arrival order.
 * Each sync is compared with the copy it replaces, and what changed (a new
 * project this session, help wanted, members joining or leaving, completion)
 * goes on the {@link AchievementTimeline}.
 */
public final class ClientProjectCache {

    private static final Map<String, ProjectData> projects = new LinkedHashMap<>();
    /** Projects created before this (the first sync after joining) are not news. */
    private static long sessionStart = System.currentTimeMillis();

    private ClientProjectCache() {}

    /** Stores a synced project, replacing the cached copy. */
    public static void put(ProjectData p) {
        if (p == null || p.id == null) return;
        ProjectData old;
        // Only the map update is locked. Timeline calls run outside it, since they toast and
        // refresh the screen.
        synchronized (ClientProjectCache.class) { old = projects.put(p.id, p); }
        UUID owner = uuidOf(p.ownerUuid);
        String q = "\"" + p.name + "\"";
        if (old == null) {
            // Projects created before this session's start are already known at join and post
            // nothing.
            if (p.createdMs < sessionStart) return;
            if ("HELP_WANTED".equals(p.collaboration)) AchievementTimeline.recordProject("HELP_WANTED", owner, p.ownerName, p.ownerName + " wants help with " + q + ".");
            else AchievementTimeline.recordProject("CREATED", owner, p.ownerName, p.ownerName + " started " + q + ".");
            return;
        }
        // Reported only on the change into HELP_WANTED, not on every sync that keeps it.
        if ("HELP_WANTED".equals(p.collaboration) && !"HELP_WANTED".equals(old.collaboration))
            AchievementTimeline.recordProject("HELP_WANTED", owner, p.ownerName, p.ownerName + " wants help with " + q + ".");
        // Members are diffed by uuid string against the previous copy. The owner is never reported
        // as joining or leaving.
        for (ProjectData.Collaborator c : p.collaborators)
            if (!has(old, c.uuid) && !c.uuid.equals(p.ownerUuid))
                AchievementTimeline.recordProject("COLLABORATOR_JOINED", uuidOf(c.uuid), c.name, c.name + " joined " + q + ".");
        // Same diff in reverse: members in the old copy but not the new one have left.
        for (ProjectData.Collaborator c : old.collaborators)
            if (!has(p, c.uuid) && !c.uuid.equals(p.ownerUuid))
                AchievementTimeline.recordProject("COLLABORATOR_LEFT", uuidOf(c.uuid), c.name, c.name + " left " + q + ".");
        // Fires only on crossing 100, so later syncs of a finished project stay quiet.
        if (p.progress >= 100 && old.progress < 100)
            AchievementTimeline.recordProject("COMPLETED", owner, p.ownerName, p.ownerName + " completed " + q + "!");
    }

    /** Drops a project (deleted on the server, or optimistically by its owner). */
    public static synchronized void remove(String projectId) { projects.remove(projectId); }

    /** Forgets every project; the next session starts counting news afresh. */
    public static synchronized void clear() {
        projects.clear();
        sessionStart = System.currentTimeMillis();
    }

    /** The project, or null when unknown. */
    public static synchronized ProjectData get(String projectId) { return projectId == null ? null : projects.get(projectId); }

    /**
     * A copy, in arrival order.
     */
    public static synchronized List<ProjectData> getAll() { return new ArrayList<>(projects.values()); }

    /** Projects {@code owner} owns, oldest first. */
    public static List<ProjectData> getAllByOwner(UUID owner) {
        List<ProjectData> l = filter(p -> p.isOwner(owner));
        // Sorted on the copy from filter, so the cached map's order is untouched.
        l.sort(Comparator.comparingLong(p -> p.createdMs));
        return l;
    }

    /** Projects {@code self} has joined, without their own. */
    public static List<ProjectData> getCollaborating(UUID self) { return filter(p -> p.isCollaborator(self)); }

    /**
     * The server board: others' projects that {@code self} is not part of and
     * may see (public ones, and friends-only ones of friends).
     */
    public static List<ProjectData> getOpenProjects(UUID self) {
        // Private projects are never listed. Friends-only projects show only when the owner is on
        // the local friend list.
        return filter(p -> !p.isOwner(self) && !p.isCollaborator(self) && !p.isPrivate()
                && (!p.isFriends() || FriendList.isFriend(uuidOf(p.ownerUuid))));
    }

    /**
     * The predicate runs under this class's lock. The one from getOpenProjects also takes
     * FriendList's lock inside it.
     */
    private static synchronized List<ProjectData> filter(Predicate<ProjectData> f) {
        List<ProjectData> out = new ArrayList<>();
        for (ProjectData p : projects.values()) if (f.test(p)) out.add(p);
        return out;
    }

    private static boolean has(ProjectData p, String uuid) {
        // Plain string comparison of uuids, so the case of the stored strings matters.
        return p.collaborators.stream().anyMatch(c -> c.uuid.equals(uuid));
    }

    /** A stored uuid string; the all-zero uuid when malformed. */
    static UUID uuidOf(String s) {
        // Any parse failure, including a null string, gives the fallback uuid instead of throwing.
        try { return UUID.fromString(s); } catch (Exception e) { return new UUID(0L, 0L); }
    }
}
