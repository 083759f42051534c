package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.WavelengthClient;
import com.zalbevio.wavelength.client.ServerModules;
import com.zalbevio.wavelength.client.ui.Flow;
import com.zalbevio.wavelength.client.ui.Icon;
import com.zalbevio.wavelength.client.ui.Insets;
import com.zalbevio.wavelength.client.ui.Keys;
import com.zalbevio.wavelength.client.ui.Label;
import com.zalbevio.wavelength.client.ui.Scroll;
import com.zalbevio.wavelength.client.ui.Size;
import com.zalbevio.wavelength.client.ui.Sounds;
import com.zalbevio.wavelength.client.ui.TexIcon;
import com.zalbevio.wavelength.client.ui.Text2;
import com.zalbevio.wavelength.client.ui.TextField;
import com.zalbevio.wavelength.client.ui.Theme;
import com.zalbevio.wavelength.client.ui.Ui;
import com.zalbevio.wavelength.client.ui.UiContext;
import com.zalbevio.wavelength.client.ui.Widget;
import com.zalbevio.wavelength.client.ui.WlIcons;
import com.zalbevio.wavelength.common.data.AchievementTimeline;
import com.zalbevio.wavelength.common.data.ClientEventCache;
import com.zalbevio.wavelength.common.data.ClientProjectCache;
import com.zalbevio.wavelength.common.data.EventData;
import com.zalbevio.wavelength.common.data.FriendRequests;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.common.data.WlPermission;
import com.zalbevio.wavelength.common.network.ServerModDetector;
import com.zalbevio.wavelength.common.network.SyncPacket;
import com.zalbevio.wavelength.config.WavelengthConfig;
import com.mojang.blaze3d.Blaze3D;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;

public final class WavelengthScreen extends Screen {

    // Fixed design-space window size; it is scaled each frame to fit the
    // real window.
    public static final int WIN_W = 780;
    public static final int WIN_H = 480;
    public static final int SIDEBAR_W = 190;
    public static final int TITLE_H = 28;
    public static final int CONTENT_PAD = 22;
    public static final int CONTENT_MAX = 540;     // the content column's width
    // Design px -> GUI px scale, recomputed every frame.
    private float scale = 1.0f;
    private int canvasW, canvasH;
    // Window rect in design units, set each frame by lerping from the centred
    // restored rect to the whole canvas (maximised).
    private int winX, winY, winW, winH;
    private boolean maxTarget = false;
    private float maxAnim = 0f;          // 0 = restored, 1 = maximised
    private long lastFrameMs = 0L;
    private long lastLiveMs = 0L;
    private boolean mouseHeld = false;

    public enum Tab { PLAYERS, STATS, LEADERBOARD, PROJECTS, EVENTS, FRIENDS, TOWN, NAMEPLATE, TIMELINE, SETTINGS }

    // Remembered across opens of the menu.
    private static Tab lastTab = Tab.PLAYERS;

    public Tab tab;

    // Window root + the swappable content host. contentHost clears + rebuilds
    // on tab/refresh; the title bar + sidebar are fixed.
    private Flow windowRoot;
    private Flow contentHost;
    private Scroll contentScroll;   // wraps the whole content column -> scrolls vertically
    private Flow sidebarNav;
    private Flow sidebarLinks;

    private final UiContext ctx;
    private static final long START_MS = System.currentTimeMillis();
    private Widget<?> modalRoot;          // scrim + centred panel (drawn over the window)
    private Runnable onModalClose;        // runs once when this modal closes (any path)
    private Runnable modalRefresher;      // rebuilds the open modal's body in place
    /**
     * lastModalRefreshMs starts at 0, so the first refresh after a refresher is registered runs on
     * the next eligible frame.
     */
    private long lastModalRefreshMs;      // throttles modalRefresher to ~1Hz
    private TextField focused;

    private final WlPlayersTab playersTab = new WlPlayersTab(this);
    private final WlStatsTab statsTab = new WlStatsTab(this);
    private final WlLeaderboardTab leaderboardTab = new WlLeaderboardTab(this);
    private final WlProjectsTab projectsTab = new WlProjectsTab(this);
    private final WlEventsTab eventsTab = new WlEventsTab(this);
    private final WlFriendsTab friendsTab = new WlFriendsTab(this);
    private final WlTownTab townTab = new WlTownTab(this);
    private final WlNameplateTab nameplateTab = new WlNameplateTab(this);
    private final WlTimelineTab timelineTab = new WlTimelineTab(this);
    private final WlSettingsTab settingsTab = new WlSettingsTab(this);

    /** The open popover (one at a time). */
    private Widget<?> popover;
    /** Its anchor + preferred side — the position is re-resolved every frame,
     *  so a maximize/restore animation moves the popover with its anchor. */
    private Widget<?> popAnchor;
    private boolean popUp;

    public WavelengthScreen() {
        super(Component.literal("Wavelength"));
        this.ctx = new UiContext(null, Minecraft.getInstance().font);
        // Falls back to the first usable tab if the remembered one has been disabled on this
        // server since the last open.
        this.tab = tabEnabled(lastTab) ? lastTab : firstEnabledTab();  // only open a tab we can actually use now
        this.maxTarget = WavelengthConfig.get().menuMaximized;   // restore the user's last size
        // maxAnim starts exactly at its target, so tickWindowAnim has nothing to animate on open.
        this.maxAnim = maxTarget ? 1f : 0f;                      // open in the remembered state (no animation)
    }

    @Override
    protected void init() {
        // Hide the HUD while the menu is open.
        HudManager.setSuppressed(true);
        buildWindow();
    }

    // Scale changes re-init the screen; keep the scroll position across that
    // rebuild.
    @Override
    public void resize(int width, int height) {
        // super.resize re-runs init, which rebuilds the window and creates a new Scroll at offset
        // 0. The new contentScroll then gets the old offset.
        double y = contentScroll != null ? contentScroll.scrollY : 0;
        super.resize(width, height);
        if (contentScroll != null) contentScroll.scrollY = y;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        HudManager.setSuppressed(false);
        // Reset the global UI animation state when the menu closes.
        Widget.clearAnim();
        Widget.releaseDrag();   // never leave a drag latched past the menu's life
        super.onClose();
    }

    /** Fit the 780x480 design window into the real window with a 12px margin
     *  each side, then lerp position/size from the centred restored rect to
     *  the full canvas as maxAnim eases. */
    private void computeTransform() {
        Minecraft mc = Minecraft.getInstance();
        // A GUI scale below 1 is floored to 1 here, so a tiny or zero scale can never blow up or
        // divide the fit factor.
        double gs = Math.max(1.0, mc.getWindow().getGuiScale());
        int realW = mc.getWindow().getWidth(), realH = mc.getWindow().getHeight();
        // The 12 px margin is taken off in real pixels, before the GUI scale is applied, so it
        // stays 12 physical pixels at any GUI scale.
        float sx = (float) ((realW - 2 * 12) / (double) WIN_W);
        float sy = (float) ((realH - 2 * 12) / (double) WIN_H);
        // One uniform factor so the window keeps its 780:480 shape.
        float fit = Math.max(0.1f, Math.min(4.0f, Math.min(sx, sy)));
        // Convert the real-px factor into GUI units.
        this.scale = (float) (fit / gs);
        // The canvas in design units.
        int gcW = Math.round(width / scale);
        // Canvas size in design units: the GUI size divided by scale. With a GUI scale of 2 and a
        // 1920x1080 real window, sx is about 2.43 and sy is 2.2, so fit is 2.2 and scale is 1.1. A
        // 960x540 GUI then becomes a canvas of about 873x491 design units, just over the 780x480
        // window.
        int gcH = Math.round(height / scale);
        canvasW = gcW; canvasH = gcH;

        float t = easeInOut(maxAnim);
        // When the canvas is smaller than the design window, rx and ry go negative, so the
        // restored window overflows the edges evenly on both sides.
        int rx = (gcW - WIN_W) / 2, ry = (gcH - WIN_H) / 2;   // centred restored
        winW = Math.round(lerp(WIN_W, gcW, t));
        winH = Math.round(lerp(WIN_H, gcH, t));
        winX = Math.round(lerp(rx, 0, t));
        winY = Math.round(lerp(ry, 0, t));
    }

    /** Advance the window-size animation toward its target (dt-based). */
    private void tickWindowAnim() {
        long now = System.currentTimeMillis();
        // The first frame has no previous timestamp, so dt is 0 there. Long gaps are capped at 50
        // ms so a stall never makes the window jump straight to its target.
        float dt = lastFrameMs == 0 ? 0f : Math.min(0.05f, (now - lastFrameMs) / 1000f);
        lastFrameMs = now;
        float target = maxTarget ? 1f : 0f;
        // The frame's share of the remaining distance, at 9 per second. At 60 fps, dt is about
        // 0.0167 and k is about 0.15, so each frame closes roughly 15% of the gap. The cap at 1
        // stops overshoot.
        float k = Math.min(1f, dt * 9f);
        maxAnim += (target - maxAnim) * k;
        // An exponential approach never reaches its target exactly, so it snaps once within 0.002
        // and t becomes an exact 0 or 1.
        if (Math.abs(maxAnim - target) < 0.002f) maxAnim = target;
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    /**
     * Quadratic ease-in-out: 0 maps to 0, 0.5 to 0.5 and 1 to 1. At t = 0.25 it gives 0.125, and
     * at t = 0.75 it gives 0.875.
     */
    private static float easeInOut(float t) { return t < 0.5f ? 2 * t * t : 1 - (float) Math.pow(-2 * t + 2, 2) / 2; }

    /** Mouse in DESIGN units (the coords the widget tree hit-tests + draws in). */
    private double mxDesign() { return mouseXRaw() / scale; }
    private double myDesign() { return mouseYRaw() / scale; }

    /** Mouse in GUI-scaled px. */
    private double mouseXRaw() {
        Minecraft mc = Minecraft.getInstance();
        return mc.mouseHandler.xpos() / mc.getWindow().getGuiScale();
    }
    private double mouseYRaw() {
        Minecraft mc = Minecraft.getInstance();
        return mc.mouseHandler.ypos() / mc.getWindow().getGuiScale();
    }

    // ---- window chrome ----

    /** Build (or rebuild) the fixed-size window tree: title bar + sidebar +
     *  the content host (filled per-tab). */
    public void buildWindow() {
        windowRoot = Flow.column()
                .size(Size.fixed(WIN_W), Size.fixed(WIN_H))
                .background(0xFF1B1C1F);

        windowRoot.add(buildTitleBar());

        Flow body = Flow.row().size(Size.fill(), Size.fill());
        body.add(buildSidebar());

        // contentHost hugs its tab body (natural height, may be taller than the
        // viewport); the outer Scroll clips to the viewport and scrolls the whole
        // column.
        contentHost = Flow.column().size(Size.fill(), Size.content())
                .padding(Insets.of(22, 26, 40, 26));
        // A fixed 540-wide column centred in the content area.
        Flow contentCol = Flow.column().size(Size.fill(), Size.content())
                .cross(Flow.Cross.CENTER)
                .add(Flow.column().size(Size.fixed(CONTENT_MAX), Size.content()).add(contentHost));
        contentScroll = new Scroll(contentCol);
        Flow contentArea = Flow.column().size(Size.fill(), Size.fill())
                .background(0xFF1B1C1F).add(contentScroll);
        body.add(contentArea);

        windowRoot.add(body);

        refreshContent();
    }

    /** Title bar: brand + version on the left; maximize + close controls on the
     *  right, pushed there by the grow widget between them. */
    private Flow buildTitleBar() {
        Flow bar = Flow.row().size(Size.fill(), Size.fixed(TITLE_H))
                .background(0xFF1A1B1E)
                .cross(Flow.Cross.CENTER).padding(Insets.of(0, 6, 0, 12));

        bar.add(Flow.row().size(Size.fixed(6), Size.fixed(1)));
        bar.add(Label.of("Wavelength", 0xFFE9EAEC).vPad(2));
        bar.add(Flow.row().size(Size.fixed(7), Size.fixed(1)));
        // Only the part of the version before "+" is shown. The part after it is read by mcVersion
        // as the game version.
        bar.add(Label.of("v" + modVersion().split("\\+")[0], 0xFF7E7F86).vPad(2));
        bar.add(Ui.grow());

        // Maximize / restore toggle, styled like the close button.
        Identifier maxIcon = maxTarget ? TexIcon.RESTORE : TexIcon.MAXIMIZE;
        Flow maxBtn = Flow.row().size(Size.fixed(38), Size.fixed(TITLE_H))
                .noAnim().main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                .hover(0xFF26272B, 0).onClick(this::toggleMaximize)
                .add(new TexIcon(maxIcon, 11));
        bar.add(maxBtn);

        // Close button: transparent, red fill on hover.
        Flow closeBtn = Flow.row().size(Size.fixed(38), Size.fixed(TITLE_H))
                .noAnim().main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                .hover(0xFFE0533F, 0).onClick(this::onClose)
                .add(new TexIcon(TexIcon.X, 11));
        bar.add(closeBtn);
        return bar;
    }

    /** Left sidebar: section label, the tab nav, shortcut links, and a bottom
     *  footer with the Wavelength and MC versions. */
    private Flow buildSidebar() {
        Flow side = Flow.column().size(Size.fixed(SIDEBAR_W), Size.fill())
                .background(0xFF161719);

        side.add(Flow.column().size(Size.fill(), Size.content())
                .padding(Insets.of(14, 14, 8, 14))
                .add(Label.of("MENU", 0xFF6E6F76)));

        sidebarNav = Flow.column().size(Size.fill(), Size.content())
                .padding(Insets.horizontal(8)).gap(2);
        fillNav();
        side.add(sidebarNav);

        // flex-push: header/nav stay top-packed, links + footer go to the bottom.
        side.add(Ui.grow());

        sidebarLinks = Flow.column().size(Size.fill(), Size.content())
                .padding(Insets.horizontal(8)).gap(1);
        fillLinks();
        side.add(sidebarLinks);

        side.add(Flow.column().size(Size.fill(), Size.fixed(8)));
        side.add(Ui.hline(0xFF34353A));
        Flow foot = Flow.column().size(Size.fill(), Size.content())
                .cross(Flow.Cross.CENTER).padding(Insets.of(12, 16, 14, 16)).gap(3);
        foot.add(Label.of("Wavelength v" + modVersion().split("\\+")[0], 0xFF56575D));
        foot.add(Label.of("MC " + mcVersion() + " [NeoForge]", 0xFF56575D));
        side.add(foot);
        return side;
    }

    /** The sidebar navigation — rebuilt rather than built once, because which
     *  tabs show depends on the server modules and the player's permissions,
     *  and both can change while the menu is open. */
    private void fillNav() {
        // The sidebar links have their own gates; re-evaluate them too.
        fillLinks();
        sidebarNav.clear();
        for (Tab section : Tab.values()) {
            // Settings is reached from the links block, not the tab list.
            if (!tabEnabled(section) || section == Tab.SETTINGS) continue;
            boolean active = section == tab;
            Flow item = Flow.row().size(Size.fill(), Size.fixed(25))
                    .cross(Flow.Cross.CENTER).gap(9).padding(Insets.horizontal(10))
                    // Stable key so the item's animation state survives rebuilds.
                    .animId("nav." + section.name());
            if (active) {
                item.background(Theme.alpha(Theme.accent(), 0.13f)).accentLeft(Theme.accent(), 3);
            } else {
                item.hover(0x18FFFFFF, 0);
            }
            item.onClick(() -> selectTab(section));
            int col = active ? Theme.accent() : 0xFFC3C4CA;
            item.add(new Icon(tabIcon(section), 14).color(col));
            item.add(Label.of(label(section), col));
            String badge = badge(section);
            if (badge != null) {
                item.add(Ui.grow());
                item.add(Label.of(badge, 0xFF6E6F76));
            }
            sidebarNav.add(item);
        }
    }

    private Flow navLink(Identifier icon, String label, Runnable onClick) {
        return Flow.row().size(Size.fill(), Size.fixed(20))
                .cross(Flow.Cross.CENTER).gap(8).padding(Insets.horizontal(9))
                .hover(0x12FFFFFF, 0).onClick(onClick)
                .add(new Icon(icon, 12).color(0xFF9A9BA1))
                .add(Label.of(label, 0xFF9A9BA1));
    }

    /** The sidebar icon for a tab. */
    private static Identifier tabIcon(Tab section) {
        return switch (section) {
            case PLAYERS -> WlIcons.PLAYERS;
            case STATS -> WlIcons.STATS;
            case LEADERBOARD -> WlIcons.TROPHY;
            case PROJECTS -> WlIcons.PROJECTS;
            case EVENTS -> WlIcons.CALENDAR;
            case FRIENDS -> WlIcons.FRIENDS;
            case TOWN -> WlIcons.TOWN;
            case NAMEPLATE -> WlIcons.RANK;
            case TIMELINE -> WlIcons.TIMELINE;
            case SETTINGS -> WlIcons.SETTINGS;
        };
    }

    // A single window-level popover, drawn above the window. One slot:
    // opening a new one replaces it.

    public void openPopover(Widget<?> w, Widget<?> anchor, boolean up) {
        this.popover = w;
        this.popAnchor = anchor;        // resolved per frame (follows resize)
        this.popUp = up;
        // popCloseAt is 0 when no delayed close is pending. Both fields must be cleared together,
        // or a stale after-callback could run against a new popover.
        this.popCloseAt = 0;            // reopening cancels a pending delayed close
        this.popClosePost = null;
    }

    public void closePopover() {
        popover = null;
        popAnchor = null;
        popCloseAt = 0;
        popClosePost = null;
    }

    public boolean popoverOpen() { return popover != null; }

    /** Delayed close: the popover stays up for ~150ms so the cursor can
     *  sweep from the trigger into it. Reopening via openPopover cancels it.
     *  {@code after} runs once the close actually fires. */
    public void closePopoverSoon(Runnable after) {
        popCloseAt = System.currentTimeMillis() + 150;
        popClosePost = after;
    }

    private long popCloseAt = 0;
    private Runnable popClosePost;
    /** Maximum tooltip box width. */
    private static final int TOOLTIP_MAX_W = 200;

    /** Px available for a modal's scrolled body: window height minus chrome. */
    public int modalBodyMax() { return Math.max(120, winH - 150); }
    /** Current window height in design units. */
    public int modalViewportHeight() { return winH; }

    /** Rebuild the active tab body and reset the scroll to the top. */
    public void refreshContent() {
        if (contentHost == null) return;
        closePopover();
        rebuildBody(false);
    }

    /** Rebuild the active tab body but keep the scroll position. */
    public void refreshKeepScroll() {
        if (contentHost == null) return;
        closePopover();
        rebuildBody(true);
    }

    /** Clear + rebuild the content body. Any drag is released first, since
     *  the rebuild discards the widget that may own it. */
    private void rebuildBody(boolean preserveScroll) {
        if (contentHost == null) return;
        Widget.releaseDrag();
        // The offset is read before clear(), because clearing and re-adding the body can move the
        // scroll offset.
        double y = contentScroll != null ? contentScroll.scrollY : 0;
        contentHost.clear();
        contentHost.add(buildTabBody());
        // The restore comes after the new body is added. The scroller clamps against its content
        // on its own terms, if at all.
        if (contentScroll != null) contentScroll.scrollY = preserveScroll ? y : 0;
    }

    /** Set by sync handlers when cached data changes; lets the next
     *  liveRefresh rebuild without waiting for the idle interval. */
    private static volatile boolean dataDirty = false;
    private static final long IDLE_REBUILD_MS = 2000;

    /** Throttled background rebuild of the open tab so it shows fresh data. */
    private void liveRefresh() {
        // Rebuilding tears down widgets, so only rebuild while nothing is
        // focused, popped open or shown as a modal.
        if (focused != null || popover != null || modalRoot != null) return;
        // Never rebuild mid-press: the rebuild would drop the widget the
        // press is acting on.
        if (mouseHeld) return;
        // Ticking tabs rebuild every 500ms; the others rebuild as soon as
        // data is marked dirty, otherwise every 2s.
        long now = System.currentTimeMillis();
        // An interval of 0 when dirty means the very next frame rebuilds. The flag is cleared only
        // when a rebuild actually runs, so a change that arrives while a field is focused or the
        // mouse is held is not lost.
        long interval = tickingTab(tab) ? 500 : (dataDirty ? 0 : IDLE_REBUILD_MS);
        if (now - lastLiveMs < interval) return;
        lastLiveMs = now;
        dataDirty = false;
        // fillNav also refills the links, so a broadcast permission change shows up here too.
        fillNav();  // a permission or module change must reach the nav without a reopen
        rebuildBody(true);  // keep the tab scroll
    }

    public void selectTab(Tab t) {
        if (t == tab) return;
        Sounds.tab();       // sound on an actual tab change only
        tab = t;
        lastTab = t;
        closePopover();
        closeModal();
        // Refresh nav so the active highlight follows.
        fillNav();
        refreshContent();
    }

    private Widget<?> buildTabBody() {
        return switch (tab) {
            case PLAYERS -> playersTab.build();
            case STATS -> statsTab.build();
            case LEADERBOARD -> leaderboardTab.build();
            case PROJECTS -> projectsTab.build();
            case EVENTS -> eventsTab.build();
            case FRIENDS -> friendsTab.build();
            case TOWN -> townTab.build();
            case NAMEPLATE -> nameplateTab.build();
            case TIMELINE -> timelineTab.build();
            case SETTINGS -> settingsTab.build();
        };
    }

    // ---- modal (scrim + centred panel over the window) ----

    /** Show a centred modal above the window; clicking the scrim closes it.
     *  {@code onClose} runs once when it closes. */
    public void openModal(Widget<?> panel, Runnable onClose) {
        onModalClose = onClose;
        modalRefresher = null;
        // The scrim is sized to the window at open time and re-arranged to the current window
        // every frame.
        Flow scrim = Flow.column()
                .size(Size.fixed(winW), Size.fixed(winH))
                .background(0x8C000000)
                .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER);
        // The panel is a child of the scrim, so whether a click on the panel also triggers this
        // close depends on how Flow handles mouseDown.
        scrim.onClick(this::closeModal);
        scrim.add(panel);
        // Opening a modal replaces any open one without calling the old onClose.
        modalRoot = scrim;
    }

    /** Register a ~1Hz body refresher for the open modal so its data stays
     *  live. Cleared by closeModal(). */
    public void setModalRefresher(Runnable refresher) {
        this.modalRefresher = refresher;
    }

    /** Run the open modal's refresher ~1Hz. Defers to focus/popover/press. */
    private void modalRefresh() {
        if (modalRoot == null || modalRefresher == null) return;
        if (focused != null || popover != null) return;
        if (mouseHeld) return;
        long now = System.currentTimeMillis();
        // The same deferrals as liveRefresh apply here, except an open modal: the modal is what
        // gets refreshed.
        if (now - lastModalRefreshMs < 1000L) return;
        lastModalRefreshMs = now;
        modalRefresher.run();
    }

    /** Open a player's profile modal — the entry point other tabs use to show
     *  the same profile the Players tab does. */
    public void openPlayerProfile(UUID uuid, String nameHint) {
        if (uuid == null) return;
        playersTab.openPlayerModal(uuid, nameHint);
    }

    public void closeModal() {
        if (modalRoot == null) return;
        modalRoot = null;
        modalRefresher = null;
        // onModalClose is cleared before it runs, so a callback that opens or closes another modal
        // cannot run it twice or clear the new one's callback.
        Runnable r = onModalClose;
        onModalClose = null;
        if (r != null) r.run();
    }

    // ---- modals ----

    /** The broadcast composer: a message sent as a popup to every player on
     *  the server. */
    private void openBroadcastModal() {
        final String[] msg = {""};
        Flow panel = Flow.column()
                .size(Size.fixed(420), Size.content())
                .background(0xFF1B1C1F)
                .border(0xFF34353A);
        Flow head = Flow.row().size(Size.fill(), Size.content()).gap(12).padding(Insets.of(16)).cross(Flow.Cross.CENTER);
        head.add(Label.of("Broadcast Message", 0xFFB98CF0));
        head.add(Ui.grow());
        head.add(Flow.row().size(Size.fixed(22), Size.fixed(22)).main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                .hover(0xFFE0533F, 0).onClick(this::closeModal).add(new TexIcon(TexIcon.X, 10)));
        panel.add(head);
        panel.add(Ui.hline(0xFF2A2B2F));

        Flow body = Flow.column().size(Size.fill(), Size.content()).gap(10).padding(Insets.of(16));
        // The text is capped at 256 characters by the field itself.
        body.add(Label.of("Sent as a popup to every player on the server.", 0xFF7E7F86).width(Size.fill()).wrap(true));
        body.add(new TextField().multiline(true).placeholder("Type your announcement...").maxLength(256)
                .onChange(v -> msg[0] = v).size(Size.fill(), Size.fixed(82)));
        panel.add(body);

        panel.add(Ui.hline(0xFF2A2B2F));
        Flow foot = Flow.row().size(Size.fill(), Size.content()).gap(10).padding(Insets.of(14, 16, 16, 16));
        foot.add(Ui.greenButton("Send", () -> {
            // A message that is null or only whitespace is refused before anything is sent.
            String m = msg[0] == null ? "" : msg[0].strip();
            if (m.isEmpty()) { Popups.warn("Enter a message first."); return; }
            try {
                ClientPacketDistributor.sendToServer(new SyncPacket.BroadcastC2SPayload(m));
                Popups.success("Broadcast sent.");
            } catch (Exception e) { Popups.error("Couldn't send the broadcast."); }
            // The modal closes whether the send succeeded or failed.
            closeModal();
        }).size(Size.fill(1), Size.fixed(34)))
                .add(Ui.neutralButton("Cancel", this::closeModal).size(Size.fill(1), Size.fixed(34)));
        panel.add(foot);

        openModal(panel, null);
    }

    // ---- tooltip layer ----

    /** Draw the tooltip near its anchor: below-right, flipped above when it
     *  would pass the window's bottom edge, then clamped inside the window.
     *  The first source line is drawn as the title. */
    private void drawTooltip(UiContext canvas) {
        final int PAD_X = 6, PAD_Y = 4, LG = 2;
        int lh = canvas.fontHeight();
        // Wrap each "\n"-separated line to the width cap.
        List<String> lines = new ArrayList<>();
        List<Boolean> title = new ArrayList<>();
        // The -1 limit keeps trailing empty lines, so a tooltip ending in "\n" keeps its blank
        // last line.
        String[] rawLines = canvas.tooltip.split("\n", -1);
        for (int li = 0; li < rawLines.length; li++) {
            for (String l : Text2.wrap(rawLines[li], TOOLTIP_MAX_W - PAD_X * 2)) {
                lines.add(l);
                // Every wrapped piece of the first source line counts as title text, not just its
                // first piece.
                title.add(li == 0);
            }
        }
        int bw = 0;
        for (String l : lines) bw = Math.max(bw, canvas.textWidth(l));
        bw += PAD_X * 2;
        // The height is the padding plus the line heights plus a gap between each pair of lines.
        // For 3 lines with a 9 px font: 8 + 27 + 4 = 39.
        int bh = PAD_Y * 2 + lines.size() * lh + (lines.size() - 1) * LG;
        int x = canvas.tooltipX + 10;
        int y = canvas.tooltipY + 12;
        // The tooltip flips above the cursor only when it would cross the bottom edge. The clamps
        // below then keep it inside the window on every side.
        if (y + bh > winY + winH - 2) y = canvas.tooltipY - bh - 4;
        x = Math.max(winX + 2, Math.min(x, winX + winW - bw - 2));
        y = Math.max(winY + 2, Math.min(y, winY + winH - bh - 2));
        canvas.rect(x, y, bw, bh, 0xF0151619);
        canvas.border(x, y, bw, bh, 0xFF34353A);
        int ty = y + PAD_Y;
        for (int i = 0; i < lines.size(); i++) {
            canvas.text(lines.get(i), x + PAD_X, ty,
                    title.get(i) ? 0xFFE9EAEC : 0xFF6E6F76, true);
            ty += lh + LG;
        }
    }

    public boolean modalOpen() { return modalRoot != null; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        tickWindowAnim();        // ease maximize/restore toward its target
        // The delayed close fires at the start of a frame, before liveRefresh. The popover is
        // closed first so that a callback which opens a new popover is not wiped out straight
        // after.
        if (popCloseAt != 0 && System.currentTimeMillis() >= popCloseAt) {
            popCloseAt = 0;
            // The callback is detached before it runs, so it fires at most once even if it closes
            // or reopens a popover itself.
            Runnable after = popClosePost; popClosePost = null;
            closePopover();
            if (after != null) after.run();
        }
        // Refreshes run before computeTransform and the arrange calls, so rebuilt widgets get laid
        // out in the same frame.
        liveRefresh();           // throttled background refresh of the open tab
        modalRefresh();          // poll the open modal's body ~1Hz
        computeTransform();

        // Dim the world behind the window.
        g.fill(0, 0, width, height, 0xB0000000);

        UiContext r = freshCtx(g);

        // Render the design-space tree under one scale matrix.
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(scale, scale);                                  // design px -> GUI px
        windowRoot.arrange(winX, winY, winW, winH);                // window occupies its (animated) slot
        windowRoot.render(r);

        // The anchor's x, y, w and h are read after windowRoot.arrange, so they hold this frame's
        // positions.
        if (popover != null && popAnchor != null) {
            // The popover is right-aligned to its anchor's right edge, 2 units above or below the
            // anchor. It is then clamped 4 units inside the window, and the clamp wins over
            // staying beside the anchor.
            int pw = popover.resolveWidth(winW), ph = popover.resolveHeight(pw, winH);
            // Anchor re-resolved this frame — follows a maximize/restore.
            int px = popAnchor.x + popAnchor.w - pw;
            int py = popUp ? popAnchor.y - ph - 2 : popAnchor.y + popAnchor.h + 2;
            // Clamp into the window.
            px = Math.max(winX + 4, Math.min(px, winX + winW - pw - 4));
            py = Math.max(winY + 4, Math.min(py, winY + winH - ph - 4));
            popover.arrange(px, py, pw, ph);
            r.rect(px - 5, py - 4, pw + 10, ph + 10, 0x2E000000);   // soft halo
            r.rect(px - 2, py - 2, pw + 4, ph + 6, 0x59000000);     // bg pad
            // The window's tooltip is dropped while a popover is drawn over it.
            r.tooltip = null;
            popover.render(r);
        }

        // The modal renders clipped to the window rect, with hover scaling off.
        if (modalRoot != null) {
            modalRoot.arrange(winX, winY, winW, winH);
            r.clipPush(winX, winY, winW, winH);
            // This is a global static flag, so it must be reset straight after the modal's render.
            // Otherwise hover scaling would stay off in the window on the next frame.
            Widget.suppressHoverScale = true;
            // Tooltips from the window underneath are dropped, so only a tooltip set by the modal
            // itself gets drawn.
            r.tooltip = null;
            modalRoot.render(r);
            Widget.suppressHoverScale = false;
            r.clipPop();
        }
        // The tooltip is drawn last but still inside the scaled pose, so its coordinates are
        // design units, just like the widgets.
        if (r.tooltip != null) drawTooltip(r);
        pose.popMatrix();

        // 1px window border in GUI px, darkened with the scrim while a modal is open.
        int bx0 = (int) Math.floor(winX * scale), by0 = (int) Math.floor(winY * scale);
        int bx1 = (int) Math.ceil((winX + winW) * scale), by1 = (int) Math.ceil((winY + winH) * scale);
        int edge = 0xFF34353A;
        g.fill(bx0, by0, bx1, by0 + 1, edge);
        g.fill(bx0, by1 - 1, bx1, by1, edge);
        g.fill(bx0, by0, bx0 + 1, by1, edge);
        g.fill(bx1 - 1, by0, bx1, by1, edge);
        // The same edges are painted again with the modal scrim colour, so the border darkens just
        // as the window interior does.
        if (modalRoot != null) {
            int scrim = 0x8C000000;
            g.fill(bx0, by0, bx1, by0 + 1, scrim);
            g.fill(bx0, by1 - 1, bx1, by1, scrim);
            g.fill(bx0, by0, bx0 + 1, by1, scrim);
            g.fill(bx1 - 1, by0, bx1, by1, scrim);
        }
    }

    /** Build the per-frame UI context with design-space mouse coords + run-clock time. */
    private UiContext freshCtx(GuiGraphicsExtractor g) {
        UiContext r = new UiContext(g, this.font);
        r.mouseX = (int) mxDesign();
        r.mouseY = (int) myDesign();
        r.time = (System.currentTimeMillis() - START_MS) / 1000f;
        return r;
    }

    // ---- input ----

    /** Toggle between maximised and restored; the animation picks it up next
     *  frame. */
    private void toggleMaximize() {
        maxTarget = !maxTarget;
        // Persist so the window reopens in the user's last chosen state.
        WavelengthConfig cfg = WavelengthConfig.get();
        cfg.menuMaximized = maxTarget;
        // Saved on every toggle, so the next open starts in this state with no animation.
        cfg.save();
        // Refresh the button icon (restore vs maximise differ) — child 0 is the title bar.
        if (windowRoot != null && !windowRoot.children.isEmpty()) {
            // Child 0 is replaced instead of rebuilding the whole tree, so the content and its
            // scroll position are kept. This depends on the title bar staying the first child.
            windowRoot.children.set(0, buildTitleBar());
        }
    }

    @Override public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        // Mouse events arrive in GUI-scaled px; the widget tree lives in
        // design space, so convert before hit-testing.
        double dx = e.x() / scale, dy = e.y() / scale;
        int button = e.button();
        mouseHeld = true;
        // Focus goes to the field under the cursor in the modal if one is
        // open, otherwise in the window.
        TextField hit = modalRoot != null ? modalRoot.focusAt(dx, dy) : windowRoot.focusAt(dx, dy);
        if (focused != null && focused != hit) focused.setFocused(false);
        focused = hit;                  // single global focus across tabs
        if (focused != null) focused.setFocused(true);
        if (popover != null) {
            // An outside click closes the popover; an inside click goes to it.
            if (popover.contains(dx, dy)) {
                popover.mouseDown(dx, dy, button);
                return true;
            }
            closePopover();
            // An outside click is consumed once it closes the popover; it is never passed through
            // to the widget underneath.
            return true;
        }
        if (modalRoot != null) { modalRoot.mouseDown(dx, dy, button); return true; }
        windowRoot.mouseDown(dx, dy, button);
        return true;
    }

    @Override public boolean mouseReleased(MouseButtonEvent e) {
        mouseHeld = false;
        // A drag is released on every mouse-up, even when no widget receives the release.
        Widget.releaseDrag();   // end any drag grip anywhere
        // Deliver the release to the top layer.
        Widget<?> top = modalRoot != null ? modalRoot : windowRoot;
        if (top != null) top.mouseUp(e.x() / scale, e.y() / scale, e.button());
        return true;
    }

    /** Route a drag to the widget that owns it (latched at mouseDown) so it
     *  keeps tracking past the widget's bounds. */
    @Override public boolean mouseDragged(MouseButtonEvent e, double relX, double relY) {
        double dx = e.x() / scale, dy = e.y() / scale;
        Widget<?> owner = Widget.dragOwner();
        // Deltas are scaled into design units just like the position, so a dragged widget moves
        // one-for-one with the cursor.
        if (owner != null) return owner.mouseDrag(dx, dy, e.button(), relX / scale, relY / scale);
        Widget<?> top = modalRoot != null ? modalRoot : windowRoot;
        return top != null && top.mouseDrag(dx, dy, e.button(), relX / scale, relY / scale);
    }

    // Only the vertical wheel delta is used; horizontal scroll is ignored.
    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        double dx = mxDesign(), dy = myDesign();
        // The modal takes the wheel when open, otherwise the window.
        Widget<?> top = modalRoot != null ? modalRoot : windowRoot;
        return top != null && top.scroll(dx, dy, sy);
    }

    @Override public boolean charTyped(CharacterEvent e) {
        if (focused != null && focused.charTyped(e.codepoint())) return true;
        return super.charTyped(e);
    }

    @Override public boolean keyPressed(KeyEvent e) {
        int key = e.key();
        // A pending key-bind capture in Settings takes the key first.
        if (WlSettingsTab.captureKey(key)) {
            refreshKeepScroll();
            return true;
        }
        // The menu's own key closes it when no field has focus.
        boolean menuKey = WavelengthClient.menuKey != null
                && WavelengthClient.menuKey.matches(e);
        // Key 41 is never handed to the focused field, so it can always close a layer even while
        // typing.
        if (focused != null && key != Keys.ESCAPE
                && focused.keyPressed(key, Keys.mods(e))) return true;
        // The menu key closes the screen only when no field has focus. While typing, it falls
        // through to the field and the default handling.
        if (key != Keys.ESCAPE && !(menuKey && focused == null)) return super.keyPressed(e);
        // Close the topmost layer first: popover, then modal, then the window.
        if (popover != null) { closePopover(); return true; }
        if (modalRoot != null) { closeModal(); return true; }
        onClose();
        return true;
    }

    // ---- shared context for tabs ----

    public UiContext uiContext() { return ctx; }

    // ---- metadata + nav helpers ----

    public int contentWidth() { return CONTENT_MAX; }

    private static String modVersion() {
        return ModList.get().getModContainerById("wavelength")
                .map(mc -> mc.getModInfo().getVersion().toString())
                .orElse("0.0.0");
    }

    /** Game version from the "+" suffix of the mod version, or "?". */
    private static String mcVersion() {
        String v = modVersion();
        int plus = v.indexOf('+');
        // If the version has no "+", the game version shows as "?".
        return plus >= 0 ? v.substring(plus + 1) : "?";
    }

    private static String label(Tab tab) {
        return switch (tab) {
            case PLAYERS -> "Players";
            case STATS -> "Stats";
            case LEADERBOARD -> "Leaderboard";
            case PROJECTS -> "Projects";
            case EVENTS -> "Events";
            case FRIENDS -> "Friends";
            case TOWN -> "Town";
            case NAMEPLATE -> "Nameplate";
            case TIMELINE -> "Timeline";
            case SETTINGS -> "Settings";
        };
    }

    /** Mark the data dirty and, if the menu is open, refresh the nav and —
     *  when nothing is focused or pressed — the open tab. */
    public static void refreshIfOpen() {
        markDirty();
        Minecraft mc = Minecraft.getInstance();
        // Only an open WavelengthScreen is touched. The dirty flag is still set first, so a later
        // open or refresh can use it.
        if (!(mc.gui.screen() instanceof WavelengthScreen w)) return;
        w.fillNav();
        // The nav always updates, but the body waits while a field is focused or the mouse is
        // held. The dirty flag then covers it on a later liveRefresh.
        if (w.focused == null && !w.mouseHeld) w.refreshKeepScroll();
    }

    /** Forward an event sync to the Events tab. */
    public static void onEventSynced(EventData e) {
        WlEventsTab.onEventSynced(e);
    }

    public static void refreshEventsIfOpen() {
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.gui.screen() instanceof WavelengthScreen w)) return;
        if (w.tab == Tab.EVENTS && w.focused == null && !w.mouseHeld) w.refreshKeepScroll();
    }

    /** A count badge for the sidebar entries that have one, or null when the
     *  count is zero. */
    private static String badge(Tab tab) {
        int n = switch (tab) {
            case PROJECTS -> ClientProjectCache.getAll().size();
            case EVENTS -> ClientEventCache.getActive().size();
            // Incoming friend requests only.
            case FRIENDS -> FriendRequests.incomingCount();
            case TIMELINE -> AchievementTimeline.getProjectEvents().size();
            default -> 0;
        };
        // A zero count returns null, so no badge is shown.
        return n > 0 ? String.valueOf(n) : null;
    }

    // Modules may have been toggled: redirect off a now-disabled tab, re-fill
    // the nav, and rebuild the open tab when nothing is focused or pressed.
    public static void onModulesChanged() {
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.gui.screen() instanceof WavelengthScreen w)) return;
        // When the current tab has been disabled, its popover and modal are closed, since both
        // belong to the old tab's widgets.
        if (!tabEnabled(w.tab)) { w.tab = firstEnabledTab(); w.closePopover(); w.closeModal(); }
        // The open tab's body was built against the old module set, so it
        // needs a rebuild as well as the nav.
        w.fillNav();
        if (w.focused == null && !w.mouseHeld) w.refreshContent();
    }

    /** Sidebar tab → backing module. Players and Settings have none. */
    private static WlModule moduleOf(Tab t) {
        return switch (t) {
            case PLAYERS, SETTINGS -> null;
            case STATS -> WlModule.STATS;
            case LEADERBOARD -> WlModule.LEADERBOARD;
            case PROJECTS -> WlModule.PROJECTS;
            case EVENTS -> WlModule.EVENTS;
            case FRIENDS -> WlModule.FRIENDS;
            case TOWN -> WlModule.TOWN;
            case NAMEPLATE -> WlModule.NAMEPLATES;
            case TIMELINE -> WlModule.TIMELINE;
        };
    }

    // Events is also enabled when Dimension Gates is on.
    private static boolean tabEnabled(Tab t) {
        if (t == Tab.EVENTS)
            return ServerModules.isEnabled(WlModule.EVENTS)
                    || ServerModules.isEnabled(WlModule.DIMENSION_GATES);
        WlModule m = moduleOf(t);
        // Players and Settings map to a null module here, so their visibility rests on
        // ServerModules.isEnabled(null).
        return ServerModules.isEnabled(m);
    }

    /** First enabled tab other than Settings, else Players. */
    private static Tab firstEnabledTab() {
        for (Tab t : Tab.values())
            if (t != Tab.SETTINGS && tabEnabled(t)) return t;
        // Players is the fallback even when it is not itself enabled.
        return Tab.PLAYERS;
    }

    /** Mark the data as changed (called by sync handlers). The rebuild still
     *  waits for the next liveRefresh cycle. */
    public static void markDirty() {
        dataDirty = true;
    }

    /** Tabs whose content depends on live/time-derived state, so they
     *  rebuild on the fast poll. */
    private static boolean tickingTab(Tab t) {
        return switch (t) {
            case PLAYERS,
                 STATS,
                 LEADERBOARD,
                 PROJECTS,
                 EVENTS,
                 TIMELINE
                -> true;
            case FRIENDS, TOWN, NAMEPLATE, SETTINGS -> false;
        };
    }

    /** (Re)build the sidebar link block: Broadcast (only with the broadcast
     *  permission and the server mod present), feature request, bug report,
     *  HUD settings and Settings. */
    private void fillLinks() {
        // fillNav is called from buildSidebar before sidebarLinks exists, so this guard skips that
        // first call. Links are filled once sidebarLinks has been created.
        if (sidebarLinks == null) return;
        sidebarLinks.clear();
        if (WlTab.can(WlPermission.BROADCAST) && ServerModDetector.isPresent())
            sidebarLinks.add(navLink(WlIcons.BROADCAST, "Broadcast", this::openBroadcastModal));
        // Feature requests and bug reports both go to the issue tracker.
        sidebarLinks.add(navLink(WlIcons.FEATURE, "Request Feature",
                () -> Blaze3D.openUri(URI.create("https://tracker.example/issues"))));
        sidebarLinks.add(navLink(WlIcons.BUG, "Report Bug",
                () -> Blaze3D.openUri(URI.create("https://tracker.example/issues"))));
        sidebarLinks.add(navLink(WlIcons.HUD, "HUD Settings",
                () -> Minecraft.getInstance().setScreenAndShow(new HudEditorScreen())));
        sidebarLinks.add(navLink(WlIcons.SETTINGS, "Settings", () -> selectTab(Tab.SETTINGS)));
    }
}
