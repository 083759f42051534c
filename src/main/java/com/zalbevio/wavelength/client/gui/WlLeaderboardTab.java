/*
 * Builds the leaderboard tab. build() lays out seven category pills, gets one Entry per player
 * from collect(), sorts the entries in descending order on the selected category and renders up to
 * eight rank cards. Clicking a pill stores its index in cat and asks the owning screen to refresh,
 * so the next build() re-sorts by the new category. Each Entry carries seven values in KEY order.
 * The card reads them for its six-cell stat grid and for the play-time figure pinned on the right.
 * The first three cards also get a medal badge, a coloured chip and a TierBar strip.
 */
package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.client.tracking.StatTracker;
import com.zalbevio.wavelength.client.ui.Badge;
import com.zalbevio.wavelength.client.ui.Flow;
import com.zalbevio.wavelength.client.ui.Icon;
import com.zalbevio.wavelength.client.ui.Insets;
import com.zalbevio.wavelength.client.ui.Label;
import com.zalbevio.wavelength.client.ui.Size;
import com.zalbevio.wavelength.client.ui.Sounds;
import com.zalbevio.wavelength.client.ui.Theme;
import com.zalbevio.wavelength.client.ui.Ui;
import com.zalbevio.wavelength.client.ui.UiContext;
import com.zalbevio.wavelength.client.ui.Widget;
import com.zalbevio.wavelength.client.ui.WlIcons;
import com.zalbevio.wavelength.common.data.PersistentPlayerCache;
import com.zalbevio.wavelength.common.data.RemoteStatCache;
import com.zalbevio.wavelength.common.data.StatData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** Leaderboard — category pills plus rank cards for every known player, with a
 *  medal strip on the top three. The player's own row is highlighted. */
final class WlLeaderboardTab extends WlTab {

    /**
     * These are parallel arrays indexed by category. KEY, SHORT and COL have seven slots. UNIT
     * covers only the six grid stats, because index 6 (PLAYTIME) is shown as a duration instead.
     */
    private static final String[] KEY    = {"mining", "building", "combat", "farming", "crafting", "exploring", "playtime"};
    private static final String[] SHORT  = {"Mining", "Build", "Combat", "Farm", "Craft", "Explore", "Playtime"};
    private static final int[]    COL    = {0xFFD9A441, 0xFF5B9CF0, 0xFFE0533F, 0xFF5FCE6A, 0xFFE8A83C, 0xFF2FB6C4, 0xFFB98CF0};
    private static final String[] UNIT   = {"blocks", "blocks", "kills", "crops", "items", "m"};
    private static final int PLAYTIME = 6;

    /**
     * Selected category index, set by pill clicks and read on every build() to pick the sort key
     * and the highlighted cells.
     */
    private int cat = 0;

    WlLeaderboardTab(WavelengthScreen s) { super(s); }

    /**
     * all holds seven values in KEY order. card() decides the highlight by comparing UUIDs rather
     * than reading local.
     */
    private record Entry(String name, UUID uuid, boolean local, long[] all) {}

    @Override
    Widget<?> build() {
        Flow col = Flow.column().size(Size.fill(), Size.content()).gap(0);
        col.add(title("Leaderboard"));
        col.add(Ui.gap(18));

        int perRow = 4;
        // Seven keys at four per row give a row of four pills and a row of three. The 8-pixel gap
        // goes only between rows, never after the last one.
        for (int start = 0; start < KEY.length; start += perRow) {
            Flow pills = Flow.row().size(Size.fill(), Size.content()).gap(8);
            for (int i = start; i < Math.min(start + perRow, KEY.length); i++)
                pills.add(pill(i));
            col.add(pills);
            if (start + perRow < KEY.length) col.add(Ui.gap(8));
        }
        col.add(Ui.gap(20));

        col.add(Ui.sectionDivider(SHORT[cat] + " Leaderboard"));
        col.add(Ui.gap(16));

        Minecraft mc = Minecraft.getInstance();
        // Without a player or level there is no UUID or stat source, so the tab stops after the
        // header and divider.
        if (mc.player == null || mc.level == null) {
            col.add(empty("Not in a world."));
            return col;
        }
        if (!onServer()) { col.add(serverNotice("Leaderboards")); col.add(Ui.gap(16)); }

        List<Entry> entries = collect(mc);
        // Comparing b before a puts larger values first. With a category value of 500 for one
        // player and 200 for another, the player with 500 gets rank 1.
        entries.sort((a, b) -> Long.compare(b.all[cat], a.all[cat]));
        // Only the local entry: explain why nobody else is listed
        if (entries.size() <= 1) {
            col.add(empty(onServer()
                    ? "No stat data yet - requires the Wavelength server mod."
                    : "Only you so far. Open your world to compare."));
            col.add(Ui.gap(8));
        }

        UUID self = mc.player.getUUID();
        // With 12 entries only ranks 1 to 8 get cards, but the footer still reports all 12
        // players.
        int shown = Math.min(8, entries.size());   // show top 8
        for (int i = 0; i < shown; i++) {
            col.add(card(i + 1, entries.get(i), self));
            col.add(Ui.gap(10));
        }

        col.add(Ui.gap(6));
        // The footer also treats a single entry as having nobody to compare against.
        String footer = entries.size() <= 1
                ? "Get friends on the server to compare stats!"
                : entries.size() + " players tracked - updates every session";
        col.add(empty(footer));
        return col;
    }

    private static Identifier catIcon(int idx) {
        Identifier i = WlIcons.category(KEY[idx]);
        // Any category that WlIcons cannot resolve falls back to the timeline icon.
        return i != null ? i : WlIcons.TIMELINE;
    }

    private Flow pill(int idx) {
        boolean active = idx == cat;
        Flow p = Flow.row().size(Size.content(), Size.fixed(30)).cross(Flow.Cross.CENTER).gap(8)
                .padding(Insets.horizontal(14)).animId("lb.pill." + idx)
                .add(new Icon(catIcon(idx), 13).color(COL[idx]))
                .add(Label.of(SHORT[idx], active ? Theme.accent() : 0xFF9A9BA1));
        // The active pill drops the hover effect and shows a tinted accent fill instead.
        if (active) p.background(Theme.alpha(Theme.accent(), 0.16f)).border(Theme.accent());
        else        p.background(0xFF222327).border(0xFF34353A).hover(0xFF222327, Theme.accent());
        // The handler plays its own tick, stores the index and rebuilds the content, so the sort,
        // the divider title and the highlights follow the new category.
        p.silent().onClick(() -> { Sounds.tick(); cat = idx; s.refreshContent(); });
        return p;
    }

    private Widget<?> card(int rank, Entry e, UUID self) {
        boolean local = e.uuid.equals(self);

        Flow card = Flow.column().size(Size.fill(), Size.content()).gap(0)
                .background(0xFF202125).border(0xFF34353A);
        // "You" keeps its left accent; the tier colour rides in the top strip.
        if (local) card.accentLeft(Theme.accent(), 3);
        // Only ranks 1 to 3 get the strip, and only rank 1's strip animates.
        if (rank <= 3) card.add(new TierBar(rankColor(rank), rank == 1));

        Flow inner = Flow.column().size(Size.fill(), Size.content()).gap(0)
                .padding(Insets.of(16, 18, 16, 18));

        Flow header = Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(12);
        if (rank <= 3) header.add(new Badge(rankTier(rank), 30).medal().bob());
        header.add(rankChip(rank));
        header.add(clickableHead(e.uuid, e.name, 24));
        header.add(Label.of(e.name, 0xFFE9EAEC));
        if (local) header.add(youChip());
        header.add(Ui.grow());
        // total play time, pinned right
        boolean sortTime = cat == PLAYTIME;
        header.add(Flow.row().size(Size.content(), Size.content()).cross(Flow.Cross.CENTER).gap(7)
                .add(new Icon(WlIcons.TIMELINE, 11).color(COL[PLAYTIME]))
                .add(Label.of(dur(e.all[PLAYTIME]), sortTime ? COL[PLAYTIME] : 0xFFCFD0D6)));
        inner.add(header);
        inner.add(Ui.gap(14));

        // statline — two rows of three
        for (int row = 0; row < 2; row++) {
            Flow gridRow = Flow.row().size(Size.fill(), Size.content()).gap(18);
            for (int c = 0; c < 3; c++) {
                // Cells 0 to 5 cover every category except play time. Row 0 shows mining, building
                // and combat, and row 1 shows farming, crafting and exploring.
                int i = row * 3 + c;
                boolean active = i == cat;
                gridRow.add(Flow.row().size(Size.fill(1), Size.content()).cross(Flow.Cross.CENTER).gap(7)
                        .add(new Icon(catIcon(i), 11).color(COL[i]))
                        .add(Label.of(comma(e.all[i]) + " " + UNIT[i],
                                active ? 0xFFCFD0D6 : 0xFF9A9BA1)));
            }
            inner.add(gridRow);
            if (row == 0) inner.add(Ui.gap(10));
        }
        card.add(inner);
        return card;
    }

    /** Gold / silver / bronze strip colour for the podium ranks. */
    private static int rankColor(int rank) {
        // This is called only for ranks 1 to 3, so default stands for rank 3.
        return switch (rank) {
            case 1 -> 0xFFF0B429;   // gold
            case 2 -> 0xFFC0C0C0;   // silver
            default -> 0xFFCD7F32;  // bronze
        };
    }

    private static Badge.Tier rankTier(int rank) {
        // Same rank mapping as rankColor, chosen for the medal badge.
        return switch (rank) {
            case 1 -> Badge.Tier.GOLD;
            case 2 -> Badge.Tier.SILVER;
            default -> Badge.Tier.BRONZE;
        };
    }

    /** "1ST" etc. for the podium, a dark "#4" for the rest. */
    private Flow rankChip(int rank) {
        int bg, fg; String txt;
        switch (rank) {
            case 1 -> { bg = 0xFFF0B429; fg = 0xFF1B1C1F; txt = "1ST"; }
            case 2 -> { bg = 0xFFC0C0C0; fg = 0xFF1B1C1F; txt = "2ND"; }
            case 3 -> { bg = 0xFFCD7F32; fg = 0xFF1B1C1F; txt = "3RD"; }
            default -> { bg = 0xFF222327; fg = 0xFF9A9BA1; txt = "#" + rank; }
        }
        // A fixed height of 20 keeps the chip the same height whatever its text width.
        return Flow.row().size(Size.content(), Size.fixed(20))
                .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                .padding(Insets.horizontal(9)).background(bg)
                .add(Label.of(txt, fg).shadow(false));
    }

    private Flow youChip() {
        return Flow.row().size(Size.content(), Size.fixed(18))
                .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                .padding(Insets.horizontal(8)).background(0xFF2F7FE0)
                .add(Label.of("YOU", 0xFFE9EAEC).shadow(false));
    }

    /** Top strip on a podium card. For first place a glint sweeps along the bar. */
    private static final class TierBar extends Widget<TierBar> {
        private final int color;
        private final boolean animated;

        TierBar(int color, boolean animated) {
            this.color = color; this.animated = animated;
            // The bar fills the card width at a fixed 3-pixel height, matching contentHeight.
            hsize = Size.fill(); vsize = Size.fixed(3);
        }

        @Override public int contentWidth() { return 0; }
        @Override public int contentHeight(int forWidth) { return 3; }

        @Override public void render(UiContext ctx) {
            ctx.rect(x, y, w, h, color);
            if (!animated || w <= 0) return;
            // a bright spot sweeping left-to-right across the bar, wrapping around
            int sweep = Math.max(28, w / 6);
            // The fractional part of time × 0.45 moves pos from -sweep to w. For w = 300 and
            // fraction 0.5, pos = round(175) - 50 = 125.
            int pos = Math.round(ctx.time * 0.45f % 1f * (w + sweep)) - sweep;
            int glint = Theme.lerp(color, 0xFFFFFFFF, 0.7f);

            // The glint is clipped to the bar. At pos = -50 the span is empty and nothing is
            // drawn. At pos = 125 it runs from x+125 to x+175.
            int x0 = Math.max(x, x + pos), x1 = Math.min(x + w, x + pos + sweep);
            if (x1 <= x0) return;
            // The glint is drawn as three bands, dim, bright, dim. A 50-pixel span gives 16, 16
            // and 18, because the last band takes the remainder.
            int third = Math.max(1, (x1 - x0) / 3);
            ctx.rect(x0, y, third, h, Theme.alpha(glint, 0.35f));
            ctx.rect(x0 + third, y, third, h, Theme.alpha(glint, 0.85f));
            ctx.rect(x0 + 2 * third, y, (x1 - x0) - 2 * third, h, Theme.alpha(glint, 0.35f));
        }
    }

    /** Builds leaderboard data from local stats, the remote stat cache and the
     *  persistent player cache. */
    private List<Entry> collect(Minecraft mc) {
        // Keyed by UUID in insertion order, so the local player leads and a repeated UUID would
        // replace its earlier entry in place.
        Map<UUID, Entry> map = new LinkedHashMap<>();
        UUID self = mc.player.getUUID();

        StatData sd = StatTracker.getData();
        // The local entry is always inserted first, so it keeps first place among ties. Distance
        // is divided by 100 to match the "m" unit. Play time is in seconds here, while remote
        // entries convert from ticks.
        map.put(self, new Entry(mc.player.getName().getString(), self, true,
                new long[]{ sd.blocksMined, sd.blocksPlaced, sd.mobsKilled,
                            sd.cropsHarvested, sd.itemsCrafted,
                            sd.distanceTraveled / 100, localPlaySec() }));

        // Singleplayer: only the local entry is listed.
        if (mc.getSingleplayerServer() != null) {
            return new ArrayList<>(map.values());
        }

        // Every player known from the persistent cache
        for (Map.Entry<UUID, PersistentPlayerCache.Entry> en : PersistentPlayerCache.getAllExcept(self)) {
            UUID uuid = en.getKey();
            PersistentPlayerCache.Entry pc = en.getValue();
            // Cached players with a blank name are skipped, since their card would show no label.
            if (pc.username.isBlank()) continue;
            // While roster tracking is active, only players in the current
            // roster belong on the board.
            if (PersistentPlayerCache.isRosterActive()
                    && !PersistentPlayerCache.inCurrentRoster(uuid)) continue;

            // Prefer live remote stats over the cached ones when available
            RemoteStatCache.Entry live = RemoteStatCache.get(uuid);
            // Playtime ticks are divided by 20 to get seconds, matching the local entry. For
            // example, 72000 ticks becomes 3600 s, shown as "1h 0m".
            long[] all = live != null
                    ? new long[]{ live.blocksMined, live.blocksPlaced, live.mobsKilled,
                                  live.cropsHarvested, live.itemsCrafted,
                                  live.distanceTraveled / 100, live.playtimeTicks / 20 }
                    : new long[]{ pc.blocksMined, pc.blocksPlaced, pc.mobsKilled,
                                  pc.cropsHarvested, pc.itemsCrafted,
                                  pc.distanceTraveled / 100, pc.playtimeTicks / 20 };

            map.put(uuid, new Entry(pc.username, uuid, false, all));
        }

        return new ArrayList<>(map.values());
    }

    /** Seconds played, from the local stat tracker. */
    private static long localPlaySec() { return StatTracker.totalPlaySeconds(); }

    /**
     * Groups thousands using the default locale's separator. For example, 1234567 becomes
     * "1,234,567" under an English locale.
     */
    private static String comma(long v) { return String.format("%,d", v); }

    /**
     * 45 gives "45s", 90 gives "1m" and 3725 gives "1h 2m". Leftover seconds are dropped once the
     * value reaches a minute.
     */
    private static String dur(long sec) {
        if (sec < 60)   return sec + "s";
        if (sec < 3600) return (sec / 60) + "m";
        return (sec / 3600) + "h " + ((sec % 3600) / 60) + "m";
    }
}
