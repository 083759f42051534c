package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.WavelengthClient;
import com.zalbevio.wavelength.client.ui.Flow;
import com.zalbevio.wavelength.client.ui.Insets;
import com.zalbevio.wavelength.client.ui.Label;
import com.zalbevio.wavelength.client.ui.NameplatePreview;
import com.zalbevio.wavelength.client.ui.Size;
import com.zalbevio.wavelength.client.ui.Sounds;
import com.zalbevio.wavelength.client.ui.Text2;
import com.zalbevio.wavelength.client.ui.TextField;
import com.zalbevio.wavelength.client.ui.Theme;
import com.zalbevio.wavelength.client.ui.Ui;
import com.zalbevio.wavelength.client.ui.Widget;
import com.zalbevio.wavelength.common.data.NameplateAnim;
import com.zalbevio.wavelength.common.data.NameplateDesign;
import com.zalbevio.wavelength.common.data.NameplateFrame;
import com.zalbevio.wavelength.common.data.PlayerData;
import com.zalbevio.wavelength.common.data.Rank;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/** The Town profile tab: edit your town name, rank and description with a live
 *  nameplate preview, plus Save / Clear. */
final class WlTownTab extends WlTab {
    private static final UUID DEV_UUID =
            UUID.fromString("6b5c34ea-ad7e-4717-931e-b6861a5efc8c");

    // ── Tab-local state ─────────────────────────────────────────────────────
    private String pendingTown = null;            // null until first build
    private Rank pendingRank = Rank.NONE;
    private String pendingCustomRank = "";
    private String pendingDesc = "";
    /** The profile text this tab last mirrored, so {@link #build()} can spot a
     *  change to the saved description. */
    private String lastSyncedDesc = null;

    private NameplatePreview previewPlate;

    WlTownTab(WavelengthScreen s) { super(s); }

    @Override
    Widget<?> build() {
        PlayerData data = PlayerData.get();
        // Only the very first build copies the saved town, rank and custom rank in; later rebuilds
        // from refreshKeepScroll keep whatever the user has typed or picked.
        if (pendingTown == null) {                // first build only
            pendingTown = data.townName != null ? data.townName : "";
            pendingRank = data.rank != null ? data.rank : Rank.NONE;
            pendingCustomRank = data.customRank != null ? data.customRank : "";
        }

        // When the saved description has changed since we last synced, adopt it;
        // otherwise keep the user's in-progress edit.
        String savedDesc = data.description != null ? data.description : "";
        // The description is re-synced separately because it can change outside this tab; a
        // matching saved value leaves an unsaved edit untouched, while a differing one replaces
        // it.
        if (lastSyncedDesc == null || !savedDesc.equals(lastSyncedDesc)) {
            pendingDesc = savedDesc;
            lastSyncedDesc = savedDesc;
        }

        Flow col = Flow.column().size(Size.fill(), Size.content()).gap(0);
        col.add(title("Town"));
        col.add(Ui.gap(18));

        col.add(Ui.sectionDivider("Edit Your Identity"));
        col.add(Ui.gap(16));
        Flow panel = Ui.panel().padding(Insets.of(18, 18, 18, 18)).gap(0);

        // Town name.
        panel.add(fieldLabel("Town Name"));
        panel.add(Ui.gap(8));
        panel.add(new TextField()
                .placeholder("e.g. Riverside, Oakwood, New Hope")
                .maxLength(40).rawFont(true).text(pendingTown)
                .onChange(v -> { pendingTown = v; updatePreview(); })
                .size(Size.fill(), Size.fixed(34)));

        panel.add(Ui.gap(20));

        // Your rank.
        panel.add(fieldLabel("Your Rank"));
        panel.add(Ui.gap(8));
        // Ranks are laid out four to a row; a short last row is padded with empty fill(1) cells,
        // so its pills stay the same width as the full rows above. With six options, the second
        // row gets two pills and two spacers.
        for (List<Rank> row : rows(rankOptions(), 4)) {
            Flow r = Flow.row().size(Size.fill(), Size.content()).gap(8);
            for (Rank rank : row) r.add(rankPill(rank));
            for (int i = row.size(); i < 4; i++)
                r.add(Flow.row().size(Size.fill(1), Size.fixed(1)));
            panel.add(r);
            panel.add(Ui.gap(8));
        }

        // A custom rank overrides the preset picked above.
        panel.add(Ui.gap(8));
        panel.add(fieldLabel("Or a Custom Rank"));
        panel.add(Ui.gap(8));
        panel.add(new TextField()
                .placeholder("e.g. Archmage, Blacksmith, Wanderer")
                .maxLength(20).rawFont(true).text(pendingCustomRank)
                .onChange(v -> { pendingCustomRank = v; updatePreview(); })
                .size(Size.fill(), Size.fixed(34)));
        panel.add(Ui.gap(6));
        panel.add(Label.of("A custom rank replaces the preset picked above.",
                0xFF56575D).width(Size.fill()).wrap(true));

        panel.add(Ui.gap(20));

        // Description.
        panel.add(fieldLabel("Description"));
        panel.add(Ui.gap(8));
        panel.add(new TextField()
                .multiline(true)
                .placeholder("Say something about yourself...")
                .maxLength(150)
                .text(pendingDesc)
                .onChange(v -> pendingDesc = v)
                .size(Size.fill(), Size.fixed(58)));

        panel.add(Ui.gap(20));

        // Nameplate preview, centred. Kept as a field so edits update it in place.
        panel.add(fieldLabel("Preview"));
        panel.add(Ui.gap(8));
        // Stored so the text-field callbacks can change the rank line in place without a full
        // rebuild, which would lose field focus.
        previewPlate = plateFor(data).scale(2)
                .maxWidth(320).name(Text2.localPlayerName())
                .rank(activeRankLine()).privacy(data.privacy);
        panel.add(Flow.row().size(Size.fill(), Size.content())
                .main(Flow.Main.CENTER).add(previewPlate));
        col.add(panel);

        col.add(Ui.gap(16));
        Flow buttons = Flow.row().size(Size.fill(), Size.content()).gap(10);
        buttons.add(Ui.greenButton("Save", this::save)
                .size(Size.fill(1), Size.fixed(36)));
        buttons.add(Ui.redButton("Clear", this::clear)
                .size(Size.fill(1), Size.fixed(36)));
        col.add(buttons);
        col.add(Ui.gap(8));
        return col;
    }

    // ── Rank selector ───────────────────────────────────────────────────────

    /** A single selectable rank pill; the active one fills with the accent. */
    private Flow rankPill(Rank rank) {
        // The preset picked in the grid only counts when no custom rank is set.
        boolean active = pendingCustomRank.isBlank() && rank == pendingRank;
        String label = rank == Rank.NONE ? "None" : rank.displayName;
        Flow p = Flow.row().size(Size.fill(1), Size.fixed(30))
                .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                .animId("town.rank." + rank.name())
                .add(Label.of(label, active ? Theme.accent() : 0xFF9A9BA1).shadow(false));
        if (active) {
            p.background(Theme.alpha(Theme.accent(), 0.16f)).border(Theme.accent());
        } else {
            p.background(0xFF222327).border(0xFF34353A)
             .hover(0xFF222327, Theme.accent());
        }
        // Picking a preset wipes the custom rank, since a custom rank would otherwise override it,
        // then rebuilds to restyle every pill.
        p.silent().onClick(() -> { Sounds.tick(); pendingRank = rank; pendingCustomRank = ""; s.refreshKeepScroll(); });
        return p;
    }

    // ── Preview & persistence ───────────────────────────────────────────────

    /** The rank line shown in the preview: a custom rank, otherwise the preset. */
    private String activeRankLine() {
        // Blank or whitespace-only custom text falls back to the preset, the same rule rankPill
        // uses to highlight the preset.
        if (pendingCustomRank != null && !pendingCustomRank.isBlank())
            return PlayerData.formatRank(pendingCustomRank, pendingTown);
        return pendingRank.format(pendingTown);
    }

    /** The full nameplate look - the active plate art, or the user's own
     *  colours / animation on the custom plate. */
    private static NameplatePreview plateFor(PlayerData data) {
        NameplateDesign d = data.design();
        int bg, border, text, accent;
        NameplateAnim anim;
        NameplateFrame frame;
        // Custom designs take their colours, animation and frame from the player's own saved
        // fields; every other design carries its own.
        if (d.isCustom()) {
            bg = data.plateBg; border = data.plateBorder;
            text = data.plateText; accent = data.plateAccent;
            anim = NameplateAnim.byName(data.plateAnim);
            frame = NameplateFrame.byName(data.plateFrame);
        } else {
            bg = d.bg; border = d.border; text = d.text;
            accent = d.accent; anim = d.anim; frame = d.frame;
        }
        return new NameplatePreview(frame, anim, bg, border, text, accent).live(true);
    }

    /** Live preview update when the town or rank fields change. */
    private void updatePreview() {
        // Null before the first build, when no preview exists yet.
        if (previewPlate != null) previewPlate.rank(activeRankLine());
    }

    private void save() {
        PlayerData data = PlayerData.get();
        data.townName = pendingTown == null ? "" : pendingTown.trim();
        data.rank = pendingRank;
        // The sanitized values are written back to the pending fields, so the form then shows
        // exactly what was stored.
        data.customRank = PlayerData.sanitizeRank(pendingCustomRank);
        pendingCustomRank = data.customRank;
        data.description = PlayerData.sanitizeDescription(pendingDesc);
        pendingDesc = data.description;
        // Marking the saved description as synced stops the next build from treating it as an
        // outside change.
        lastSyncedDesc = data.description;
        // The data is saved locally before it is pushed, so both hold the same values.
        data.save();
        WavelengthClient.pushLocalPlayerData();
        Sounds.success();
        String line = data.rankLine();
        Popups.success(line.isEmpty() ? "Profile saved." : "Profile saved - " + line);
        // A rebuild is needed to redraw the pills and fields from the new state.
        s.refreshKeepScroll();
    }

    /**
     * Clears both the tab state and the stored profile; plate colours and privacy are left alone.
     */
    private void clear() {
        pendingTown = "";
        pendingRank = Rank.NONE;
        pendingCustomRank = "";
        pendingDesc = "";
        // An empty string, not null, so the next build sees the now-empty saved description as
        // already synced.
        lastSyncedDesc = "";
        PlayerData data = PlayerData.get();
        data.townName = "";
        data.rank = Rank.NONE;
        data.customRank = "";
        data.description = "";
        data.save();
        WavelengthClient.pushLocalPlayerData();
        Sounds.negative();
        Popups.info("Profile cleared.");
        s.refreshKeepScroll();
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private static Label fieldLabel(String text) {
        return Label.of(text, 0xFFCFD0D6);
    }

    /** Ranks offered in the picker - every selectable rank, with Developer first
     *  and reserved for the developer. */
    private static List<Rank> rankOptions() {
        List<Rank> opts = new ArrayList<>(List.of(Rank.selectable()));
        Minecraft mc = Minecraft.getInstance();
        // Developer is offered only to the player whose UUID matches DEV_UUID, and goes to the
        // front of the grid; with no player loaded, the list is just the selectable ranks.
        if (mc.player != null && DEV_UUID.equals(mc.player.getUUID()))
            opts.add(0, Rank.DEVELOPER);
        return opts;
    }

    /** Split a list into fixed-size rows, for wrapping a rank grid. */
    private static <T> List<List<T>> rows(List<T> items, int perRow) {
        List<List<T>> out = new ArrayList<>();
        // subList returns views of items, which is fine here because the list is built fresh and
        // never changed afterwards.
        for (int i = 0; i < items.size(); i += perRow)
            out.add(items.subList(i, Math.min(i + perRow, items.size())));
        return out;
    }
}
