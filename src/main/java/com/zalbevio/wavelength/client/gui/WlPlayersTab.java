package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.WavelengthClient;
import com.zalbevio.wavelength.client.ClientPermissions;
import com.zalbevio.wavelength.client.ServerModules;
import com.zalbevio.wavelength.client.tracking.ActivityDetector;
import com.zalbevio.wavelength.client.tracking.RecentActivity;
import com.zalbevio.wavelength.client.tracking.StatTracker;
import com.zalbevio.wavelength.client.ui.Badge;
import com.zalbevio.wavelength.client.ui.DirArrow;
import com.zalbevio.wavelength.client.ui.Flow;
import com.zalbevio.wavelength.client.ui.HScroll;
import com.zalbevio.wavelength.client.ui.Icon;
import com.zalbevio.wavelength.client.ui.Insets;
import com.zalbevio.wavelength.client.ui.Label;
import com.zalbevio.wavelength.client.ui.ProgressBar;
import com.zalbevio.wavelength.client.ui.Scroll;
import com.zalbevio.wavelength.client.ui.Size;
import com.zalbevio.wavelength.client.ui.SkinView3D;
import com.zalbevio.wavelength.client.ui.Sounds;
import com.zalbevio.wavelength.client.ui.TexIcon;
import com.zalbevio.wavelength.client.ui.Text2;
import com.zalbevio.wavelength.client.ui.TextField;
import com.zalbevio.wavelength.client.ui.Theme;
import com.zalbevio.wavelength.client.ui.Toggle;
import com.zalbevio.wavelength.client.ui.Ui;
import com.zalbevio.wavelength.client.ui.Widget;
import com.zalbevio.wavelength.client.ui.WlIcons;
import com.zalbevio.wavelength.common.data.Achievement;
import com.zalbevio.wavelength.common.data.ActivityType;
import com.zalbevio.wavelength.common.data.FriendList;
import com.zalbevio.wavelength.common.data.FriendRequests;
import com.zalbevio.wavelength.common.data.PersistentPlayerCache;
import com.zalbevio.wavelength.common.data.PlayerData;
import com.zalbevio.wavelength.common.data.PrivacyMode;
import com.zalbevio.wavelength.common.data.RemotePlayerCache;
import com.zalbevio.wavelength.common.data.RemotePositionCache;
import com.zalbevio.wavelength.common.data.RemoteStatCache;
import com.zalbevio.wavelength.common.data.StatData;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.common.data.WlPermission;
import com.zalbevio.wavelength.common.network.ServerModDetector;
import com.zalbevio.wavelength.common.network.SyncPacket;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Players tab: your own profile card at the top (name, rank, status, visibility), then the
 * searchable player list: online players sorted by distance, each row carrying its activity,
 * privacy and distance, followed by previously seen offline players with friends first.
 * A ghosted player shows "Ghost Mode" and never their activity here.
 */
final class WlPlayersTab extends WlTab {

    // Category order, lookup keys (for StatData.countForCategory) and display colours.
    private static final String[] CATS   = { "Mining", "Building", "Combat", "Farming", "Crafting", "Exploring" };
    /**
     * Parallel to CATS, CATCOL, CATMAX and CATICON: index i is the same category in every array,
     * so reordering one means reordering all of them.
     */
    private static final String[] CATKEY = { "mining", "building", "combat", "farming", "crafting", "exploring" };
    private static final int[] CATCOL = {
            0xFFD9A441, 0xFF5B9CF0, 0xFFE0533F, 0xFF5FCE6A, 0xFFE8A83C, 0xFF2FB6C4 };
    // Rough "max" per category for the small progress bar under each value
    private static final int[] CATMAX = { 200000, 150000, 25000, 50000, 50000, 100000 };

    private String query = "";

    private Flow list;

    private Flow visBtn;

    private UUID pmUuid;
    private String pmName;
    private Scroll pmScroll;
    // Horizontal scroller for the badge row inside the player modal
    private HScroll pmBadges;
    // Live 3D skin viewer for the player modal, created once per modal target so refreshes
    // keep the same viewer
    private SkinView3D pmSkin;
    private LivingEntity pmDummy;
    // Inline profile editor state
    private boolean pmEditing = false;
    private String pmEditDesc;
    private List<String> pmEditTags;
    private String pmCustomTag = "";
    // Saved scroll positions for the three columns of the profile card (stats / badges / recent)
    private final Scroll[] pcScroll = new Scroll[3];
    private static final int PM_WIDTH = 460;
    private static final int STAT_COLS = 3;

    WlPlayersTab(WavelengthScreen s) { super(s); }

    @Override Widget<?> build() {
        Flow col = Flow.column().size(Size.fill(), Size.content()).gap(0);

        Flow search = Flow.row().size(Size.fixed(200), Size.fixed(28))
                .cross(Flow.Cross.CENTER).gap(8).padding(Insets.horizontal(12))
                .background(0xFF222327).border(0xFF34353A);
        TextField sf = new TextField().bare().placeholder("Search players...").maxLength(40)
                .color(0xFFE9EAEC).onChange(q -> { query = q.trim().toLowerCase(); fillList(); });
        sf.text(query).size(Size.fill(), Size.fill());
        search.add(sf);
        col.add(headerRow("Players", search));
        col.add(Ui.gap(18));

        col.add(buildProfileCard());
        col.add(Ui.gap(20));

        list = Flow.column().size(Size.fill(), Size.content()).gap(8);
        col.add(list);
        fillList();
        return col;
    }

    // ---- profile card (self) -------------------------------------------------------------

    private Widget<?> buildProfileCard() {
        Minecraft mc = Minecraft.getInstance();
        PlayerData data = PlayerData.get();
        // Without a player, an all-zero UUID is used for lookups and the name falls back to "You".
        UUID self = mc.player != null ? mc.player.getUUID() : new UUID(0, 0);
        String name = mc.player != null ? mc.player.getName().getString() : "You";
        String rankLine = data.rankLine();
        StatData sd = StatTracker.getData();
        long[] vals = new long[CATKEY.length];
        for (int i = 0; i < vals.length; i++) vals[i] = sd.countForCategory(CATKEY[i]);
        long sessionSec = StatTracker.sessionSeconds();
        ActivityType curAct = ActivityDetector.getActivity(self);

        Flow card = Ui.panel();

        Flow top = Flow.row().size(Size.fill(), Size.content()).gap(14).padding(Insets.of(16))
                .cross(Flow.Cross.CENTER)
                .hover(0xFF202125, 0xFF34353A)
                .onClick(() -> openPlayerModal(self, name));
        top.add(pvpHead(self, name, 46));
        Flow id = Flow.column().size(Size.fill(), Size.content()).gap(7);
        Flow nameRow = Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(8)
                .add(Label.of(name, 0xFFB98CF0));
        if (!rankLine.isBlank()) {
            nameRow.add(new Icon(WlIcons.RANK, 10).color(0xFFF0B429));
            nameRow.add(Label.of(rankLine, 0xFFF0B429).width(Size.fill()).ellipsize(true));
        }
        id.add(nameRow);
        Flow statusRow = Flow.row().size(Size.fill(), Size.content())
                .cross(Flow.Cross.CENTER).gap(14);
        statusRow.add(iconLabel(WlIcons.activity(curAct), curAct.color,
                curAct == ActivityType.IDLE
                        ? "Idle" : curAct.displayName, 0xFF9A9BA1));
        statusRow.add(iconLabel(visIcon(data.privacy), privColor(data.privacy),
                data.privacy.displayName, privColor(data.privacy)));
        if (sessionSec > 0) statusRow.add(Label.of("Session " + dur(sessionSec), 0xFF9A9BA1));
        id.add(statusRow);
        top.add(id);
        card.add(top);

        // Details grid: stats | top badges | recent actions, separated by thin vertical lines.
        // Stats and badges only appear when the server's stats module is running.
        boolean statsOn  = ServerModules.isEnabled(WlModule.STATS);
        boolean badgesOn = statsOn;
        // Skip building the stats/badges columns entirely when they won't be shown
        final Widget<?> statsBody  = statsOn  ? statsMini(vals) : null;
        final Widget<?> badgesBody = badgesOn ? badgesColumn(vals) : null;
        final Widget<?> recentBody = recentColumn(curAct, self);
        // Size the column viewports to the tallest column's content, capped at GRID_BODY_MAX
        // so a long list scrolls instead of growing the card
        int gridH = recentBody.contentHeight(120);
        // badgesBody is non-null whenever statsOn is set, because badgesOn mirrors statsOn.
        if (statsOn) gridH = Math.max(gridH, Math.max(statsBody.contentHeight(120), badgesBody.contentHeight(120)));
        // The +6 is added before the cap, so the result never exceeds GRID_BODY_MAX (84).
        gridH = Math.min(GRID_BODY_MAX, gridH + 6); // + a little breathing room for the scrollbar

        Flow grid = Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.STRETCH);
        if (statsOn)  grid.add(statCol("Stats", statsBody, gridH, 0)).add(vDivider())
                .add(statCol("Top Badges", badgesBody, gridH, 1)).add(vDivider());
        grid.add(statCol("Recent", recentBody, gridH, 2));

        // Details block: a rule above the grid
        card.add(Flow.column().size(Size.fill(), Size.content())
                .add(Ui.hline(0xFF2A2B2F)).add(grid));

        // Footer: visibility control, plus the PVP mode toggle when the server's PVP module is on
        card.add(Ui.hline(0xFF2A2B2F));
        Flow footer = Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.STRETCH);
        footer.add(buildVisibilityCell(data));
        if (ServerModules.isEnabled(WlModule.PVP)) {
            footer.add(vDivider());
            footer.add(Flow.row().size(Size.fill(1), Size.fixed(42))
                    .cross(Flow.Cross.CENTER).padding(Insets.horizontal(16)).gap(12)
                    .add(Label.of("PVP Mode", 0xFFCFD0D6))
                    .add(new Toggle(
                            () -> PlayerData.get().pvpMode,
                            () -> { data.togglePvpMode();
                                // The toggle is pushed to the server right away; unlike the
                                // privacy change, this code does not call save() here.
                                WavelengthClient.pushLocalPlayerData(); })
                            .animKey("players.pvp"))
                    .add(Ui.grow()));
        }
        card.add(footer);
        return card;
    }

    /** Compact mining/building/combat stats for the player card. */
    private Flow statsMini(long[] vals) {
        Flow c = Flow.column().size(Size.fill(), Size.content()).gap(5);
        c.add(kvIcon(WlIcons.MINING,   CATCOL[0], "Mining",   num(vals[0])));
        c.add(kvIcon(WlIcons.BUILDING, CATCOL[1], "Building", num(vals[1])));
        c.add(kvIcon(WlIcons.COMBAT,   CATCOL[2], "Combat",   num(vals[2])));
        return c;
    }

    /** All earned medal tiers (highest first) for the Top Badges column. */
    private Flow badgesColumn(long[] vals) {
        Flow c = Flow.column().size(Size.fill(), Size.content()).gap(5);
        List<int[]> top = allBadges(vals); // every tier you've earned, highest first
        if (top.isEmpty()) {
            c.add(Label.of("No badges yet", 0xFF6E6F76));
            return c;
        }
        for (int[] b : top) {
            Achievement a = Achievement.values()[b[1]];
            Badge.Tier tier = badgeTier(a);
            c.add(Flow.row().size(Size.fill(), Size.fixed(22))
                    .cross(Flow.Cross.CENTER).gap(8)
                    .add(Flow.row().size(Size.fixed(20), Size.fixed(20))
                            .tooltip(a.displayName + " tier")
                            .add(new Badge(tier, 20)))
                    .add(Label.of(CATS[b[0]], Badge.tierColor(tier))
                            .width(Size.fill()).ellipsize(true)));
        }
        c.add(Ui.gap(2));
        return c;
    }

    /** Recent-actions column for the player card. */
    private Flow recentColumn(ActivityType curAct, UUID uuid) {
        Flow c = Flow.column().size(Size.fill(), Size.content()).gap(5);
        // Not currently active and idle for at least two minutes: show the AFK time instead
        boolean active = curAct != ActivityType.IDLE
                && curAct != ActivityType.AFK;
        long idleSec = RecentActivity.idleSeconds(uuid);
        // AFK view needs both a non-active state and at least 120 s idle; a negative idleSeconds
        // skips this branch, so the recent list shows instead.
        if (!active && idleSec >= 0 && idleSec * 1000 >= 120000L) {
            c.add(Label.of("AFK for " + dur(idleSec), 0xFF6E6F76));
            return c;
        }
        List<RecentActivity.Entry> recent = RecentActivity.recent(uuid);
        if (!recent.isEmpty()) {
            int shown = Math.min(recent.size(), 5);
            for (int i = 0; i < shown; i++)
                c.add(Label.of(recent.get(i).text(), 0xFFCFD0D6)
                        .width(Size.fill()).ellipsize(true));
        } else if (curAct == ActivityType.IDLE
                || curAct == ActivityType.AFK) {
            c.add(Label.of("No activity yet", 0xFF6E6F76));
        } else {
            c.add(iconLabel(WlIcons.activity(curAct), curAct.color, curAct.displayName, 0xFFCFD0D6));
        }
        return c;
    }

    /** Cap on a details column's body height; above this it scrolls instead of growing the card. */
    private static final int GRID_BODY_MAX = 84;

    /**
     * One column inside the profile card's details grid: a small caps heading over a
     * fixed-height scroll viewport whose scroll position survives rebuilds.
     */
    private Flow statCol(String head, Widget<?> body, int bodyH, int idx) {
        Scroll sc = new Scroll(body);
        // Takes the old scroll offset before replacing the saved viewport, so the column keeps its
        // position across rebuilds; idx must be 0 to 2.
        if (pcScroll[idx] != null) sc.scrollY = pcScroll[idx].scrollY;
        pcScroll[idx] = sc;
        return Flow.column().size(Size.fill(), Size.content()).gap(8)
                .padding(Insets.of(12, 14, 12, 14))
                .add(Label.of(head.toUpperCase(), 0xFF6E6F76))
                .add(sc.size(Size.fill(), Size.fixed(bodyH)));
    }

    /** "Recent" block for the player modal. */
    private Flow recentBlock(UUID uuid, ActivityType act) {
        Flow c = Flow.column().size(Size.fill(), Size.content()).gap(5);
        boolean active = act != ActivityType.IDLE
                && act != ActivityType.AFK;
        long idleSec = RecentActivity.idleSeconds(uuid);
        // Same two-minute AFK rule as the profile card's recent column, but here every recent
        // entry is listed, not just the first five.
        if (!active && idleSec >= 0 && idleSec * 1000 >= 120000L) {
            c.add(Label.of("AFK for " + dur(idleSec), 0xFF7E7F86));
            return c;
        }
        List<RecentActivity.Entry> recent = RecentActivity.recent(uuid);
        if (!recent.isEmpty()) {
            for (RecentActivity.Entry e : recent)
                c.add(Label.of(e.text(), 0xFFCFD0D6).width(Size.fill()).ellipsize(true));
        } else if (act != ActivityType.IDLE
                && act != ActivityType.AFK) {
            c.add(iconLabel(WlIcons.activity(act), act.color, act.displayName, 0xFFCFD0D6));
        } else {
            c.add(Label.of("No recent activity.", 0xFF7E7F86));
        }
        return c;
    }

    /** Thin vertical divider between columns. */
    private static Widget<?> vDivider() {
        return Flow.column().size(Size.fixed(1), Size.fill()).background(0xFF2A2B2F);
    }

    /** Pixel width the visibility pill and popover need: wide enough for the longest
     * privacy label plus the icon and padding. Measured in pixels, not characters, so it
     * stays correct for wide glyphs. */
    private static int privacyControlWidth() {
        int textMax = 0;
        for (PrivacyMode pm : PrivacyMode.values())
            textMax = Math.max(textMax, Text2.width(pm.displayName));
        // The constants are the 8 gap, 12 icon and 24 horizontal padding (12 each side); they must
        // change along with buildVisibilityCell's layout.
        return textMax + 8 + 12 + 24; // widest label plus icon, gap and padding
    }

    private Flow buildVisibilityCell(PlayerData data) {
        Flow row = Flow.row().size(Size.fill(2), Size.fixed(42))
                .cross(Flow.Cross.CENTER).padding(Insets.horizontal(16)).gap(12);
        row.add(Label.of("Visibility", 0xFFCFD0D6));
        row.add(Ui.grow());
        // Fixed, non-growing width (wide enough for the longest label) so the pill never
        // resizes as the choice changes; the text is ellipsized, not clipped, just in case
        visBtn = Flow.row().size(Size.fixed(privacyControlWidth()), Size.fixed(24)).cross(Flow.Cross.CENTER)
                .gap(8).padding(Insets.horizontal(12)).animId("vis.pill")
                .background(0xFF2A2B30).border(0xFF3F4046)
                .add(new Icon(visIcon(data.privacy), 12).color(privColor(data.privacy)))
                .add(Label.of(data.privacy.displayName, 0xFFCFD0D6).width(Size.fill()).ellipsize(true));
        visBtn.onClick(() -> {
            Sounds.tick();
            s.openPopover(buildPrivacyPopover(data), visBtn, true);
        });
        row.add(visBtn);
        row.add(Ui.grow());
        return row;
    }

    /** The one-click dropdown: each option sets visibility immediately on click. */
    private Flow buildPrivacyPopover(PlayerData data) {
        Flow drop = Flow.column().size(Size.fixed(privacyControlWidth()), Size.content())
                .background(0xFF2A2B30).border(0xFF3F4046);
        for (PrivacyMode pm : PrivacyMode.values()) {
            // Hide "Friends Only" when the server's friends module is off, but always keep it
            // visible if it's already the current value so the label can never go missing
            if (pm == PrivacyMode.FRIENDS
                    && pm != data.privacy
                    && !ServerModules.isEnabled(WlModule.FRIENDS))
                continue;
            boolean active = pm == data.privacy;
            drop.add(Flow.row().size(Size.fill(), Size.fixed(26)).cross(Flow.Cross.CENTER)
                    .gap(8).padding(Insets.horizontal(12))
                    .hover(Theme.alpha(Theme.accent(), 0.13f), 0)
                    .onClick(() -> {
                        Sounds.tick();
                        // The choice is saved locally and pushed before the popover closes; the
                        // refresh then rebuilds the card with the new pill.
                        data.privacy = pm;
                        data.save();
                        WavelengthClient.pushLocalPlayerData();
                        s.closePopoverSoon(s::refreshContent);
                    })
                    .add(new Icon(visIcon(pm), 12).color(privColor(pm)))
                    .add(Label.of(pm.displayName, active ? Theme.accent() : 0xFFCFD0D6)
                            .width(Size.fill()).ellipsize(true)));
        }
        return drop;
    }

    // ---- player list ---------------------------------------------------------------------

    private void fillList() {
        if (list == null) return;
        list.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.getConnection() == null) {
            list.add(empty("Not in a world.")); return;
        }
        UUID self = mc.player.getUUID();

        // Snapshot the player's location once; per-row distance reads it
        final String myDim = mc.level.dimension().identifier().toString();
        final Vec3 myPos = new Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ());
        // Snapshot the online set BEFORE the offline section's dedupe against it below
        final Set<UUID> online = new HashSet<>();
        List<UUID> players = new ArrayList<>();
        for (PlayerInfo e : mc.getConnection().getOnlinePlayers()) {
            UUID u = e.getProfile().id();
            // Entries without a UUID are dropped from both the online set and the list.
            if (u == null) continue;
            online.add(u);
            if (u.equals(self)) continue;
            // Search filtering happens after the online set is filled, so a search never makes an
            // online player show up as offline.
            if (!matches(e.getProfile().name())) continue;
            players.add(u);
        }
        // Sort by distance (loaded client entity if near, else the cached position): players
        // in this dimension with a known position come first, nearest first; the rest keep
        // their list order at the end.
        players.sort(Comparator.comparingDouble(uuid -> {
            DistInfo di = distInfo(uuid, myDim, myPos);
            // Players in another dimension or with no known position sort as Double.MAX_VALUE;
            // List.sort is stable, so those keep their tab-list order at the end.
            return di.sameDim() && di.known() ? di.meters() : Double.MAX_VALUE;
        }));
        if (!onServer()) {
            list.add(serverNotice("Other players"));
            list.add(Ui.gap(12));
        }
        list.add(Ui.sectionDivider("Online \u00b7 " + players.size()));
        list.add(Ui.gap(2));
        if (players.isEmpty()) {
            list.add(empty(query.isEmpty() ? "No other players online." : "No players match \"" + query + "\"."));
        }
        for (UUID u : players) {
            String name = nameOf(mc, u);
            list.add(playerRow(u, name, ActivityDetector.getActivity(u), distInfo(u, myDim, myPos)));
        }

        // Previously-seen players who aren't online right now: dimmed, no activity pill.
        // Friends float to the top. Dedupe on the live set snapshotted above.
        List<Map.Entry<UUID, PersistentPlayerCache.Entry>> offline =
                PersistentPlayerCache.getAllExcept(self).stream()
                        .filter(en -> !online.contains(en.getKey()))
                        .filter(en -> !en.getValue().username.isBlank())
                        // While a roster is active, only players in the current roster are listed
                        .filter(en -> !PersistentPlayerCache.isRosterActive()
                                || PersistentPlayerCache.inCurrentRoster(en.getKey()))
                        .filter(en -> matches(en.getValue().username))
                        .sorted(Comparator
                                .<Map.Entry<UUID, PersistentPlayerCache.Entry>,
                                        Integer>comparing(en -> FriendList.isFriend(en.getKey()) ? 0 : 1)
                                .thenComparing(en -> en.getValue().username.toLowerCase()))
                        .toList();
        if (!offline.isEmpty()) {
            list.add(Ui.gap(8));
            list.add(Ui.sectionDivider("Offline \u00b7 " + offline.size()));
            list.add(Ui.gap(2));
            for (Map.Entry<UUID, PersistentPlayerCache.Entry> en : offline) {
                list.add(offlineRow(en.getKey(), en.getValue().username, en.getValue()));
            }
        }
    }

    private Widget<?> playerRow(UUID uuid, String name,
                                ActivityType act, DistInfo dist) {
        PrivacyMode pv = RemotePlayerCache.privacy(uuid);
        boolean canSee = canSeeDetails(uuid);
        boolean ghost = pv == PrivacyMode.GHOST;

        // Ghost players read dimmed
        int nameCol = ghost ? 0xFF9A9BA1 : 0xFFE9EAEC;
        Flow row = Flow.row().size(Size.fill(), Size.fixed(46))
                .cross(Flow.Cross.CENTER).gap(14).padding(Insets.of(8, 14, 8, 14))
                .background(ghost ? 0xFF191A1C : 0xFF202125)
                .border(FriendList.isFriend(uuid) ? 0xFF5FCE6A : 0xFF2E2F34).shadow()
                .hover(ghost ? 0xFF191A1C : 0xFF202125,
                        FriendList.isFriend(uuid) ? 0xFF5FCE6A : 0xFF3A3B41)
                .onClick(() -> openPlayerModal(uuid, name));

        String rl = RemotePlayerCache.rankLine(uuid);

        // Identity: name over a muted subtitle (rank line, else activity or privacy label),
        // ellipsized so long names/ranks can't push the detail side off-screen
        String subtitle = !rl.isBlank() ? rl
                : canSee ? act.displayName : ghost ? "Ghost Mode" : "Friends Only";
        row.add(pvpHead(uuid, name, 30));
        row.add(Flow.column().size(Size.fill(), Size.content()).gap(2)
                .add(Label.of(name, nameCol))
                .add(Label.of(subtitle, 0xFF7E7F86).width(Size.fill()).ellipsize(true)));

        // Detail: visible players show activity + distance/direction; hidden players show a
        // short reason
        Flow info = Flow.row().size(Size.content(), Size.content())
                .cross(Flow.Cross.CENTER).gap(9);
        if (canSee) {
            info.add(iconLabel(WlIcons.activity(act), act.color, act.displayName, act.color));
            if (!dist.sameDim()) {
                info.add(Label.of("Other dimension", 0xFF2FB6C4));
            } else if (dist.known()) {
                info.add(Label.of(dist.meters() + "m", 0xFF9A9BA1));
                info.add(new DirArrow(uuid, 11, 0xFFCFD0D6));
            } else {
                info.add(Label.of("-", 0xFF56575D));
            }
        } else {
            info.add(Label.of(ghost ? "Hidden" : "Friends Only", 0xFF56575D));
        }
        row.add(info);
        return row;
    }

    private record DistInfo(int meters, boolean sameDim, boolean known) {}

    /** Distance + dimension for one player. A loaded client entity is preferred (exact);
     * otherwise the {@link RemotePositionCache} entry is used, so players far away in this
     * dimension still show a distance. A cached dimension other than {@code myDim} reports
     * "other dimension". The third field reports whether a position is known at all - used to
     * sort position-less players to the end of the distance ordering. */
    private static DistInfo distInfo(UUID uuid, String myDim, Vec3 myPos) {
        LivingEntity le = resolveLiving(uuid);
        if (le != null) {
            // Loaded entity is necessarily in my own level
            return new DistInfo((int) Math.sqrt(le.distanceToSqr(myPos.x, myPos.y, myPos.z)), true, true);
        }
        String dim = RemotePositionCache.getDimension(uuid);
        // A cached dimension that differs means "other dimension", reported as known so it doesn't
        // count as position-less in the sort.
        if (dim != null && !dim.equals(myDim)) return new DistInfo(0, false, true);
        double[] p = RemotePositionCache.get(uuid);
        if (p != null) {
            double ddx = p[0] - myPos.x, ddy = p[1] - myPos.y, ddz = p[2] - myPos.z;
            // Same dimension, or dimension unknown: treat as same
            return new DistInfo((int) Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz), true, true);
        }
        // No entity and no cached position: the distance is unknown, and the row shows "-".
        return new DistInfo(0, true, false);
    }

    private static String nameOf(Minecraft mc, UUID uuid) {
        if (mc.getConnection() != null) {
            PlayerInfo e = mc.getConnection().getPlayerInfo(uuid);
            if (e != null) return e.getProfile().name();
        }
        PersistentPlayerCache.Entry c = PersistentPlayerCache.get(uuid);
        // The last fallback is the first 8 hex characters of the UUID.
        return c != null && !c.username.isBlank() ? c.username : uuid.toString().substring(0, 8);
    }

    /** Whether remote-player activity/position may be shown, per their privacy mode.
     * PUBLIC = everyone; FRIENDS = friends only; GHOST = nobody. */
    private static boolean canSeeDetails(UUID uuid) {
        PrivacyMode pv = RemotePlayerCache.privacy(uuid);
        return pv == PrivacyMode.PUBLIC
                || (pv == PrivacyMode.FRIENDS && FriendList.isFriend(uuid));
    }

    /** A dimmed row for a previously-seen player who isn't online. No activity pill. */
    private Widget<?> offlineRow(UUID uuid, String name,
                                 PersistentPlayerCache.Entry cached) {
        String rl = cached != null ? cached.rankLine() : "";
        Flow row = Flow.row().size(Size.fill(), Size.fixed(40))
                .cross(Flow.Cross.CENTER).gap(14).padding(Insets.of(6, 14, 6, 14))
                .background(0xFF1B1C1F).border(0xFF2E2F34)
                .hover(0xFF1B1C1F, 0xFF3A3B41)
                .onClick(() -> openPlayerModal(uuid, name));
        row.add(pvpHead(uuid, name, 26));
        row.add(Flow.column().size(Size.fill(), Size.content()).gap(2)
                .add(Label.of(name, 0xFF9A9BA1))
                .add(Label.of(rl.isBlank() ? "Offline" : rl, 0xFF6E6F76)
                        .width(Size.fill()).ellipsize(true)));
        row.add(Label.of("Offline", 0xFF56575D));
        return row;
    }

    // ---- player info modal ---------------------------------------------------------------

    void openPlayerModal(UUID uuid, String name) {
        // Resetting pmScroll, pmBadges and pmSkin starts a new target with a fresh scroll
        // position, badge scroll and 3D viewer; showPlayerModal only creates these when they are
        // null.
        pmUuid = uuid; pmName = name; pmScroll = null;
        pmBadges = null; // fresh badge row for this player
        pmSkin = null; pmDummy = null; // fresh 3D viewer bound to this player
        // Opening a modal always drops any unsaved profile edit.
        pmEditing = false; pmEditDesc = null; pmEditTags = null; pmCustomTag = "";
        showPlayerModal();
        // showPlayerModal also registers this refresher; registering it here as well keeps the
        // refresher in place even when uuid is null.
        s.setModalRefresher(this::showPlayerModal);
    }

    /**
     * The loaded player entity with this UUID in the client level, or null.
     */
    private static LivingEntity resolveLiving(UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        for (AbstractClientPlayer p : mc.level.players())
            if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    /**
     * The subject the 3D profile viewer renders: the live entity when it's loaded (via
     * {@link #resolveLiving}), otherwise the local player.
     */
    private LivingEntity profileEntity(UUID uuid, String name) {
        LivingEntity live = resolveLiving(uuid);
        if (live != null) return live;
        // If the target isn't loaded, the local player entity is rendered instead; this may be
        // null outside a world.
        return Minecraft.getInstance().player;
    }

    /**
     * A {@link RemotePlayer} built from the player's {@link PlayerInfo} profile, or from a
     * bare profile made of the UUID and name when there's no tab-list entry.
     * Null when there's no level or the entity can't be built.
     */
    private static LivingEntity buildDummy(UUID uuid, String name) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel world = mc.level;
        if (world == null) return null;

        GameProfile profile = null;
        if (mc.getConnection() != null) {
            PlayerInfo entry = mc.getConnection().getPlayerInfo(uuid);
            if (entry != null) profile = entry.getProfile();
        }
        if (profile == null)
            profile = new GameProfile(uuid, name != null && !name.isBlank() ? name : "player");
        try {
            return new RemotePlayer(world, profile);
        } catch (Exception ignored) {
            return null;
        }
    }

    private Flow closeX() {
        return Flow.row().size(Size.fixed(22), Size.fixed(22)).main(Flow.Main.CENTER)
                .cross(Flow.Cross.CENTER).hover(0xFFE0533F, 0)
                .onClick(() -> s.closeModal()).add(new TexIcon(TexIcon.X, 10));
    }

    private void showPlayerModal() {
        UUID uuid = pmUuid; String name = pmName;
        // There is no target until openPlayerModal has set pmUuid.
        if (uuid == null) return;
        Minecraft mc = Minecraft.getInstance();
        boolean isSelf = mc.player != null && uuid.equals(mc.player.getUUID());
        ActivityType act = ActivityDetector.getActivity(uuid);
        // You are always counted as online; others are online only while they have a tab-list
        // entry.
        boolean online = isSelf
                || (mc.getConnection() != null && mc.getConnection().getPlayerInfo(uuid) != null);

        /* CATS/CATKEY order: mining, building, combat, farming, crafting, exploring */
        long[] vals;
        // Values are built in CATS order; the last slot is distanceTraveled (centimetres) divided
        // by 100, so a raw 2,500,000 shows as 25k with statCell's " m" suffix.
        if (isSelf) {
            StatData sd = StatTracker.getData();
            vals = new long[] { sd.blocksMined, sd.blocksPlaced, sd.mobsKilled,
                    sd.cropsHarvested, sd.itemsCrafted, sd.distanceTraveled / 100 };
        } else {
            RemoteStatCache.Entry e = RemoteStatCache.get(uuid);
            // Fallback: the persisted cache entry for this player
            PersistentPlayerCache.Entry pe =
                    e == null ? PersistentPlayerCache.get(uuid) : null;
            if (e != null) vals = new long[] { e.blocksMined, e.blocksPlaced, e.mobsKilled,
                    e.cropsHarvested, e.itemsCrafted, e.distanceTraveled / 100 };
            else if (pe != null) vals = new long[] { pe.blocksMined, pe.blocksPlaced, pe.mobsKilled,
                    pe.cropsHarvested, pe.itemsCrafted, pe.distanceTraveled / 100 };
            else vals = new long[] { 0, 0, 0, 0, 0, 0 };
        }

        // Total play time, shown under the status in the header
        long totalSec = totalPlaySec(uuid, isSelf);

        // Where data comes from, in order: your local data, then the live remote cache, then the
        // persisted cache; the persisted cache is read only when the remote cache has no entry.
        boolean remoteKnown = !isSelf && RemotePlayerCache.has(uuid);
        PersistentPlayerCache.Entry pc =
                (!isSelf && !remoteKnown) ? PersistentPlayerCache.get(uuid) : null;

        PrivacyMode pv = isSelf ? PlayerData.get().privacy
                : remoteKnown ? RemotePlayerCache.privacy(uuid)
                : pc != null ? pc.privacy()
                : PrivacyMode.PUBLIC;
        boolean ghost = !isSelf && pv == PrivacyMode.GHOST;
        boolean friendsLocked = !isSelf && pv == PrivacyMode.FRIENDS
                && !FriendList.isFriend(uuid);
        // From the resolved privacy, as the live cache has no entry for a player never seen online.
        boolean canSee = !ghost && !friendsLocked;

        // Ghost tints the modal background so the mode reads at a glance.
        int modalBg = ghost ? 0xFF202023 : 0xFF1B1C1F;
        Flow panel = Flow.column().size(Size.fixed(PM_WIDTH), Size.content())
                .background(modalBg).border(0xFF34353A);

        // Stable live 3D skin viewer, created once for this modal target (see pmSkin field).
        if (pmSkin == null) pmSkin = new SkinView3D(
                () -> profileEntity(uuid, name),
                () -> skinFor(uuid), uuid);
        // Outline the 3D face in the PvP red while they're opted in, default border otherwise
        pmSkin.borderColor(isPvp(uuid) ? 0xFFE0533F : 0xFF34353A);
        // Header: 3D skin on the left, name/rank/status + close on the right
        Flow hero = Flow.row().size(Size.fill(), Size.content()).gap(16)
                .padding(Insets.of(18)).cross(Flow.Cross.START);
        hero.add(pmSkin.size(Size.fixed(128), Size.fixed(150)));
        Flow hid = Flow.column().size(Size.fill(), Size.content()).gap(7);
        Flow nameRow = Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(8)
                .add(Label.of(name, ghost ? 0xFF9A9BA1 : 0xFFB98CF0).width(Size.fill()).ellipsize(true))
                .add(closeX());
        hid.add(nameRow);

        String rl = isSelf ? PlayerData.get().rankLine()
                : remoteKnown ? RemotePlayerCache.rankLine(uuid)
                : pc != null ? pc.rankLine() : "";
        if (!rl.isBlank()) {
            hid.add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(7)
                    .add(new Icon(WlIcons.RANK, 11).color(0xFFF0B429))
                    .add(Label.of(rl, 0xFFF0B429).width(Size.fill()).ellipsize(true)));
        }

        // Status: activity (or offline) and play time when visible, otherwise the privacy reason
        if (canSee) {
            if (online) hid.add(iconLabel(WlIcons.activity(act), act.color, act.displayName, 0xFF9A9BA1));
            else        hid.add(iconLabel(WlIcons.IDLE, 0xFF56575D, "Offline", 0xFF9A9BA1));
            if (totalSec > 0) hid.add(Label.of("Played " + dur(totalSec), 0xFF7E7F86));
        } else {
            hid.add(iconLabel(ghost ? WlIcons.GHOST : WlIcons.FRIENDS,
                    ghost ? 0xFF56575D : 0xFFF0B429,
                    ghost ? "Ghost Mode" : "Friends Only", 0xFF9A9BA1));
        }

        // Visibility is only shown on your own modal; it's changed from the profile card.
        if (isSelf) {
            hid.add(iconLabel(visIcon(pv), privColor(pv), pv.displayName, 0xFF9A9BA1));
        }

        hero.add(hid);
        panel.add(hero);
        panel.add(Ui.hline(0xFF2A2B2F));

        // Hidden-state banner: only for the non-visible remote states (ghost / friends-only),
        // right under the header
        int bannerH = 0;
        if (friendsLocked || ghost) {
            int nc = ghost ? 0xFF56575D : 0xFFF0B429;
            String msg = ghost ? "Ghost Mode - this player's activity & location are hidden."
                    : "Friends Only - add them as a friend to see their activity.";
            Flow banner = Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER)
                    .gap(8).padding(Insets.of(9, 18, 9, 18))
                    .background(Theme.alpha(nc, 0.1f))
                    .add(new Icon(ghost ? WlIcons.GHOST : WlIcons.FRIENDS, 11).color(0xFF000000 | (nc & 0xFFFFFF)))
                    .add(Label.of(msg, 0xFF7E7F86).width(Size.fill()).wrap(true));
            // The +1 is the hline under the banner; this value goes into the chrome sum used to
            // size the scroll viewport.
            bannerH = banner.contentHeight(PM_WIDTH) + 1;
            panel.add(banner);
            panel.add(Ui.hline(0xFF2A2B2F));
        }

        // Body: the scrollable content below the header. Your own profile can switch it to
        // the inline editor.
        Flow body = Flow.column().size(Size.fill(), Size.content()).gap(11)
                .padding(Insets.of(16, 18, 18, 18));

        if (isSelf && pmEditing) {
            body.add(buildProfileEditor());
        } else {
        // About + Tags: description on the left, tag chips on the right, separated by a
        // thin divider
        int halfW = 205;
        Flow about = section("ABOUT");
        String desc = isSelf ? PlayerData.get().description
                : remoteKnown ? RemotePlayerCache.description(uuid)
                : pc != null ? pc.description : "";
        if (desc != null && !desc.isBlank())
            about.add(Label.of(desc, 0xFFCFD0D6).width(Size.fill()).wrap(true));
        else
            about.add(Label.of(isSelf ? "No description yet." : "No description.", 0xFF7E7F86));

        Flow tagSec = section("TAGS");
        List<String> tags = isSelf ? PlayerData.get().tags
                : remoteKnown ? RemotePlayerCache.tags(uuid)
                : pc != null ? pc.tags : List.of();
        if (tags != null && !tags.isEmpty()) tagSec.add(tagChipsView(tags, halfW));
        else tagSec.add(Label.of(isSelf ? "No tags yet." : "No tags.", 0xFF7E7F86));

        body.add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.STRETCH)
                .gap(14)
                .add(about).add(vDivider()).add(tagSec));

        // Edit Profile button (your own modal only)
        if (isSelf) {
            body.add(Ui.neutralButton("Edit Profile", this::enterEdit)
                    .size(Size.fill(), Size.fixed(28)));
        }
        } // end displayed (non-editing) profile

        // Stats grid and badge gallery, only when the server's stats module is running
        if (ServerModules.isEnabled(WlModule.STATS)) {
            body.add(Ui.hline(0xFF2A2B2F));
            body.add(section("STATS").add(statsGrid(vals)));

            // Full badge gallery: every category with an earned tier, as a horizontally
            // scrolling row. The row is laid out once here; pmBadges keeps the scroll position
            // across refreshes.
            List<int[]> allBadges = allBadges(vals);
            if (!allBadges.isEmpty()) {
                HScroll bh = new HScroll(badgeChipRow(allBadges));
                // Reuses the previous HScroll's offset before replacing it, so refreshes don't
                // jump the badge row back to the start.
                bh.scrollX = (pmBadges != null) ? pmBadges.scrollX : 0; // keep position across refreshes
                pmBadges = bh;
                body.add(Ui.hline(0xFF2A2B2F));
                body.add(section("BADGES").add(bh.size(Size.fill(), Size.content())));
            }
        }

        // Recent actions, only when the player's privacy lets you see them
        if (canSee) {
            body.add(Ui.hline(0xFF2A2B2F));
            body.add(section("RECENT").add(recentBlock(uuid, act)));
        }

        // Operator permissions: only for an op on a server, viewing another player
        if (!isSelf && onServer() && isOp()) {
            body.add(Ui.hline(0xFF2A2B2F));
            body.add(permissionsSection(uuid, name));
        }

        // Footer for other players when the friends module is on
        Flow foot = null;
        if (!isSelf && ServerModules.isEnabled(WlModule.FRIENDS)) {
            Flow f = Flow.row().size(Size.fill(), Size.content()).gap(12).padding(Insets.of(14, 18, 16, 18));
            if (FriendList.isFriend(uuid)) {
                // Already a friend: the button just closes the modal
                f.add(Ui.neutralButton("Friends", s::closeModal).size(Size.fill(), Size.fixed(32)));
            } else if (ServerModDetector.isPresent()) {
                // Send a request: clear any incoming request from this player, send the
                // request to the server and track it locally as outgoing
                f.add(Ui.neutralButton("Add Friend", () -> {
                    FriendRequests.removeIncoming(uuid);
                    try {
                        ClientPacketDistributor.sendToServer(new SyncPacket.FriendActionC2SPayload(uuid, "REQUEST"));
                    } catch (Exception ignored) {}
                    FriendRequests.addOutgoing(uuid, name);
                    Popups.info("Friend request sent to " + name + ".");
                    s.closeModal();
                }).size(Size.fill(), Size.fixed(32)));
            }
            if (!f.children.isEmpty()) foot = f;
        }

        // Chrome outside the scroll = header + banner + (footer). The body scroll takes the
        // remaining modal viewport height (at least 120) and scrolls its own overflow.
        int chrome = hero.contentHeight(PM_WIDTH) + 1 + bannerH + 18;
        if (foot != null) chrome += foot.contentHeight(PM_WIDTH) + 1;
        // The body gets at least 120 px, even if the modal viewport is smaller than the chrome; it
        // is measured at PM_WIDTH - 6 to leave room for the scrollbar gutter.
        int scrollH = Math.max(120, Math.min(body.contentHeight(PM_WIDTH - 6),
                s.modalViewportHeight() - chrome));
        Scroll sc = new Scroll(body);
        // Keeps the body scroll position across refreshes of the same target.
        sc.scrollY = pmScroll != null ? pmScroll.scrollY : 0;
        pmScroll = sc;
        panel.add(Flow.column().size(Size.fill(), Size.content())
                .padding(Insets.of(0, 6, 0, 0)) // gutter = the scrollbar's own column
                .add(sc.size(Size.fill(), Size.fixed(scrollH))));
        if (foot != null) {
            panel.add(Ui.hline(0xFF2A2B2F));
            panel.add(foot);
        }
        s.openModal(panel, null);
        s.setModalRefresher(this::showPlayerModal);
    }

    // ---- operator permission grants ------------------------------------------------------

    /**
     * The "PERMISSIONS" section of another player's modal: a toggle row per
     * {@link WlPermission} whose module is enabled on the server. Toggling sends a single
     * {@code PermissionSetC2SPayload}; the toggle state reads {@link ClientPermissions}.
     */
    private Widget<?> permissionsSection(UUID uuid, String name) {
        Flow sec = section("PERMISSIONS");
        sec.add(Label.of("Let " + name + " do these without being an operator.", 0xFF7E7F86)
                .width(Size.fill()).wrap(true));
        List<WlPermission> applicable = new ArrayList<>();
        for (WlPermission perm : WlPermission.values())
            if (ServerModules.isEnabled(perm.module)) applicable.add(perm);
        if (applicable.isEmpty()) {
            sec.add(Label.of("Nothing to grant: the matching features are switched off.", 0xFF56575D)
                    .width(Size.fill()).wrap(true));
            return sec;
        }
        for (WlPermission perm : applicable) sec.add(permissionRow(uuid, name, perm));
        return sec;
    }

    /** One toggle row: title + description on the left, an on/off Toggle on the right. */
    private Widget<?> permissionRow(UUID uuid, String name, WlPermission perm) {
        // granted is a snapshot for styling only; the Toggle re-reads ClientPermissions live.
        boolean granted = ClientPermissions.isGranted(uuid, perm);
        Toggle t =
                new Toggle(
                        () -> ClientPermissions.isGranted(uuid, perm),
                        () -> setPermission(uuid, name, perm, !ClientPermissions.isGranted(uuid, perm)))
                        .animKey("perm." + uuid + "." + perm.id);
        Flow row = Flow.column().size(Size.fill(), Size.content()).gap(1)
                .padding(Insets.of(6, 8, 7, 8))
                .add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(10)
                        .add(Label.of(perm.displayName, granted ? 0xFFE9EAEC : 0xFFCFD0D6)
                                .width(Size.fill()).ellipsize(true))
                        .add(t))
                .add(Label.of(perm.description, 0xFF56575D).width(Size.fill()).wrap(true));
        // Granted rows get the accent-tinted fill and left edge
        if (granted)
            row.background(Theme.alpha(Theme.accent(), 0.1f)).accentLeft(Theme.accent(), 2);
        return row;
    }

    /** Send the toggle to the server and confirm it with a popup. */
    private void setPermission(UUID uuid, String name, WlPermission perm, boolean on) {
        if (on) Sounds.success(); else Sounds.negative();
        try {
            ClientPacketDistributor.sendToServer(new SyncPacket.PermissionSetC2SPayload(uuid, perm.id, on));
        } catch (Exception ignored) {}
        Popups.info((on ? "Granted " : "Revoked ") + perm.displayName + " for " + name + ".");
    }

    // ---- section / stats helpers ---------------------------------------------------------

    /** Small caps section heading + body. */
    private static Flow section(String head) {
        return Flow.column().size(Size.fill(), Size.content()).gap(4)
                .add(Label.of(head, 0xFF6E6F76));
    }

    // Stat category: mining, building, combat, farming, crafting, exploring
    private static final Identifier[] CATICON = { WlIcons.MINING,
            WlIcons.BUILDING, WlIcons.COMBAT, WlIcons.FARMING, WlIcons.CRAFTING, WlIcons.EXPLORING };

    /**
     * Stats as category cards, STAT_COLS per row (row-major).
     */
    private Widget<?> statsGrid(long[] vals) {
        Flow grid = Flow.column().size(Size.fill(), Size.content()).gap(7);
        Flow row = null;
        for (int i = 0; i < CATS.length; i++) {
            // A new row starts every STAT_COLS cells; with 6 categories and 3 columns, that makes
            // two rows of three.
            if (i % STAT_COLS == 0)
                grid.add(row = Flow.row().size(Size.fill(), Size.content())
                        .cross(Flow.Cross.STRETCH).gap(7));
            row.add(statCell(i, vals[i]));
        }
        return grid;
    }

    /** A category card: icon+label above the value over a slim progress bar toward CATMAX. */
    private Widget<?> statCell(int i, long v) {
        // Percent toward the category's rough max, capped at 100 but not floored; for example,
        // 75,000 mined over 200,000 rounds to 38, and anything past the max stays at 100.
        int pct = (int) Math.min(100, Math.round(v / (double) CATMAX[i] * 100));
        // Equal-width cards sharing the row
        return Flow.column().size(Size.fill(1), Size.content()).gap(4).padding(Insets.of(7, 8, 8, 8))
                .background(0xFF222327).border(0xFF2E2F34)
                .add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(5)
                        .add(new Icon(CATICON[i], 9).color(CATCOL[i]))
                        .add(Label.of(CATS[i], 0xFF6E6F76).width(Size.fill()).ellipsize(true)))
                .add(Label.of(i == 5 ? num(v) + " m" : num(v), 0xFFE9EAEC)
                        .width(Size.fill()).ellipsize(true))
                .add(new ProgressBar(() -> pct).fill(CATCOL[i]).heightFixed(4));
    }

    // ---- profile tags: view chips + inline editor ----------------------------------------

    /** Tag chips as wrapping rows (the given width drives the wrap). */
    private Widget<?> tagChipsView(List<String> tags, int maxW) {
        return chipRows(tags, maxW, t -> tagChip(t, false, null));
    }

    /** Wrapping chip-row builder shared by the tag display and preset selector. */
    private Widget<?> chipRows(List<String> items, int maxW,
                               Function<String, Flow> make) {
        Flow colWrap = Flow.column().size(Size.fill(), Size.content()).gap(7);
        Flow row = Flow.row().size(Size.fill(), Size.content()).gap(7);
        int used = 0;
        for (String item : items) {
            Flow chip = make.apply(item);
            int cw = chip.contentWidth();
            // Wraps only when a row already has a chip, so a single chip wider than maxW still
            // gets its own row; 7 matches the row gap.
            if (used > 0 && used + 7 + cw > maxW) {
                colWrap.add(row);
                row = Flow.row().size(Size.fill(), Size.content()).gap(7);
                used = 0;
            }
            row.add(chip);
            used += (used > 0 ? 7 : 0) + cw;
        }
        // An empty items list adds no row at all.
        if (!row.children.isEmpty()) colWrap.add(row);
        return colWrap;
    }

    /** One chip: color dot + label, optionally trailing an × to remove. */
    private Flow tagChip(String tag, boolean removable, Runnable onRemove) {
        int col = ProfileTags.colorFor(tag);
        Flow chip = Flow.row().size(Size.content(), Size.fixed(24)).cross(Flow.Cross.CENTER)
                .gap(7).padding(Insets.horizontal(9))
                .background(Theme.alpha(col, 0.14f)).border(Theme.alpha(col, 0.55f))
                .add(Ui.swatch(7, col))
                .add(Label.of(tag, col).shadow(false));
        if (removable) {
            chip.add(Flow.row().size(Size.fixed(12), Size.fixed(12)).main(Flow.Main.CENTER)
                    .cross(Flow.Cross.CENTER).hover(Theme.alpha(0xFFE0533F, 0.5f), 0)
                    .onClick(() -> { if (onRemove != null) onRemove.run(); })
                    .add(Label.of("x", 0xFF9A9BA1).shadow(false)));
        }
        return chip;
    }

    private void enterEdit() {
        PlayerData d = PlayerData.get();
        pmEditing = true;
        pmEditDesc = d.description == null ? "" : d.description;
        // Copies the tag list so edits don't touch PlayerData until Save.
        pmEditTags = new ArrayList<>(d.tags);
        pmCustomTag = "";
        showPlayerModal(); // rebuild in edit mode
    }

    private void cancelEdit() {
        Sounds.tick();
        pmEditing = false; pmEditDesc = null; pmEditTags = null; pmCustomTag = "";
        showPlayerModal();
    }

    private void saveEdit() {
        PlayerData d = PlayerData.get();
        d.description = PlayerData
                .sanitizeDescription(pmEditDesc == null ? "" : pmEditDesc);
        List<String> clean = new ArrayList<>();
        if (pmEditTags != null) for (String t : pmEditTags) {
            String v = PlayerData.sanitizeTag(t);
            // Save sanitizes again, drops empty values and case-insensitive duplicates, and keeps
            // at most 8 tags, matching the editor's limit.
            if (!v.isEmpty() && !ProfileTags.contains(clean, v) && clean.size() < 8) clean.add(v);
        }
        d.tags = clean;
        d.save();
        WavelengthClient.pushLocalPlayerData();
        Sounds.success();
        Popups.success("Profile updated.");
        pmEditing = false; pmEditDesc = null; pmEditTags = null; pmCustomTag = "";
        showPlayerModal(); // leave edit mode, now displaying the saved values
    }

    private void toggleEditTag(String tag) {
        if (pmEditTags == null) return;
        Sounds.tick();
        // Removal is case-insensitive, matching ProfileTags.contains.
        if (ProfileTags.contains(pmEditTags, tag))
            pmEditTags.removeIf(t -> t.equalsIgnoreCase(tag));
        else if (pmEditTags.size() < 8) pmEditTags.add(tag);
        else Popups.warn("Up to 8 tags.");
        showPlayerModal();
    }

    private void addCustomTag() {
        if (pmEditTags == null) return;
        String v = PlayerData.sanitizeTag(pmCustomTag);
        if (v.isEmpty()) return;
        // A duplicate just clears the input without warning; over the limit, the input is kept and
        // a warning is shown.
        if (ProfileTags.contains(pmEditTags, v)) { pmCustomTag = ""; showPlayerModal(); return; }
        if (pmEditTags.size() >= 8) { Popups.warn("Up to 8 tags."); return; }
        Sounds.tick();
        pmEditTags.add(v);
        pmCustomTag = "";
        showPlayerModal();
    }

    /** Inline profile editor (state lives on the modal fields): description, preset and
     * custom tags, Save/Cancel. Chip rows wrap at 424, the modal width minus body padding. */
    private Widget<?> buildProfileEditor() {
        Flow col = Flow.column().size(Size.fill(), Size.content()).gap(9);

        col.add(Label.of("DESCRIPTION", 0xFF6E6F76));
        col.add(new TextField().multiline(true)
                .placeholder("Say something about yourself...")
                .maxLength(150).text(pmEditDesc == null ? "" : pmEditDesc)
                .onChange(v -> pmEditDesc = v).size(Size.fill(), Size.fixed(60)));

        col.add(Label.of("PLAYSTYLE TAGS", 0xFF6E6F76));
        List<String> presetNames = new ArrayList<>();
        for (ProfileTags.Preset p : ProfileTags.PRESETS) presetNames.add(p.name());
        // 424 is PM_WIDTH (460) minus the 18 + 18 horizontal body padding.
        col.add(chipRows(presetNames, 424, this::presetToggleChip));

        List<String> customs = new ArrayList<>();
        if (pmEditTags != null) for (String t : pmEditTags) if (!ProfileTags.isPreset(t)) customs.add(t);
        if (!customs.isEmpty()) {
            col.add(Label.of("Your custom tags", 0xFF56575D));
            col.add(chipRows(customs, 424, t -> tagChip(t, true, () -> {
                pmEditTags.removeIf(x -> x.equalsIgnoreCase(t));
                Sounds.tick();
                showPlayerModal();
            })));
        }

        Flow addRow = Flow.row().size(Size.fill(), Size.content()).gap(8).cross(Flow.Cross.CENTER);
        addRow.add(new TextField().placeholder("Add custom tag").maxLength(18)
                .text(pmCustomTag).onChange(v -> pmCustomTag = v)
                .size(Size.fill(), Size.fixed(30)));
        addRow.add(Ui.neutralButton("Add", this::addCustomTag).size(Size.fixed(64), Size.fixed(30)));
        col.add(addRow);

        col.add(Ui.gap(2));
        col.add(Flow.row().size(Size.fill(), Size.content()).gap(10)
                .add(Ui.greenButton("Save", this::saveEdit).size(Size.fill(1), Size.fixed(32)))
                .add(Ui.neutralButton("Cancel", this::cancelEdit).size(Size.fill(1), Size.fixed(32))));
        col.add(Ui.hline(0xFF2A2B2F));
        return col;
    }

    /** Preset selector chip: filled when active, outline when not; click toggles. */
    private Flow presetToggleChip(String tag) {
        boolean active = pmEditTags != null && ProfileTags.contains(pmEditTags, tag);
        int col = ProfileTags.colorFor(tag);
        Flow chip = Flow.row().size(Size.content(), Size.fixed(26)).cross(Flow.Cross.CENTER)
                .gap(7).padding(Insets.horizontal(9)).animId("tag." + tag)
                .add(Ui.swatch(7, col))
                .add(Label.of(tag, active ? col : 0xFF9A9BA1).shadow(false));
        if (active) chip.background(Theme.alpha(col, 0.16f)).border(col);
        else chip.background(0xFF222327).border(0xFF34353A).hover(0xFF222327, col);
        chip.onClick(() -> toggleEditTag(tag));
        return chip;
    }

    /** Medallion + category name pills for every tier you've earned, horizontally scrolled. */
    private Flow badgeChipRow(List<int[]> badges) {
        Flow row = Flow.row().size(Size.content(), Size.content()).cross(Flow.Cross.CENTER).gap(8);
        for (int[] b : badges) {
            Achievement a = Achievement.values()[b[1]];
            Badge.Tier tier = badgeTier(a);
            // pill width follows the label text plus badge, gap and padding
            String text = a.displayName + " " + CATS[b[0]];
            // 41 is the 18 badge, 7 gap and 8 + 8 padding; the text width is measured in pixels.
            int cw = 41 + Text2.width(text);
            row.add(Flow.row().size(Size.fixed(cw), Size.fixed(26)).cross(Flow.Cross.CENTER).gap(7)
                    .padding(Insets.horizontal(8)).tooltip(a.displayName + " tier")
                    .background(Theme.alpha(a.color, 0.13f)).border(0xFF34353A)
                    .add(new Badge(tier, 18))
                    .add(Label.of(text, Badge.tierColor(tier)).width(Size.fill()).ellipsize(true)));
        }
        return row;
    }

    // ---- helpers -------------------------------------------------------------------------

    private boolean matches(String n) {
        // query is already trimmed and lower-cased; a null name matches only an empty query.
        return query.isEmpty() || (n != null && n.toLowerCase().contains(query));
    }

    /** Top 3 earned medals for one player, highest tier first ([catIdx, achievementOrdinal]). */
    private static List<int[]> topBadges(long[] vals) {
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < CATKEY.length; i++) {
            Achievement a = Achievement.forCount(vals[i], CATKEY[i]);
            if (a != Achievement.NONE) out.add(new int[]{i, a.ordinal()});
        }
        // Ordering goes by Achievement ordinal, so tier order depends on the enum's declaration
        // order.
        out.sort((x, y) -> Integer.compare(y[1], x[1])); // higher tier first
        // At most three entries; subList is a view onto out.
        return out.size() > 3 ? out.subList(0, 3) : out;
    }

    /** EVERY earned medal for one player, highest tier first ([catIdx, achievementOrdinal]). */
    private static List<int[]> allBadges(long[] vals) {
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < CATKEY.length; i++) {
            Achievement a = Achievement.forCount(vals[i], CATKEY[i]);
            if (a != Achievement.NONE) out.add(new int[]{i, a.ordinal()});
        }
        out.sort((x, y) -> Integer.compare(y[1], x[1])); // higher tier first
        return out;
    }

    /** Total play time in seconds: the synced stat, else (for yourself) the vanilla
     * play-time counter, else the persisted cache entry. */
    private static long totalPlaySec(UUID uuid, boolean isSelf) {
        RemoteStatCache.Entry e = RemoteStatCache.get(uuid);
        // Ticks are turned into seconds at 20 per tick-second; a zero synced value falls through
        // to the next source.
        if (e != null && e.playtimeTicks > 0) return e.playtimeTicks / 20;
        if (isSelf) {
            // No synced data for yourself - read the local vanilla play-time counter (ticks)
            try {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null && mc.player.getStats() != null)
                    return mc.player.getStats()
                            .getValue(Stats.CUSTOM
                                    .get(Stats.PLAY_TIME)) / 20;
            } catch (Exception ignored) {}
        }
        // Last resort: play time from the persisted cache entry (ticks)
        PersistentPlayerCache.Entry pe = PersistentPlayerCache.get(uuid);
        if (pe != null && pe.playtimeTicks > 0) return pe.playtimeTicks / 20;
        return 0;
    }

    private String friendTag(UUID uuid) {
        if (FriendList.isFriend(uuid)) return "Friend";
        if (FriendRequests.hasSentTo(uuid)) return "Pending";
        return "Online";
    }

    /** A small colour swatch followed by text. */
    private static Flow dotLabel(int dot, String text, int textColor) {
        return Flow.row().size(Size.content(), Size.content()).cross(Flow.Cross.CENTER).gap(7)
                .add(Ui.swatch(8, dot))
                .add(Label.of(text, textColor));
    }

    private static Flow iconLabel(Identifier icon, int tint, String text, int textColor) {
        Flow row = Flow.row().size(Size.content(), Size.content()).cross(Flow.Cross.CENTER).gap(7);
        if (icon != null) row.add(new Icon(icon, 10).color(tint));
        else row.add(Ui.swatch(8, tint));
        return row.add(Label.of(text, textColor));
    }

    /** One stat row: label …… value (right-aligned). */
    private static Flow kv(String k, String v) {
        return Flow.row().size(Size.fill(), Size.content())
                .cross(Flow.Cross.CENTER)
                .add(Label.of(k, 0xFFCFD0D6))
                .add(Ui.grow())
                .add(Label.of(v, 0xFFCFD0D6))
                .add(Flow.row().size(Size.fixed(4), Size.fixed(1))) // right breathing room (scrollbar clearance)
                ;
    }

    private static Flow kvIcon(Identifier icon, int tint, String k, String v) {
        return Flow.row().size(Size.fill(), Size.content())
                .cross(Flow.Cross.CENTER).gap(6)
                .add(new Icon(icon, 10).color(tint))
                .add(Label.of(k, 0xFFCFD0D6))
                .add(Ui.grow())
                .add(Label.of(v, 0xFFCFD0D6))
                .add(Flow.row().size(Size.fixed(4), Size.fixed(1))) // right breathing room (scrollbar clearance)
                ;
    }

    private static Identifier visIcon(PrivacyMode p) {
        return WlIcons.visibility(p);
    }

    private static int privColor(PrivacyMode p) {
        // The switch has no default, so a new PrivacyMode needs a new case here.
        return switch (p) {
            case PUBLIC  -> 0xFF5FCE6A;
            case FRIENDS -> 0xFFF0B429;
            case GHOST   -> 0xFF9A9BA1;
        };
    }

    private static String num(long n) {
        // Values use one decimal with the default locale; for example, 1,250,000 becomes "1.3M"
        // and 1,500 becomes "1.5k".
        if (n >= 1_000_000) return String.format("%.1fM", n / 1_000_000.0);
        if (n >= 1_000)     return String.format("%.1fk", n / 1_000.0);
        return String.valueOf(n);
    }

    private static String dur(long sec) {
        if (sec < 60) return sec + "s";
        if (sec < 3600) return (sec / 60) + "m";
        // At an hour or more, minutes are the remainder; for example, 3,900 s becomes "1h 5m".
        return (sec / 3600) + "h " + ((sec % 3600) / 60) + "m";
    }
}
