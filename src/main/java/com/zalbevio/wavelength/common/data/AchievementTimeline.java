package com.zalbevio.wavelength.common.data;

import com.zalbevio.wavelength.client.ClientAuditLog;
import com.zalbevio.wavelength.client.gui.Popups;
import com.zalbevio.wavelength.client.gui.WavelengthScreen;
import com.zalbevio.wavelength.client.render.NameplateFlair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

/**
 * Client side: this session's feed for the Timeline tab, newest first. Badge
 * tiers reached by anyone (the local tracker and synced stats), and project and
 * event activity seen in the synced caches. Others' project and event activity
 * also shows as a toast.
 */
public final class AchievementTimeline {

    /** A badge tier reached in a stat category. */
    public record TimelineEvent(UUID playerUuid, String playerName, Achievement badge, String description, long atMs) {
        public String timeAgo() { return ClientAuditLog.ago(atMs); }
    }

    /**
     * Project or event activity. {@code action} is one of CREATED, HELP_WANTED,
     * COLLABORATOR_JOINED, COLLABORATOR_LEFT, COMPLETED, EVENT_CREATED,
     * EVENT_STARTED, EVENT_ENDED; the owner is the player who did it.
     */
    public record ProjectTimelineEvent(String action, UUID ownerUuid, String ownerName, int accentColor,
                                       String description, long atMs) {
        public String timeAgo() { return ClientAuditLog.ago(atMs); }
    }

    /**
     * Cap per list; the oldest entries beyond 50 are dropped.
     */
    private static final int MAX = 50;
    private static final List<TimelineEvent> events = new ArrayList<>();
    private static final List<ProjectTimelineEvent> projectEvents = new ArrayList<>();

    private AchievementTimeline() {}

    /**
     * Returns a copy, so callers can iterate without holding the class lock.
     */
    public static synchronized List<TimelineEvent> getEvents() { return new ArrayList<>(events); }

    public static synchronized List<ProjectTimelineEvent> getProjectEvents() { return new ArrayList<>(projectEvents); }

    /** Records every category in which {@code now} holds a higher tier than {@code old}. */
    public static void recordRises(UUID uuid, StatData old, StatData now) {
        for (String c : NameplateDesign.CATEGORIES) {
            Achievement a = now.badgeForCategory(c);
            // Only strictly higher ordinals count, so a drop or an unchanged tier records nothing.
            if (a.ordinal() > old.badgeForCategory(c).ordinal()) recordBadge(uuid, c, a);
        }
    }

    /**
     * A player reached {@code tier} in {@code category}: a timeline line and a
     * nameplate burst, and for the local player the badge toast.
     */
    public static void recordBadge(UUID uuid, String category, Achievement tier) {
        // The name lookup runs outside the lock because it touches the client and the player
        // cache.
        String name = nameOf(uuid);
        // Upper-cases the first letter, so "mining" becomes "Mining". An empty category throws
        // here.
        String label = Character.toUpperCase(category.charAt(0)) + category.substring(1);
        synchronized (AchievementTimeline.class) {
            // Newest first: each entry goes in at index 0.
            events.add(0, new TimelineEvent(uuid, name, tier, name + " reached " + tier.displayName + " in " + label + ".",
                    System.currentTimeMillis()));
            // Only one entry is added per call, so removing index MAX trims the list back to 50 by
            // dropping the oldest.
            if (events.size() > MAX) events.remove(MAX);
        }
        // Flair, toast and refresh run after the lock is released.
        NameplateFlair.markLevelUp(uuid);
        if (isSelf(uuid)) Popups.badgeUnlock(tier.displayName, label);
        WavelengthScreen.refreshIfOpen();
    }

    /** Project or event activity by {@code who}; others' activity also toasts. */
    public static void recordProject(String action, UUID who, String whoName, String description) {
        // CREATED and any unlisted action fall to the default accent.
        int accent = switch (action) {
            case "HELP_WANTED" -> 0xFFF0B429;
            case "COLLABORATOR_JOINED" -> 0xFF5FCE6A;
            case "COLLABORATOR_LEFT" -> 0xFFE0533F;
            case "COMPLETED" -> 0xFFB98CF0;
            case "EVENT_CREATED", "EVENT_STARTED", "EVENT_ENDED" -> 0xFF2FB6C4;
            default -> 0xFF5B9CF0;
        };
        synchronized (AchievementTimeline.class) {
            projectEvents.add(0, new ProjectTimelineEvent(action, who, whoName, accent, description, System.currentTimeMillis()));
            if (projectEvents.size() > MAX) projectEvents.remove(MAX);
        }
        // The player's own activity is not toasted. Actions starting with "EVENT_" toast in the
        // event category, all others in the project category.
        if (!isSelf(who)) Popups.info(description, action.startsWith("EVENT_") ? Popups.Cat.EVENT : Popups.Cat.PROJECT);
        WavelengthScreen.refreshIfOpen();
    }

    public static synchronized void clear() {
        events.clear();
        projectEvents.clear();
    }

    private static boolean isSelf(UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        // Null-checks so this is safe before the client or the player exists.
        return mc != null && mc.player != null && mc.player.getUUID().equals(uuid);
    }

    /** The player's name: own, tab list, last-seen cache, else the uuid's first 8 characters. */
    private static String nameOf(UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        // isSelf already proved mc and mc.player non-null.
        if (isSelf(uuid)) return mc.player.getName().getString();
        PlayerInfo info = mc != null && mc.getConnection() != null ? mc.getConnection().getPlayerInfo(uuid) : null;
        if (info != null) return info.getProfile().name();
        PersistentPlayerCache.Entry pc = PersistentPlayerCache.get(uuid);
        // Last fallback is the first 8 chars of the uuid string, its first dash-separated group.
        return pc != null && !pc.username.isBlank() ? pc.username : uuid.toString().substring(0, 8);
    }
}
