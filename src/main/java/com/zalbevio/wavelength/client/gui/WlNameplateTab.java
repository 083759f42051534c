/*
 * Builds the nameplate tab: a strip showing the worn plate, an unlocked count with filter pills, a
 * grid of every design grouped by requirement category, and an editor for the custom prismatic
 * plate when that plate is worn and unlocked. build reads PlayerData once and passes it and the
 * selected design down to helpers that each return a widget. The filter and pinned plate are
 * static fields shared by all instances, so both persist when a new tab object builds. Click
 * handlers change that static state or the PlayerData fields. When PlayerData changes they push it
 * through WavelengthClient, and every handler then calls a refresh method on s.
 */
package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.WavelengthClient;
import com.zalbevio.wavelength.client.tracking.NameplateUnlocks;
import com.zalbevio.wavelength.client.ui.Flow;
import com.zalbevio.wavelength.client.ui.Icon;
import com.zalbevio.wavelength.client.ui.Insets;
import com.zalbevio.wavelength.client.ui.Label;
import com.zalbevio.wavelength.client.ui.NameplatePreview;
import com.zalbevio.wavelength.client.ui.Size;
import com.zalbevio.wavelength.client.ui.Sounds;
import com.zalbevio.wavelength.client.ui.Text2;
import com.zalbevio.wavelength.client.ui.Theme;
import com.zalbevio.wavelength.client.ui.Ui;
import com.zalbevio.wavelength.client.ui.Widget;
import com.zalbevio.wavelength.client.ui.WlIcons;
import com.zalbevio.wavelength.common.data.NameplateAnim;
import com.zalbevio.wavelength.common.data.NameplateDesign;
import com.zalbevio.wavelength.common.data.NameplateFrame;
import com.zalbevio.wavelength.common.data.PlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class WlNameplateTab extends WlTab {

    WlNameplateTab(WavelengthScreen screen) { super(screen); }

    /** Custom-design swatch palette (RGB). */
    private static final int[] PALETTE = {
            0xFFFFFF, 0xE6E7EC, 0xC0C0C0, 0x6A6B73, 0x3A3C46, 0x1B1D24,
            0x9649F3, 0x4FA3FF, 0x2FB6B6, 0x00FFFF, 0x5FCE6A, 0x8FCE4E,
            0xF0B429, 0xD9A441, 0xFF7A33, 0xE0662A, 0xFF5555, 0xCD7F32 };
    /**
     * Nine per row splits the 18-colour palette into exactly two full rows.
     */
    private static final int SWATCHES_PER_ROW = 9;

    private enum Filter { ALL, UNLOCKED, LOCKED }
    /**
     * Static, so the chosen filter is kept across every rebuild and every instance of this tab.
     */
    private static Filter filter = Filter.ALL;
    /** The plate pinned to keep animating; others animate only on hover. */
    private static String pinned = null;

    @Override
    Widget<?> build() {
        PlayerData d = PlayerData.get();
        NameplateDesign sel = d.design();

        Flow col = Flow.column().size(Size.fill(), Size.content()).gap(0);
        col.add(title("Nameplate"));
        col.add(Ui.gap(14));

        /* current */
        col.add(currentStrip(d, sel));
        col.add(Ui.gap(16));

        /* progress + filter */
        int total = NameplateDesign.gatingCustom().size();
        int got = NameplateUnlocks.gatingUnlocked();
        Flow filters = Flow.row().size(Size.content(), Size.content()).gap(8)
                .add(filterPill("All", Filter.ALL))
                .add(filterPill("Unlocked", Filter.UNLOCKED))
                .add(filterPill("Locked", Filter.LOCKED));
        col.add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER)
                .add(Label.of(got + " / " + total + " unlocked", 0xFF9A9BA1))
                .add(Ui.grow()).add(filters));
        col.add(Ui.gap(7));
        col.add(Label.of("Hover a plate to animate it. Click to keep it running.", 0xFF6E6F76)
                .width(Size.fill()).wrap(true));
        col.add(Ui.gap(12));

        /* grid, grouped by requirement category */
        boolean any = false;
        // Walks groups in GROUPS order. An empty group (for example, every member filtered out)
        // gets no divider, and any records whether at least one group was drawn.
        for (int g = 0; g < GROUPS.length; g++) {
            List<NameplateDesign> members = groupMembers(g);
            if (members.isEmpty()) continue;
            any = true;
            col.add(Ui.sectionDivider(GROUPS[g]));
            col.add(Ui.gap(10));
            col.add(grid(members, d, sel));
            col.add(Ui.gap(14));
        }
        if (!any) {
            // The wording depends on the filter: Unlocked gets a hint about earning a badge, while
            // All and Locked share a generic message.
            col.add(Label.of(filter == Filter.UNLOCKED
                            ? "Nothing unlocked yet. Earn a badge to start."
                            : "Nothing to show here.", 0xFF6E6F76)
                    .width(Size.fill()).wrap(true));
        }

        /* custom-design editor, only while wearing the unlocked prismatic plate */
        if (sel == NameplateDesign.PRISMATIC && NameplateUnlocks.isUnlocked(NameplateDesign.PRISMATIC)) {
            // Shown only when the worn design is PRISMATIC and that design is unlocked; wearing it
            // while locked shows no editor.
            col.add(Ui.gap(6));
            col.add(Ui.sectionDivider("Customise Your Prismatic Plate"));
            col.add(Ui.gap(14));
            col.add(customEditor(d));
        }
        col.add(Ui.gap(8));
        return col;
    }

    /* ================= grouping ================= */

    /** Group order: 0 Starter, 1 Any Badge, 2.. per category, 8 Mastery. */
    private static final String[] GROUPS = {
            "Starter", "Any Badge", "Mining", "Building", "Combat", "Farming",
            "Crafting", "Exploring", "Mastery" };

    private static int groupOf(NameplateDesign nd) {
        if (nd.isFree()) return 0;
        if ("@all".equals(nd.reqCategory)) return 8;
        if ("@any".equals(nd.reqCategory)) return 1;
        for (int i = 0; i < NameplateDesign.CATEGORIES.length; i++)
            if (NameplateDesign.CATEGORIES[i].equals(nd.reqCategory)) return 2 + i;
        return 8;
    }

    /**
     * Scans every design, keeps those in the group that pass the filter, then sorts by reqTier
     * ordinal with the enum ordinal breaking ties. A lower-tier design therefore comes first even
     * if it is declared later.
     */
    private static List<NameplateDesign> groupMembers(int group) {
        List<NameplateDesign> out = new ArrayList<>();
        for (NameplateDesign nd : NameplateDesign.values()) {
            if (groupOf(nd) != group) continue;
            boolean won = NameplateUnlocks.isUnlocked(nd);
            if (filter == Filter.UNLOCKED && !won) continue;
            if (filter == Filter.LOCKED && won) continue;
            out.add(nd);
        }
        out.sort((x, y) -> {
            int t = Integer.compare(x.reqTier.ordinal(), y.reqTier.ordinal());
            return t != 0 ? t : Integer.compare(x.ordinal(), y.ordinal());
        });
        return out;
    }

    private Widget<?> filterPill(String label, Filter f) {
        // The pill is drawn active when it matches the static filter. A click stores the new
        // filter and calls refreshContent rather than the keep-scroll variant used by the other
        // actions.
        return Ui.pill(label, filter == f, () -> {
                    filter = f;
                    Sounds.tick();
                    s.refreshContent();
                })
                .size(Size.content(), Size.fixed(24));
    }

    /* ================= current ================= */

    /** Strip above the grid: the worn plate enlarged with its rank line. */
    private static final int STRIP_PLATE_MAX = 210;

    private Widget<?> currentStrip(PlayerData d, NameplateDesign sel) {
        // The strip passes rank=true, so the rank line is drawn, and it is always live, unlike
        // grid cells that animate only when pinned or hovered.
        NameplatePreview plate = preview(d, sel, true).maxWidth(STRIP_PLATE_MAX).live(true);
        return Flow.row().size(Size.fill(), Size.content())
                .cross(Flow.Cross.CENTER).gap(14)
                .padding(Insets.of(12, 16, 12, 16))
                .background(0xFF202125).border(Theme.accent())
                .add(plate)
                .add(Flow.column().size(Size.fill(), Size.content()).gap(3)
                        .add(Label.of("WEARING", 0xFF6E6F76))
                        .add(Label.of(sel.displayName, 0xFFE9EAEC).scale(1.3f)));
    }

    /* ================= grid (3 columns) ================= */

    private static final int GRID_COLS = 3;
    private static final int GRID_GAP = 10;
    /** Plate preview width ceiling inside a cell. */
    private static final int CELL_PLATE_MAX = 132;
    /** Fixed plate-slot height shared by every cell so badge, name and
     *  status line up across the grid. */
    private static final int PLATE_SLOT_H = 56;

    /**
     * Lays members out in rows of GRID_COLS, starting a new row whenever i is a multiple of 3.
     * With 7 members the rows hold 3, 3 and 1. Since 7 % 3 = 1, the padding loop then adds fillers
     * for i = 1 and 2, giving the last row three fill-width children. With 6 members the remainder
     * is 0, so i > 0 fails and nothing is added.
     */
    private Widget<?> grid(List<NameplateDesign> members, PlayerData d, NameplateDesign sel) {
        Flow col = Flow.column().size(Size.fill(), Size.content()).gap(GRID_GAP);
        Flow row = null;
        for (int i = 0; i < members.size(); i++) {
            if (i % GRID_COLS == 0)
                col.add(row = Flow.row().size(Size.fill(), Size.content())
                        .cross(Flow.Cross.STRETCH).gap(GRID_GAP));
            row.add(designCell(d, members.get(i), sel));
        }
        /* pad the last row's grow-cells so a partial row keeps the same
         * column widths instead of stretching to fill */
        if (row != null)
            for (int i = members.size() % GRID_COLS; i > 0 && i < GRID_COLS; i++)
                row.add(Flow.column().size(Size.fill(), Size.fixed(1)));
        return col;
    }

    /** One plate tile: background, border, equipped/unlock state. A locked
     *  plate adds a thin progress bar above its name. Click pins / unpins
     *  the animating plate. */
    private Widget<?> designCell(PlayerData d, NameplateDesign nd, NameplateDesign sel) {
        boolean won = NameplateUnlocks.isUnlocked(nd);
        boolean isSel = nd == sel;
        boolean custom = nd.isCustom();
        boolean play = nd.name().equals(pinned);
        // Locked plates show the progress fraction as a whole percent, for example 0.456 rounds to
        // 46. Unlocked plates are forced to 100.
        int pct = won ? 100 : Math.round(NameplateUnlocks.progress(nd) * 100);

        Flow cell = Flow.column().size(Size.fill(), Size.content())
                .cross(Flow.Cross.CENTER).gap(0)
                .padding(Insets.of(10, 8, 10, 8));
        // A click toggles the pin instead of selecting; selecting is done only through the Select
        // button in the status slot.
        cell.onClick(() -> togglePin(nd)).noAnim();
        // Locked plates show their description as a tooltip.
        cell.tooltip(tooltipFor(nd, won));

        /* mini plate: fixed-height centred slot so the rail under it sits at
         * the same y in every cell */
        cell.add(Flow.row().size(Size.fill(), Size.fixed(PLATE_SLOT_H))
                .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                .add(preview(d, nd, false).maxWidth(CELL_PLATE_MAX)
                        .live(play).hoverHost(cell)));
        // The preview above is live only for the pinned plate; otherwise it animates while the
        // cell is hovered.
        cell.add(Ui.gap(8));

        /* locked plates show progress */
        if (!won) {
            // The bar is tinted with the design's accent colour with full alpha forced on.
            cell.add(Ui.slimBar(pct, opaque(nd.accent)));
            cell.add(Ui.gap(7));
        }
        cell.add(Label.of(nd.displayName, won ? 0xFFE9EAEC : 0xFF9A9BA1)
                .width(Size.fill()).align(Label.Align.CENTER).ellipsize(true));

        /* status line: weighted gap pushes it onto the same bottom rail */
        cell.add(Ui.gap(6));
        // The grow widget takes up the spare height, so the status slot sits on the cell's bottom
        // edge in every cell of a stretched row.
        cell.add(Ui.grow());
        cell.add(statusSlot(nd, won, isSel, custom, pct));

        // The custom plate always gets the accent border and a 10% accent tint. Other cells use
        // the accent border only when selected or pinned.
        if (custom) {
            cell.background(Theme.alpha(Theme.accent(), 0.10f)).border(Theme.accent());
        } else {
            cell.background(0xFF202125)
                    .border(isSel || play ? Theme.accent() : 0xFF2E2F34);
        }
        return cell;
    }

    /** The cell's bottom status row: a "SELECTED" mark on the worn plate, a
     *  green Select button on an unlocked plate, otherwise progress text. */
    private Widget<?> statusSlot(NameplateDesign nd, boolean won, boolean isSel, boolean custom, int pct) {
        // Priority is selected, then unlocked, then locked, so the worn plate never shows a Select
        // button. A locked custom plate shows a requirement text instead of a percentage.
        if (isSel) {
            return Flow.row().size(Size.fill(), Size.content())
                    .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER).gap(6)
                    .add(new Icon(WlIcons.CHECK, 10).color(0xFF5FCE6A))
                    .add(Label.of("SELECTED", 0xFF5FCE6A));
        }
        if (won) {
            return Ui.greenButton("Select", () -> select(nd))
                    .size(Size.fill(), Size.fixed(24));
        }
        return Label.of(custom ? "Unlock every design" : pct + "%", 0xFF6E6F76)
                .width(Size.fill()).align(Label.Align.CENTER).ellipsize(true);
    }

    /** Tooltip for a plate cell: its description while locked, none once
     *  unlocked. */
    private static String tooltipFor(NameplateDesign nd, boolean won) {
        // Returning null for unlocked plates means they get no tooltip.
        return won ? null : nd.description;
    }

    /** A compact nameplate bound to one design, resolved exactly like the
     *  wearer's own (custom rows honour the player's colour picks). */
    private NameplatePreview preview(PlayerData d, NameplateDesign nd, boolean rank) {
        // A custom design takes its colours from the player's picks and looks up its animation and
        // frame by their stored names. Every other design uses its own fixed fields. Both paths
        // render at scale 2 with the local player's name and privacy setting.
        int bg, border, text, eff;
        NameplateAnim anim;
        NameplateFrame frame;
        if (nd.isCustom()) {
            bg = d.plateBg; border = d.plateBorder; text = d.plateText; eff = d.plateAccent;
            anim = NameplateAnim.byName(d.plateAnim);
            frame = NameplateFrame.byName(d.plateFrame);
        } else {
            bg = nd.bg; border = nd.border; text = nd.text; eff = nd.accent;
            anim = nd.anim; frame = nd.frame;
        }
        NameplatePreview p = new NameplatePreview(frame, anim, bg, border, text, eff)
                .scale(2).name(Text2.localPlayerName()).privacy(d.privacy);
        // Only the current strip asks for the rank line.
        if (rank) p.rank(d.rankLine());
        return p;
    }

    /* ================= custom editor ================= */

    private Widget<?> customEditor(PlayerData d) {
        // Each picker's callback first writes one PlayerData field and then calls commit, so the
        // push sends the new value.
        Flow panel = Ui.panel().padding(Insets.of(16, 18, 16, 18)).gap(0);
        panel.add(pickerGrid("Border Design", frameOptions(), d.plateFrame, v -> {
            d.plateFrame = v; commit(d);
        }));
        panel.add(Ui.gap(16));
        panel.add(pickerGrid("Animation", animOptions(), d.plateAnim, v -> {
            d.plateAnim = v; commit(d);
        }));
        panel.add(Ui.gap(18));
        panel.add(swatchRows("Background", d.plateBg, v -> { d.plateBg = v; commit(d); }));
        panel.add(Ui.gap(14));
        panel.add(swatchRows("Border", d.plateBorder, v -> { d.plateBorder = v; commit(d); }));
        panel.add(Ui.gap(14));
        panel.add(swatchRows("Effect", d.plateAccent, v -> { d.plateAccent = v; commit(d); }));
        panel.add(Ui.gap(4));
        panel.add(Label.of("Tints the animation, notch ticks and gems.", 0xFF6E6F76)
                .width(Size.fill()).wrap(true));
        panel.add(Ui.gap(14));
        panel.add(swatchRows("Text", d.plateText, v -> { d.plateText = v; commit(d); }));
        return panel;
    }

    /**
     * name is the enum constant name stored in PlayerData and matched against the current value;
     * label is the text shown on the pill.
     */
    private record Opt(String name, String label) { }

    private static List<Opt> animOptions() {
        List<Opt> out = new ArrayList<>();
        for (NameplateAnim a : NameplateAnim.values()) out.add(new Opt(a.name(), a.displayName));
        return out;
    }

    private static List<Opt> frameOptions() {
        List<Opt> out = new ArrayList<>();
        // ORNATE is listed first, then the other frames in enum order, skipping ORNATE so it
        // appears only once.
        out.add(new Opt(NameplateFrame.ORNATE.name(), NameplateFrame.ORNATE.displayName));
        for (NameplateFrame f : NameplateFrame.values())
            if (f != NameplateFrame.ORNATE) out.add(new Opt(f.name(), f.displayName));
        return out;
    }

    /** Label + wrapping grid of selectable name pills (border/animation). */
    private Widget<?> pickerGrid(String label, List<Opt> opts, String current,
                                  Consumer<String> onPick) {
        // Lays out pills of fixed width PICKER_W in rows of PICKER_COLS, marking as active the one
        // whose name equals current. With 6 options the rows hold 4 and 2. Then 6 % 4 = 2 adds two
        // spacers for i = 2 and 3, so the last row keeps the same fixed widths.
        Flow col = Flow.column().size(Size.fill(), Size.content()).gap(6);
        col.add(Label.of(label, 0xFFCFD0D6));
        Flow row = Flow.row().size(Size.fill(), Size.content()).gap(6);
        for (int i = 0; i < opts.size(); i++) {
            // A full row is flushed before indexes 4, 8 and so on; the final, possibly partial,
            // row is flushed after the loop.
            if (i > 0 && i % PICKER_COLS == 0) {
                col.add(row);
                row = Flow.row().size(Size.fill(), Size.content()).gap(6);
            }
            Opt o = opts.get(i);
            row.add(Ui.pill(o.label(), o.name().equals(current), () -> onPick.accept(o.name()))
                    .size(Size.fixed(PICKER_W), Size.fixed(26)));
        }
        for (int i = opts.size() % PICKER_COLS; i > 0 && i < PICKER_COLS; i++)
            row.add(Flow.row().size(Size.fixed(PICKER_W), Size.fixed(1)));
        col.add(row);
        return col;
    }

    private static final int PICKER_COLS = 4, PICKER_W = 112;

    /** Label + rows of swatch buttons; the picked colour gets an accent border. */
    private Widget<?> swatchRows(String label, int selectedRgb, IntConsumer onPick) {
        Flow col = Flow.column().size(Size.fill(), Size.content()).gap(6);
        col.add(Label.of(label, 0xFFCFD0D6));
        Flow row = Flow.row().size(Size.fill(), Size.content()).gap(6);
        for (int i = 0; i < PALETTE.length; i++) {
            if (i > 0 && i % SWATCHES_PER_ROW == 0) {
                col.add(row);
                row = Flow.row().size(Size.fill(), Size.content()).gap(6);
            }
            int rgb = PALETTE[i];
            // Only the low 24 bits are compared, so a stored colour with any alpha byte still
            // matches its palette entry. A stored colour not in the palette highlights no swatch.
            boolean isSel = (selectedRgb & 0xFFFFFF) == rgb;
            // The swatch is silent and plays its own tick, then passes the palette RGB without
            // alpha to onPick.
            row.add(Flow.row().size(Size.fixed(22), Size.fixed(22))
                    .background(opaque(rgb))
                    .border(isSel ? Theme.accent() : 0xFF34353A)
                    .silent()
                    .onClick(() -> { Sounds.tick(); onPick.accept(rgb); }));
        }
        col.add(row);
        return col;
    }

    /* ================= actions ================= */

    private void select(NameplateDesign nd) {
        // Stores the design's enum name as the worn plate, pushes the data, then gives sound and
        // popup feedback before calling s.refreshKeepScroll().
        PlayerData d = PlayerData.get();
        d.nameplateDesign = nd.name();
        WavelengthClient.pushLocalPlayerData();
        Sounds.success();
        Popups.success("Nameplate set to " + nd.displayName);
        s.refreshKeepScroll();
    }

    private void togglePin(NameplateDesign nd) {
        // Clicking the pinned plate clears the pin; clicking any other plate replaces it, so at
        // most one plate is pinned.
        pinned = nd.name().equals(pinned) ? null : nd.name();
        Sounds.tick();
        s.refreshKeepScroll();
    }

    private void commit(PlayerData d) {
        // The caller has already written the changed field into PlayerData before this push.
        WavelengthClient.pushLocalPlayerData();
        Sounds.tick();
        s.refreshKeepScroll();
    }

    /**
     * Forces full alpha while keeping the colour, for example 0x9649F3 becomes 0xFF9649F3.
     */
    private static int opaque(int rgb) { return 0xFF000000 | (rgb & 0xFFFFFF); }
}
