/*
 * Builds the Settings tab of the Wavelength screen: a row of category tabs and one panel whose
 * contents depend on the selected category. Each build recomputes the visible categories from
 * server module state and the player's permission, and falls back to the first one if the stored
 * choice has gone. Local options edit the shared WavelengthConfig and save it. Module switches
 * only send a request packet to the server. Keybind rows set the static listening field, and
 * captureKey then applies the next key press to that mapping.
 */
package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.WavelengthClient;
import com.zalbevio.wavelength.client.ServerModules;
import com.zalbevio.wavelength.client.ui.Flow;
import com.zalbevio.wavelength.client.ui.Insets;
import com.zalbevio.wavelength.client.ui.Keys;
import com.zalbevio.wavelength.client.ui.Label;
import com.zalbevio.wavelength.client.ui.Size;
import com.zalbevio.wavelength.client.ui.Sounds;
import com.zalbevio.wavelength.client.ui.TexIcon;
import com.zalbevio.wavelength.client.ui.Text2;
import com.zalbevio.wavelength.client.ui.Theme;
import com.zalbevio.wavelength.client.ui.Toggle;
import com.zalbevio.wavelength.client.ui.Ui;
import com.zalbevio.wavelength.client.ui.Widget;
import com.zalbevio.wavelength.config.WavelengthConfig;

import java.util.function.BooleanSupplier;

/**
 * Settings tab. Local client config plus keybinds plus, for players who may
 * manage modules, server modules and the recent operator actions.
 */
final class WlSettingsTab extends WlTab {

    /**
     * Shared config instance; every toggle, stepper and choice writes its fields directly and then
     * saves.
     */
    private final WavelengthConfig cfg = WavelengthConfig.get();
    /**
     * Name of the selected category; it must match one of the switch labels in build, and "Toasts"
     * is always present in categories().
     */
    private String cat = "Toasts";

    WlSettingsTab(WavelengthScreen s) { super(s); }

    /**
     * Toasts, Nearby and Keys are always listed, with Toasts first. Nameplates depends on its
     * module. Modules and Audit need the manage permission on a server. The list is rebuilt on
     * every build, so these tabs disappear as soon as that state changes.
     */
    private java.util.List<String> categories() {
        java.util.List<String> out = new java.util.ArrayList<>();
        out.add("Toasts"); out.add("Nearby");
        if (ServerModules.isEnabled(com.zalbevio.wavelength.common.data.WlModule.NAMEPLATES)) out.add("Nameplates");
        out.add("Keys");
        if (canManageModules()) out.add("Modules");
        // Audit only shows once something has been recorded.
        if (canManageModules() && !com.zalbevio.wavelength.client.ClientAuditLog.isEmpty()) out.add("Audit");
        return out;
    }

    /**
     * onServer() is checked first, so the permission is only queried while connected to a server.
     */
    private static boolean canManageModules() {
        return onServer() && can(com.zalbevio.wavelength.common.data.WlPermission.MANAGE_MODULES);
    }

    @Override Widget<?> build() {
        java.util.List<String> cats = categories();
        // If the stored category is no longer offered (for example Modules after losing the
        // permission), it resets to the first entry, which is always Toasts.
        if (!cats.contains(cat)) cat = cats.get(0);
        Flow col = Flow.column().size(Size.fill(), Size.content()).gap(0);
        col.add(title("Settings"));
        col.add(Ui.gap(16));
        col.add(catTabs(cats));
        col.add(Ui.gap(12));

        Flow panel = Ui.panel().padding(Insets.of(16, 16, 16, 16)).gap(9);
        // Default also covers "Toasts" itself, so any unexpected name still shows a valid panel.
        switch (cat) {
            case "Nearby"     -> buildNearby(panel);
            case "Nameplates" -> buildNameplates(panel);
            case "Keys"       -> buildKeys(panel);
            case "Modules"    -> buildModules(panel);
            case "Audit"      -> buildAudit(panel);
            default           -> buildToasts(panel);
        }
        col.add(panel);
        col.add(Ui.gap(8));
        return col;
    }

    // Key mapping waiting for a new key, or null.
    private static net.minecraft.client.KeyMapping listening = null;

    /** Capture a key press into the key being rebound. False if none. */
    static boolean captureKey(int keyCode) {
        // False tells the caller no rebind was pending, so the key can be handled normally.
        if (listening == null) return false;
        net.minecraft.client.KeyMapping kb = listening;
        // The pending mapping is cleared before the key is examined, so every path out, including
        // Esc, ends listening mode.
        listening = null;
        // Esc leaves the binding unchanged but still returns true, so the key is consumed.
        if (keyCode == Keys.ESCAPE) { Sounds.negative(); return true; } // Esc = cancel
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (keyCode == Keys.DELETE || keyCode == Keys.BACKSPACE) {
            // Delete / Backspace clears the binding.
            kb.setKey(com.mojang.blaze3d.platform.InputConstants.UNKNOWN);
        } else {
            kb.setKey(com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD.getOrCreate(keyCode));
        }
        // Rebuilds Minecraft's key-to-mapping lookup so the new key takes effect, and saving
        // options writes the binding to disk.
        net.minecraft.client.KeyMapping.resetMapping();
        mc.options.save();
        Sounds.tick();
        return true;
    }

    private void buildKeys(Flow p) {
        p.add(sectionLabel("Keybinds"));
        p.add(hint("Click a key to rebind. Esc cancels, Delete clears."));
        p.add(Ui.hline(0xFF2C2D32));
        p.add(keyRow("Open Menu",          WavelengthClient.menuKey));
        p.add(keyRow("Quick New Project",  WavelengthClient.quickProjectKey));
        // The PVP row is only shown when the PVP module is on, but conflicts() still checks pvpKey
        // either way.
        if (ServerModules.isEnabled(com.zalbevio.wavelength.common.data.WlModule.PVP))
            p.add(keyRow("Toggle PVP Mode",    WavelengthClient.pvpKey));
    }

    private Flow keyRow(String label, net.minecraft.client.KeyMapping kb) {
        // Identity comparison against the static field, which keeps its value across the rebuild
        // triggered by refreshKeepScroll.
        boolean waiting = listening == kb;
        boolean unbound = kb.isUnbound();
        // Unbound keys are never reported as conflicting.
        boolean conflict = !unbound && conflicts(kb);
        String text = waiting ? "Press a key\u2026"
                : unbound ? "Unbound" : kb.getTranslatedKeyMessage().getString();
        // Colour priority is waiting, then conflict, then unbound, then normal; the border follows
        // the same order without the unbound case.
        int fg = waiting ? Theme.accent() : conflict ? 0xFFE0533F
                : unbound ? 0xFF7E7F86 : 0xFFCFD0D6;
        Flow btn = Flow.row().size(Size.fixed(118), Size.fixed(24))
                .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                .background(0xFF222327)
                .border(waiting ? Theme.accent() : conflict ? 0xFFE0533F : 0xFF34353A)
                .hover(0xFF222327, Theme.accent())
                .add(Label.of(text, fg).shadow(false));
        // Clicking stores this mapping as pending and rebuilds, so the row shows the prompt.
        // Clicking another row simply replaces the pending mapping.
        btn.silent().onClick(() -> {
            Sounds.tick();
            listening = kb;
            s.refreshKeepScroll();
        });
        if (conflict) btn.tooltip("Also bound to another Wavelength key.");
        return Flow.row().size(Size.fill(), Size.fixed(26)).cross(Flow.Cross.CENTER).gap(10)
                .add(Label.of(label, 0xFFCFD0D6).width(Size.fill()))
                .add(btn);
    }

    /** True when this key is also assigned to another Wavelength key. */
    private static boolean conflicts(net.minecraft.client.KeyMapping kb) {
        // Null entries are skipped, as are unbound mappings and kb itself. Two mappings conflict
        // when their saveString() values are equal, i.e. both are bound to the same key.
        net.minecraft.client.KeyMapping[] all = { WavelengthClient.menuKey,
                WavelengthClient.quickProjectKey, WavelengthClient.pvpKey };
        for (net.minecraft.client.KeyMapping other : all)
            if (other != null && other != kb && !other.isUnbound()
                    && other.saveString().equals(kb.saveString())) return true;
        return false;
    }

    private void buildAudit(Flow p) {
        p.add(sectionLabel("Recent operator actions"));
        p.add(hint("Module changes and permission grants on this server, newest first."));
        p.add(Ui.hline(0xFF2C2D32));
        java.util.List<com.zalbevio.wavelength.client.ClientAuditLog.Entry> entries =
                com.zalbevio.wavelength.client.ClientAuditLog.recent();
        // Shows a placeholder when recent() returns no entries.
        if (entries.isEmpty()) {
            p.add(Label.of("Nothing recorded yet.", 0xFF56575D));
        } else {
            for (var e : entries) p.add(auditRow(e));
        }
    }

    private Flow auditRow(com.zalbevio.wavelength.client.ClientAuditLog.Entry e) {
        return Flow.column().size(Size.fill(), Size.content()).gap(1)
                .padding(Insets.of(5, 0, 6, 0))
                .add(Label.of(e.action(), 0xFFCFD0D6).width(Size.fill()).ellipsize(true))
                .add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(6)
                        .add(Label.of(e.actor(), Theme.accent()))
                        .add(Label.of(com.zalbevio.wavelength.client.ClientAuditLog.ago(e.at()),
                                0xFF56575D)));
    }

    private void buildModules(Flow p) {
        p.add(sectionLabel("Server modules"));
        p.add(hint("Turn features off for everyone here. Changes apply instantly, no reconnect needed."));
        p.add(Ui.hline(0xFF2C2D32));
        // Every module is listed, including disabled ones, so they can be switched back on here.
        for (com.zalbevio.wavelength.common.data.WlModule m : com.zalbevio.wavelength.common.data.WlModule.values())
            p.add(moduleRow(m));
    }

    private Flow moduleRow(com.zalbevio.wavelength.common.data.WlModule m) {
        // The toggle reads and flips the state held in ServerModules. setModule does not change
        // that state locally; it only sends the request, so the toggle shows the new value once
        // ServerModules itself changes.
        Toggle t = new Toggle(() -> ServerModules.isEnabled(m), () -> setModule(m, !ServerModules.isEnabled(m)))
                .animKey("set.mod." + m.id);
        return Flow.column().size(Size.fill(), Size.content()).gap(1)
                .add(Flow.row().size(Size.fill(), Size.fixed(26)).cross(Flow.Cross.CENTER).gap(10)
                        .add(Label.of(m.displayName, 0xFFCFD0D6).width(Size.fill()))
                        .add(t))
                .add(Label.of(m.description, 0xFF7E7F86).width(Size.fill()).wrap(true));
    }

    private void setModule(com.zalbevio.wavelength.common.data.WlModule m, boolean on) {
        Sounds.tick();
        net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                new com.zalbevio.wavelength.common.network.SyncPacket.ModuleSetC2SPayload(m.id, on));
    }

    // Toasts: master switch, per-kind switches, size, duration, corner, sound.
    private void buildToasts(Flow p) {
        p.add(sectionLabel("Toasts"));
        // Flips are saved through toggleRow. These rows need no rebuild because each Toggle reads
        // its value through the supplier.
        p.add(toggleRow("Enable toasts", () -> cfg.toastsEnabled, () -> cfg.toastsEnabled = !cfg.toastsEnabled));
        p.add(Ui.hline(0xFF2C2D32));
        p.add(sectionLabel("Which toasts"));
        p.add(toggleRow("Feedback (save / error)", () -> cfg.toastFeedback, () -> cfg.toastFeedback = !cfg.toastFeedback));
        // Per-kind switches are hidden while their module is off; the stored config value is left
        // untouched.
        if (ServerModules.isEnabled(com.zalbevio.wavelength.common.data.WlModule.FRIENDS))
            p.add(toggleRow("Friend requests", () -> cfg.toastFriends, () -> cfg.toastFriends = !cfg.toastFriends));
        if (ServerModules.isEnabled(com.zalbevio.wavelength.common.data.WlModule.PROJECTS))
            p.add(toggleRow("Project updates", () -> cfg.toastProjects, () -> cfg.toastProjects = !cfg.toastProjects));
        if (ServerModules.isEnabled(com.zalbevio.wavelength.common.data.WlModule.EVENTS))
            p.add(toggleRow("Event announcements", () -> cfg.toastEvents, () -> cfg.toastEvents = !cfg.toastEvents));
        if (ServerModules.isEnabled(com.zalbevio.wavelength.common.data.WlModule.STATS))
            p.add(toggleRow("Badge unlocks", () -> cfg.toastBadges, () -> cfg.toastBadges = !cfg.toastBadges));
        p.add(toggleRow("Broadcasts", () -> cfg.toastBroadcasts, () -> cfg.toastBroadcasts = !cfg.toastBroadcasts));
        p.add(toggleRow("Updates", () -> cfg.toastUpdates, () -> cfg.toastUpdates = !cfg.toastUpdates));
        p.add(Ui.hline(0xFF2C2D32));
        p.add(sectionLabel("Appearance"));
        // Steps of 10 are clamped to 50–150: at 150, plus gives 160 and is clamped back to 150.
        // The value text is fixed at build time, so commit() rebuilds to show the new number.
        p.add(stepperRow("Size", cfg.toastScale + "%",
                () -> { cfg.toastScale = clamp(cfg.toastScale - 10, 50, 150); commit(); },
                () -> { cfg.toastScale = clamp(cfg.toastScale + 10, 50, 150); commit(); }));
        p.add(stepperRow("Duration", cfg.toastDuration + "%",
                () -> { cfg.toastDuration = clamp(cfg.toastDuration - 10, 50, 200); commit(); },
                () -> { cfg.toastDuration = clamp(cfg.toastDuration + 10, 50, 200); commit(); }));
        // toastCorner is an index into this array: 0 is BR, 1 BL, 2 TR, 3 TL.
        p.add(choiceRow("Position", new String[]{"BR", "BL", "TR", "TL"}, cfg.toastCorner, i -> cfg.toastCorner = i));
        p.add(toggleRow("Sound", () -> cfg.toastSound, () -> cfg.toastSound = !cfg.toastSound));
    }

    // -- Nearby -----------------------------------------------------------
    private void buildNearby(Flow p) {
        p.add(sectionLabel("Nearby players"));
        // Steps of 1 are clamped to 1–10, so minus at 1 stays at 1.
        p.add(stepperRow("Max shown on HUD", String.valueOf(cfg.maxNearbyShown),
                () -> { cfg.maxNearbyShown = clamp(cfg.maxNearbyShown - 1, 1, 10); commit(); },
                () -> { cfg.maxNearbyShown = clamp(cfg.maxNearbyShown + 1, 1, 10); commit(); }));
        p.add(hint("Heads shown on the HUD strip. Doesn't affect the Players tab."));
    }

    // -- Nameplates -------------------------------------------------------
    private void buildNameplates(Flow p) {
        p.add(sectionLabel("Nameplates"));
        p.add(toggleRow("Custom nameplates", () -> cfg.customNameplates,
                () -> cfg.customNameplates = !cfg.customNameplates));
        p.add(toggleRow("Activity tag", () -> cfg.showActivityTag,
                () -> cfg.showActivityTag = !cfg.showActivityTag));
        p.add(toggleRow("Rank above name", () -> cfg.showRankUnderName,
                () -> cfg.showRankUnderName = !cfg.showRankUnderName));
        p.add(toggleRow("Show my nameplate in third person", () -> cfg.showOwnNameplateInF5,
                () -> cfg.showOwnNameplateInF5 = !cfg.showOwnNameplateInF5));
        p.add(hint("Shows your own nameplate in third person only."));
        p.add(hint("With custom nameplates off, everyone shows the vanilla nameplate."));
    }

    // -- Category tabs ------------------------------------------------------
    // Wrap the tabs onto as many rows as needed, so none clip.
    private static final int ROW_W = 488, CAT_GAP = 8, CAT_PAD = 12;
    /**
     * Lays out tabs greedily. Each tab is its text width plus 24, and used adds 8 of gap after
     * each tab. With three 100-wide tabs, used is 324, so a fourth fits (424 ≤ 488). used then
     * becomes 432, and a fifth (532) starts a new row. A trailing grow fills each row's remaining
     * width.
     */
    private Flow catTabs(java.util.List<String> cats) {
        Flow col = Flow.column().size(Size.fill(), Size.content()).gap(CAT_GAP);
        Flow row = null; int used = 0;
        for (String name : cats) {
            int w = Text2.width(name) + CAT_PAD * 2;
            if (row == null || used + w > ROW_W) {
                if (row != null) row.add(Ui.grow());
                row = Flow.row().size(Size.fill(), Size.content()).gap(CAT_GAP);
                col.add(row); used = 0;
            }
            row.add(catTab(name, w));
            used += w + CAT_GAP;
        }
        if (row != null) row.add(Ui.grow());
        return col;
    }
    private Flow catTab(String name, int width) {
        // Style is chosen by comparing against the stored category, which build has already
        // validated.
        boolean active = name.equals(cat);
        Flow r = Flow.row().size(Size.fixed(width), Size.fixed(30))
                .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                .animId("set.cat." + name)
                .add(Label.of(name, active ? Theme.accent() : 0xFF9A9BA1).shadow(false));
        if (active) r.background(Theme.alpha(Theme.accent(), 0.14f)).border(Theme.accent());
        else        r.background(0xFF222327).border(0xFF34353A).hover(0xFF222327, Theme.accent());
        // Switching category rebuilds the whole tab, and build then fills the panel for the new
        // name.
        r.silent().onClick(() -> { Sounds.tick(); cat = name; s.refreshKeepScroll(); });
        return r;
    }

    // -- Row primitives ---------------------------------------------------

    private Flow toggleRow(String label, BooleanSupplier get, Runnable toggle) {
        // The wrapped action saves the config after every flip. The animation key comes from the
        // label text.
        Toggle t = new Toggle(get, () -> { toggle.run(); cfg.save(); })
                .animKey("set.tog." + label);
        return Flow.row().size(Size.fill(), Size.fixed(26)).cross(Flow.Cross.CENTER).gap(10)
                .add(Label.of(label, 0xFFCFD0D6).width(Size.fill()))
                .add(t);
    }

    /**
     * value is a preformatted string captured at build time; the minus and plus actions must
     * trigger a rebuild for it to change.
     */
    private Flow stepperRow(String label, String value, Runnable minus, Runnable plus) {
        return Flow.row().size(Size.fill(), Size.fixed(22)).cross(Flow.Cross.CENTER).gap(8)
                .add(Label.of(label, 0xFFCFD0D6).width(Size.fill()))
                .add(miniBtn(TexIcon.MINUS, minus))
                .add(Flow.row().size(Size.fixed(50), Size.fixed(20))
                        .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                        .add(Label.of(value, 0xFFE9EAEC).shadow(false)))
                .add(miniBtn(TexIcon.PLUS, plus));
    }

    private Flow choiceRow(String label, String[] opts, int sel, java.util.function.IntConsumer onSel) {
        Flow pills = Flow.row().size(Size.fill(), Size.content()).gap(6);
        for (int i = 0; i < opts.length; i++) {
            final int idx = i;
            // A pill is highlighted when its index equals sel; a sel outside 0..length-1
            // highlights none. Selecting stores the index, then saves and rebuilds.
            pills.add(Ui.pill(opts[i], i == sel, () -> { Sounds.tick(); onSel.accept(idx); commit(); })
                    .size(Size.content(), Size.fixed(24)));
        }
        return Flow.column().size(Size.fill(), Size.content()).gap(6)
                .add(Label.of(label, 0xFFCFD0D6))
                .add(pills);
    }

    private Flow miniBtn(net.minecraft.resources.Identifier icon, Runnable onClick) {
        Flow b = Flow.row().size(Size.fixed(18), Size.fixed(18))
                .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                .background(0xFF222327).border(0xFF34353A)
                .hover(0xFF222327, Theme.accent())
                .add(new TexIcon(icon, 10));
        // Plays the tick before running the supplied action, matching the other clickable rows.
        b.silent().onClick(() -> { Sounds.tick(); onClick.run(); });
        return b;
    }

    private static Label sectionLabel(String s) { return Label.of(s, 0xFF8A8B92); }
    private static Widget<?> hint(String s) { return Label.of(s, 0xFF7E7F86).width(Size.fill()).wrap(true); }

    /**
     * Saves before rebuilding, so the rebuilt rows read the values just written. Used where labels
     * are fixed at build time.
     */
    private void commit() { cfg.save(); s.refreshKeepScroll(); }
    /**
     * Bounds v to lo..hi: clamp(40, 50, 150) gives 50 and clamp(160, 50, 150) gives 150.
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
