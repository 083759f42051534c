/*
 * Builds the stats tab: two playtime summary cards read from StatTracker, then one card per
 * achievement category, laid out in rows of two. Each category card works out its current tier,
 * its progress toward the next threshold and a hint line from the StatData counts. Clicking a card
 * opens a modal sheet that lists every tier on a vertical progress rail. That sheet registers a
 * refresher that reruns showTierPath, so it is rebuilt from the current count. The screen
 * reference s and the badge-tier mapping come from WlTab.
 */
package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.client.tracking.StatTracker;
import com.zalbevio.wavelength.client.ui.Badge;
import com.zalbevio.wavelength.client.ui.Flow;
import com.zalbevio.wavelength.client.ui.Icon;
import com.zalbevio.wavelength.client.ui.Insets;
import com.zalbevio.wavelength.client.ui.Label;
import com.zalbevio.wavelength.client.ui.Size;
import com.zalbevio.wavelength.client.ui.TexIcon;
import com.zalbevio.wavelength.client.ui.Theme;
import com.zalbevio.wavelength.client.ui.Ui;
import com.zalbevio.wavelength.client.ui.Widget;
import com.zalbevio.wavelength.client.ui.WlIcons;
import com.zalbevio.wavelength.common.data.Achievement;
import com.zalbevio.wavelength.common.data.StatData;

/**
 * The stats tab — the user's own playtime and per-category achievement tiers.
 *
 * <p>Category cards sit in a two-column grid. Clicking a card opens its tier
 * path as a modal sheet.
 */
final class WlStatsTab extends WlTab {

    /**
     * The three arrays are parallel and indexed together: entry k of CATS, CATKEY and CATCOL
     * describes one category, so they must keep the same length and order.
     */
    private static final String[] CATS = { "Mining", "Building", "Combat", "Farming", "Crafting", "Exploring" };
    private static final String[] CATKEY = { "mining", "building", "combat", "farming", "crafting", "exploring" };
    /**
     * ARGB colours, one per category in CATS order; each colours that category's name label,
     * progress bar, hover tint and border, and the tier sheet's icon and rail fill.
     */
    private static final int[] CATCOL = { 0xFFD9A441, 0xFF5B9CF0, 0xFFE0533F, 0xFF5FCE6A, 0xFFE8A83C, 0xFF2FB6C4 };
    /**
     * Order matters: showTierPath measures each tier's rail from the previous entry's threshold,
     * so entries must run from the lowest threshold to the highest.
     */
    private static final Achievement[] TIERS = { Achievement.BRONZE, Achievement.SILVER, Achievement.GOLD, Achievement.DIAMOND };

    private static final int GRID_COLS = 2;
    private static final int GRID_GAP = 10;
    private static final int CARD_BADGE = 32;
    private static final int BADGE_COL = 48;

    private static final int TP_WIDTH = 340;
    private static final int TP_BADGE = 26;
    private static final int RAIL_H = 20;
    /**
     * Each rail segment is RAIL_W wide and RAIL_H tall; rail() scales its coloured fill against
     * RAIL_H.
     */
    private static final int RAIL_W = 3;

    WlStatsTab(WavelengthScreen s) {
        super(s);
    }

    @Override
    Widget<?> build() {
        Flow col = Flow.column().size(Size.fill(), Size.content()).gap(0);
        // Snapshot read once per build and used for every category card, whereas showTierPath
        // fetches its own count each time it runs.
        StatData stats = StatTracker.getData();

        col.add(title("Stats"));
        col.add(Ui.gap(14));

        col.add(Flow.row().size(Size.fill(), Size.content()).gap(10)
                .add(summaryCard("Total Playtime", dur(StatTracker.totalPlaySeconds())))
                .add(summaryCard("Session Playtime", dur(StatTracker.sessionSeconds()))));

        col.add(Ui.gap(18));
        col.add(Ui.sectionDivider("Achievements"));
        col.add(Ui.gap(12));

        // Steps two categories at a time, so with six categories the rows start at k = 0, 2 and 4.
        for (int i = 0; i < CATS.length; i += GRID_COLS) {
            Flow row = Flow.row().size(Size.fill(), Size.content()).gap(GRID_GAP);
            // The i + c bound leaves a shorter last row when the category count is odd, instead of
            // indexing past the arrays.
            for (int c = 0; c < GRID_COLS && i + c < CATS.length; c++) {
                int k = i + c;
                row.add(categoryCard(CATS[k], CATKEY[k], CATCOL[k], stats));
            }
            col.add(row);
            // Gaps go only between rows: after the row at i = 4, i + 2 = 6 is not below 6, so no
            // trailing gap is added.
            if (i + GRID_COLS < CATS.length) col.add(Ui.gap(GRID_GAP));
        }
        return col;
    }

    /** A read-only totals card: accent-free theme card with a large value. */
    private static Widget<?> summaryCard(String label, String value) {
        return Flow.row().size(Size.fill(1f), Size.content())
                .cross(Flow.Cross.CENTER)
                .padding(Insets.of(11, 14, 11, 14))
                .background(0xFF202125)
                .border(0xFF34353A)
                .add(Label.of(label.toUpperCase(), 0xFF6E6F76))
                .add(Ui.grow())
                .add(Label.of(value, 0xFFE9EAEC).scale(2f));
    }

    private Widget<?> categoryCard(String name, String key, int color, StatData stats) {
        long v = stats.countForCategory(key);
        Achievement cur = Achievement.forCount(v, key);
        int next = cur.nextThresholdFor(key);
        // A negative next means there is no tier above cur, so the bar is drawn full. Otherwise
        // progressToNext is treated as a 0–1 fraction and rounded to a whole percent; for example,
        // 0.456 becomes 46.
        int pct = next < 0 ? 100 : Math.round(cur.progressToNext(v, key) * 100f);
        String hint = next < 0
                ? "Maxed"
                : Achievement.values()[cur.ordinal() + 1].displayName + " at " + comma(next);

        Flow content = Flow.column().size(Size.fill(), Size.content()).gap(0)
                .add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER)
                        .add(Label.of(name, color))
                        .add(Ui.grow())
                        .add(Label.of(comma(v), 0xFF7E7F86)))
                .add(Ui.gap(8))
                .add(Ui.slimBar(pct, color))
                .add(Ui.gap(7))
                .add(Label.of(hint, 0xFF6E6F76).width(Size.fill()).ellipsize(true));

        return Flow.row().size(Size.fill(1f), Size.content())
                .cross(Flow.Cross.CENTER)
                .gap(11)
                .padding(Insets.of(12, 13, 12, 13))
                .background(0xFF202125)
                .border(0xFF2E2F34)
                .hover(Theme.alpha(color, 0.09f), color)
                .tooltip("Tier path")
                .onClick(() -> showTierPath(name, key, color))
                .add(medallion(badgeTier(cur), cur))
                .add(content);
    }

    /** Fixed-width badge medallion with its tier label centred under it. The
     *  columns share one static width so the bars in each row start together. */
    private static Widget<?> medallion(Badge.Tier tier, Achievement cur) {
        return Flow.column().size(Size.fixed(BADGE_COL), Size.content())
                .cross(Flow.Cross.CENTER).gap(5)
                .add(new Badge(tier, CARD_BADGE))
                .add(Label.of(tier == Badge.Tier.LOCKED ? "No tier" : cur.displayName,
                                Badge.tierColor(tier))
                        .width(Size.fill()).align(Label.Align.CENTER).shadow(false));
    }

    /**
     * The tier path as a modal sheet: a header with the category, then every
     * tier as a node on a progress rail. Reads the live count each time, so the
     * marks move while it stays open.
     */
    private void showTierPath(String name, String key, int color) {
        // Reads the count afresh instead of taking it from build, so each refresher call below
        // rebuilds the sheet with the current value.
        long v = StatTracker.getData().countForCategory(key);

        Flow panel = Flow.column().size(Size.fixed(TP_WIDTH), Size.content())
                .background(0xFF1B1C1F)
                .border(0xFF34353A);

        // Header: category icon, name and count, plus a close X.
        panel.add(Flow.row().size(Size.fill(), Size.content())
                .cross(Flow.Cross.CENTER).gap(9)
                .padding(Insets.of(8, 8, 8, 14))
                .add(new Icon(WlIcons.category(key), 13).color(color))
                .add(Label.of(name, 0xFFE9EAEC))
                .add(Ui.grow())
                .add(Label.of(comma(v), 0xFF7E7F86))
                .add(closeX()));
        panel.add(Ui.hline(0xFF2A2B2F));

        Flow body = Flow.column().size(Size.fill(), Size.content()).gap(0)
                .padding(Insets.of(12, 16, 14, 16));
        // One rail segment, then one node, per tier, so each segment shows progress from the
        // previous tier's threshold up to this one's.
        for (int i = 0; i < TIERS.length; i++) {
            long from = i == 0 ? 0 : TIERS[i - 1].thresholdFor(key);
            long need = TIERS[i].thresholdFor(key);
            // Percent within this tier's band: full once reached, zero at or below the band's
            // start, linear in between. For example, from 100 and need 500 with v 300 gives
            // 200*100/400 = 50. Math.max(1L, ...) prevents division by zero when two thresholds
            // are equal.
            int pct = v >= need ? 100
                    : v <= from ? 0 : Math.round((v - from) * 100f / Math.max(1L, need - from));
            body.add(rail(pct, color));
            body.add(tierNode(TIERS[i], need, v >= need, pct, color));
        }
        panel.add(body);

        panel.add(Ui.hline(0xFF2A2B2F));
        panel.add(Flow.column().size(Size.fill(), Size.content()).padding(Insets.of(10, 12, 10, 12))
                .add(Ui.neutralButton("Nameplates", () -> {
                    s.closeModal();
                    s.selectTab(WavelengthScreen.Tab.NAMEPLATE);
                }).size(Size.fill(), Size.fixed(28))));

        s.openModal(panel, null);
        // The refresher is this same method with the same category, so a refresh rebuilds the
        // whole sheet rather than updating parts of it.
        s.setModalRefresher(() -> showTierPath(name, key, color));
    }

    private static Widget<?> rail(int pct, int color) {
        // pct is clamped to 0–100 before it is scaled to the rail height: pct 50 gives round(20 *
        // 50 / 100f) = 10, so the coloured inner column is 10 tall inside the 20-tall track. The
        // left inset below is (26 - 3) / 2 = 11 by integer division.
        int fill = Math.round(RAIL_H * Math.max(0, Math.min(100, pct)) / 100f);
        // Left inset centres the rail under the tier badges.
        return Flow.row().size(Size.fill(), Size.fixed(RAIL_H))
                .padding(Insets.of(0, 0, 0, (TP_BADGE - RAIL_W) / 2))
                .add(Flow.column().size(Size.fixed(RAIL_W), Size.fill()).background(0xFF16171A)
                        .add(Flow.column().size(Size.fill(), Size.fixed(fill)).background(color)));
    }

    private static Widget<?> tierNode(Achievement t, long need, boolean done, int pct, int color) {
        Badge.Tier bt = badgeTier(t);
        // A tier reads Done once reached; otherwise it shows the rounded percent if there is any
        // progress, else Locked. Its badge stays LOCKED until the tier is done.
        String state = done ? "Done" : pct > 0 ? pct + "%" : "Locked";
        int sCol = done ? 0xFF5FCE6A
                : pct > 0 ? color : 0xFF6E6F76;
        return Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(10)
                .add(new Badge(done ? bt : Badge.Tier.LOCKED, TP_BADGE))
                .add(Flow.column().size(Size.fill(), Size.content()).gap(5)
                        .add(Label.of(t.displayName, done ? Badge.tierColor(bt) : 0xFF9A9BA1))
                        .add(Label.of(comma(need), 0xFF6E6F76)))
                .add(Label.of(state, sCol));
    }

    private Flow closeX() {
        // Fixed 22×22 hit area with the X centred in it; hovering turns it red.
        return Flow.row().size(Size.fixed(22), Size.fixed(22))
                .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                .hover(0xFFE0533F, 0)
                .onClick(() -> s.closeModal())
                .add(new TexIcon(TexIcon.X, 10));
    }

    private static String comma(long v) {
        // %,d groups digits with the default locale's separator; for example, 1234567 becomes
        // "1,234,567" in an English locale.
        return String.format("%,d", v);
    }

    private static String dur(long sec) {
        // Under a minute shows seconds and under an hour shows whole minutes (125 gives "2m").
        // Longer times show hours plus the leftover minutes with seconds dropped: 3725 gives "1h
        // 2m" and 3600 gives "1h 0m".
        if (sec < 60) return sec + "s";
        if (sec < 3600) return (sec / 60) + "m";
        return (sec / 3600) + "h " + ((sec % 3600) / 60) + "m";
    }
}
