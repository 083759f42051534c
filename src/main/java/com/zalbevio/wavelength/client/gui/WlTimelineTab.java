/*
 * Builds the timeline tab as one column holding two feed sections from AchievementTimeline:
 * project and event activity, then badge unlocks. Each section shows placeholder text when its
 * list is empty. Both kinds of entry are drawn by feedCard, which takes an accent colour, an icon,
 * a player head and a click action. Project entries pick their icon and click target from their
 * action string, while badge entries pick their accent from the badge tier. Every description
 * passes through sanitize before display.
 */
package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.client.ui.Flow;
import com.zalbevio.wavelength.client.ui.Icon;
import com.zalbevio.wavelength.client.ui.Insets;
import com.zalbevio.wavelength.client.ui.Label;
import com.zalbevio.wavelength.client.ui.Size;
import com.zalbevio.wavelength.client.ui.Theme;
import com.zalbevio.wavelength.client.ui.Ui;
import com.zalbevio.wavelength.client.ui.Widget;
import com.zalbevio.wavelength.client.ui.WlIcons;
import com.zalbevio.wavelength.common.data.AchievementTimeline;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.Identifier;

/**
 * The timeline tab — project / event activity recorded this session, followed
 * by recent badge unlocks.
 */
final class WlTimelineTab extends WlTab {

    WlTimelineTab(WavelengthScreen s) {
        super(s);
    }

    @Override
    Widget<?> build() {
        Flow col = Flow.column().size(Size.fill(), Size.content()).gap(0);

        col.add(title("Timeline"));
        col.add(Ui.gap(18));
        col.add(Ui.sectionDivider("Project & Event Activity"));
        col.add(Ui.gap(14));

        // Entries are shown in the order the returned list holds them, with no sorting here.
        List<AchievementTimeline.ProjectTimelineEvent> projEvents = AchievementTimeline.getProjectEvents();
        if (projEvents.isEmpty()) {
            col.add(empty("No project activity this session yet."));
        } else {
            for (AchievementTimeline.ProjectTimelineEvent e : projEvents) {
                col.add(projectCard(e));
                // Each card, including the last, is followed by an 8 gap, so the next section
                // begins after that gap plus the 14 added below.
                col.add(Ui.gap(8));
            }
        }

        col.add(Ui.gap(14));
        col.add(Ui.sectionDivider("Recent Achievements"));
        col.add(Ui.gap(14));

        List<AchievementTimeline.TimelineEvent> badgeEvents = AchievementTimeline.getEvents();
        if (badgeEvents.isEmpty()) {
            col.add(empty("No badge unlocks this session yet."));
            col.add(Ui.gap(2));
            col.add(empty("Achievements across the server will appear here."));
        } else {
            for (AchievementTimeline.TimelineEvent e : badgeEvents) {
                col.add(badgeCard(e));
                col.add(Ui.gap(8));
            }
        }

        col.add(Ui.gap(8));
        return col;
    }

    /** A completed project opens the owner's profile; event activity opens the
     *  Events tab and other project activity the Projects tab. */
    private Widget<?> projectCard(AchievementTimeline.ProjectTimelineEvent e) {
        // For actions other than COMPLETED, the tab is chosen when the card is clicked: actions
        // starting with EVENT_ (such as EVENT_STARTED) go to Events, and any other action, such as
        // CREATED or HELP_WANTED, goes to Projects.
        Runnable onClick = "COMPLETED".equals(e.action())
                ? () -> s.openPlayerProfile(e.ownerUuid(), e.ownerName())
                : () -> s.selectTab(e.action().startsWith("EVENT_")
                        ? WavelengthScreen.Tab.EVENTS : WavelengthScreen.Tab.PROJECTS);
        // Project cards take their accent colour from the event itself, while badge cards derive
        // theirs from the badge tier in badgeAccent.
        return feedCard(e.accentColor(), actionIcon(e.action()), e.ownerUuid(), e.ownerName(),
                e.timeAgo(), sanitize(e.description()), onClick);
    }

    private Widget<?> badgeCard(AchievementTimeline.TimelineEvent e) {
        return feedCard(badgeAccent(e), WlIcons.BADGE, e.playerUuid(), e.playerName(),
                e.timeAgo(), sanitize(e.description()),
                () -> s.openPlayerProfile(e.playerUuid(), e.playerName()));
    }

    /**
     * A feed card: an accent left rail, hover tint and click on the card; a
     * header row of {@code clickable head | time | event icon} with the icon in
     * the accent; and the full description wrapped in the accent colour.
     */
    private Widget<?> feedCard(int accent, Identifier icon, UUID uuid, String name,
                               String timeAgo, String description, Runnable onClick) {
        // The head is its own click target, since clickableHead opens that player's profile,
        // separate from the card-wide onClick set below.
        Flow header = Flow.row().size(Size.fill(), Size.content())
                .cross(Flow.Cross.CENTER).gap(9)
                .add(clickableHead(uuid, name, 20))
                .add(Label.of(timeAgo, 0xFF56575D).shadow(false))
                .add(Ui.grow())
                .add(new Icon(icon, 16).color(accent));

        return Flow.column().size(Size.fill(), Size.content()).gap(7)
                .background(0xFF202125)
                .border(0xFF2E2F34)
                .hover(Theme.alpha(accent, 0.1f), accent)
                .padding(Insets.of(10, 12, 10, 12))
                .accentLeft(accent, 3)
                .onClick(onClick)
                .add(header)
                .add(Label.of(description, accent).width(Size.fill()).wrap(true));
    }

    private static Identifier actionIcon(String action) {
        // Any action string not listed falls back to the generic timeline icon.
        return switch (action) {
            case "CREATED" -> WlIcons.PROJECTS;
            case "HELP_WANTED" -> WlIcons.WARNING;
            case "COLLABORATOR_JOINED" -> WlIcons.FRIENDS;
            case "COLLABORATOR_LEFT" -> WlIcons.CROSS;
            case "COMPLETED" -> WlIcons.PARTY;
            case "EVENT_CREATED" -> WlIcons.CALENDAR;
            case "EVENT_STARTED" -> WlIcons.BELL;
            case "EVENT_ENDED" -> WlIcons.CHECK;
            default -> WlIcons.TIMELINE;
        };
    }

    private static int badgeAccent(AchievementTimeline.TimelineEvent e) {
        // Any badge value other than the four tiers gets a neutral grey accent.
        return switch (e.badge()) {
            case DIAMOND -> 0xFF00DDEE;
            case GOLD -> 0xFFF0B429;
            case SILVER -> 0xFFB8B8C0;
            case BRONZE -> 0xFFCD7F32;
            default -> 0xFF9A9BA1;
        };
    }

    private static String sanitize(String s) {
        if (s == null) return "";
        // Every character outside printable ASCII (space through tilde) becomes a space;
        // whitespace runs then collapse to one space and the ends are trimmed. For example,
        // "Built\ta  tower\n" becomes "Built a tower". Non-ASCII letters are replaced as well, and
        // null yields an empty string.
        return s.replaceAll("[^\\x20-\\x7E]", " ").replaceAll("\\s+", " ").trim();
    }
}
