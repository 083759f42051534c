/*
 * The constructor wires everything: key mappings on the mod bus, then tick, render, screen-input,
 * connection and gameplay listeners on the game bus, then every server receiver and the update
 * check. onTick turns key presses into screens or the PvP toggle, ticks the trackers, and every
 * 200 ticks calls push(), which sends the profile, stats and nameplate. Each receiver writes into
 * a client cache and asks the open screen to refresh or mark itself dirty. onLeave empties those
 * caches and zeroes the tick counter, so nothing from one server leaks into the next.
 */
package com.zalbevio.wavelength;

import com.zalbevio.wavelength.client.ClientAuditLog;
import com.zalbevio.wavelength.client.ClientPermissions;
import com.zalbevio.wavelength.client.ServerModules;
import com.zalbevio.wavelength.client.gui.HudManager;
import com.zalbevio.wavelength.client.gui.Popups;
import com.zalbevio.wavelength.client.gui.QuickProjectScreen;
import com.zalbevio.wavelength.client.gui.WavelengthScreen;
import com.zalbevio.wavelength.client.render.NameplateFlair;
import com.zalbevio.wavelength.client.render.OfflineSkin;
import com.zalbevio.wavelength.client.tracking.ActivityDetector;
import com.zalbevio.wavelength.client.tracking.RecentActivity;
import com.zalbevio.wavelength.client.tracking.StatTracker;
import com.zalbevio.wavelength.client.ui.Keys;
import com.zalbevio.wavelength.common.data.AchievementTimeline;
import com.zalbevio.wavelength.common.data.ClientDimensionGateCache;
import com.zalbevio.wavelength.common.data.ClientEventCache;
import com.zalbevio.wavelength.common.data.ClientProjectCache;
import com.zalbevio.wavelength.common.data.FriendList;
import com.zalbevio.wavelength.common.data.FriendRequests;
import com.zalbevio.wavelength.common.data.PersistentPlayerCache;
import com.zalbevio.wavelength.common.data.PlayerData;
import com.zalbevio.wavelength.common.data.RemoteNameplateCache;
import com.zalbevio.wavelength.common.data.RemotePlayerCache;
import com.zalbevio.wavelength.common.data.RemotePositionCache;
import com.zalbevio.wavelength.common.data.RemoteStatCache;
import com.zalbevio.wavelength.common.data.StatData;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.common.data.WlPermission;
import com.zalbevio.wavelength.common.network.SyncPacket;
import com.zalbevio.wavelength.common.network.UpdateChecker;
import com.zalbevio.wavelength.common.network.WlNet;
import com.zalbevio.wavelength.config.WavelengthConfig;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.CropBlock;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Wavelength's client entry point: the key mappings, the HUD and the toasts drawn each frame, the
 * trackers ticked, the local player's actions counted, every server sync fed into its cache or
 * screen, the caches reset on leaving, and the local profile pushed to the server.
 */
@Mod(value = "wavelength", dist = Dist.CLIENT)
public class WavelengthClient {

    /** Null until the mappings are registered (the settings check). */
    public static KeyMapping menuKey, quickProjectKey, pvpKey;

    /** Ticks between stat pushes, so others' lists and the leaderboard stay current: 10 s. */
    private static final int PUSH_INTERVAL_TICKS = 20 * 10;

    /**
     * Counts only ticks with a player present and is zeroed on leaving, so the first push after
     * joining comes 200 ticks in.
     */
    private static int ticks;

    /**
     * Receives the mod bus from the loader; only key-mapping registration goes there, and every
     * other listener goes on the game bus.
     */
    public WavelengthClient(IEventBus modBus) {
        // The mappings are assigned inside this listener, which is why they are null until the
        // registration event has fired.
        modBus.addListener(RegisterKeyMappingsEvent.class, e -> {
            // Codes in the host's numbering (client/ui Keys): M, N, K.
            e.register(menuKey = new KeyMapping("key.wavelength.menu", 16));
            e.register(quickProjectKey = new KeyMapping("key.wavelength.quick_project", 17));
            e.register(pvpKey = new KeyMapping("key.wavelength.pvp", 14));
        });
        // The Post phase runs after the game's own tick work.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> onTick(Minecraft.getInstance()));
        // The HUD needs a player, but toasts are drawn even with no world loaded.
        NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class, e -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) HudManager.render(e.getGuiGraphics(), mc);
            drawToasts(e.getGuiGraphics(), mc);
        });
        // Drawn again after any screen renders, so toasts stay on top of open screens.
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Render.Post.class,
                e -> drawToasts(e.getGuiGraphics(), Minecraft.getInstance()));
        // Over a screen, a click on a toast is the toast's.
        NeoForge.EVENT_BUS.addListener(ScreenEvent.MouseButtonPressed.Pre.class, e -> {
            // Popups.mouseClicked says whether a toast was hit; cancelling then keeps the screen
            // beneath from acting on the same left click.
            if (e.getButton() == Keys.MOUSE_LEFT && Popups.mouseClicked(e.getMouseX(), e.getMouseY())) e.setCanceled(true);
        });
        // Joining pushes the saved profile at once; leaving clears everything the server sent.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, e -> pushLocalPlayerData());
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> onLeave());

        // The local player's actions, counted per badge category.
        NeoForge.EVENT_BUS.addListener(BlockEvent.BreakEvent.class, e -> {
            // A broken crop block counts as farming, any other block as mining, each adding 1.
            if (isLocal(e.getPlayer())) StatTracker.record(e.getState().getBlock() instanceof CropBlock ? "farming" : "mining", 1);
        });
        NeoForge.EVENT_BUS.addListener(BlockEvent.EntityPlaceEvent.class, e -> { if (isLocal(e.getEntity())) StatTracker.record("building", 1); });
        // The killer is the damage source's entity, so only kills made by the local player count
        // as combat.
        NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, e -> { if (isLocal(e.getSource().getEntity())) StatTracker.record("combat", 1); });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.ItemCraftedEvent.class, e -> { if (isLocal(e.getEntity())) StatTracker.record("crafting", 1); });

        // Receivers are registered at construction, before any connection can deliver a packet.
        registerReceivers();
        UpdateChecker.check();
    }

    // ── Each tick and frame ───────────────────────────────────────────

    private static void onTick(Minecraft mc) {
        while (menuKey.consumeClick()) mc.setScreenAndShow(new WavelengthScreen());
        while (quickProjectKey.consumeClick()) mc.setScreenAndShow(new QuickProjectScreen());
        while (pvpKey.consumeClick()) togglePvp();
        // Key presses are drained before this check, so the menu and quick-project screens open
        // even with no player.
        if (mc.player == null) return;
        // consumeNotification lets the update toast show once, and only when the config allows
        // update toasts.
        if (WavelengthConfig.get().toastUpdates && UpdateChecker.consumeNotification())
            Popups.updateAvailable(UpdateChecker.getLatestVersion(), UpdateChecker.MODRINTH_PAGE);
        StatTracker.tick(mc);
        ActivityDetector.tick(mc);
        RecentActivity.tick(mc);
        // At 20 ticks a second, every 200th tick is one push each 10 seconds.
        if (++ticks % PUSH_INTERVAL_TICKS == 0) push();
    }

    /** The PvP key: only where the server runs the PvP module. Toasts are muted while PvP is on. */
    private static void togglePvp() {
        // The key does nothing unless the server runs the PvP module.
        if (!ServerModules.isEnabled(WlModule.PVP)) return;
        PlayerData d = PlayerData.get();
        // Said before turning on, as muting starts with it.
        if (!d.pvpMode) Popups.warn("PVP Mode on: toasts are muted.");
        // After the toggle pvpMode holds the new state, so exactly one of the two messages shows.
        d.togglePvpMode();
        if (!d.pvpMode) Popups.info("PVP Mode off.");
        // Pushed at once so the server learns the new mode without waiting for the next interval.
        push();
        WavelengthScreen.refreshIfOpen();
    }

    private static void drawToasts(GuiGraphicsExtractor g, Minecraft mc) {
        // The mouse position is in window pixels; dividing by the GUI scale gives GUI units, e.g.
        // x 960 at scale 2 becomes 480, truncated to an int.
        double s = mc.getWindow().getGuiScale();
        Popups.render(g, mc.font, g.guiWidth(), g.guiHeight(), (int) (mc.mouseHandler.xpos() / s), (int) (mc.mouseHandler.ypos() / s));
    }

    private static boolean isLocal(Entity e) {
        // Compared by identity with the local player; a null entity, such as a death with no
        // killer, is never local.
        return e != null && e == Minecraft.getInstance().player;
    }

    // ── To the server ─────────────────────────────────────────────────

    /** Saves the local profile and sends it, with the stats and the nameplate, to the server. */
    public static void pushLocalPlayerData() {
        // Saved first, so the profile on disk matches what is sent.
        PlayerData.get().save();
        push();
    }

    private static void push() {
        PlayerData d = PlayerData.get();
        StatData s = StatTracker.getData();
        // Each send is skipped when the server has no matching channel. Play time is sent in
        // ticks: 90 seconds becomes 1800.
        if (WlNet.canSendC2S(SyncPacket.CLIENT_DATA_PUSH_ID)) ClientPacketDistributor.sendToServer(new SyncPacket.ClientDataPushPayload(
                d.townName, d.rankName(), d.privacy.name(), d.pvpMode, d.tags, d.description,
                new SyncPacket.Stats(s.blocksMined, s.blocksPlaced, s.mobsKilled, s.cropsHarvested, s.itemsCrafted,
                        s.distanceTraveled, StatTracker.totalPlaySeconds() * 20)));
        // The nameplate goes in its own payload, behind its own channel check.
        if (WlNet.canSendC2S(SyncPacket.NAMEPLATE_C2S_ID))
            ClientPacketDistributor.sendToServer(new SyncPacket.NameplateC2SPayload(d.nameplateCode()));
    }

    // ── From the server ───────────────────────────────────────────────

    private static void registerReceivers() {
        // Player and stat syncs only mark the screen dirty; the other receivers refresh an open
        // screen right away.
        WlNet.clientReceiver(SyncPacket.PLAYER_DATA_SYNC_ID, (p, c) -> {
            RemotePlayerCache.put(p);
            WavelengthScreen.markDirty();
        });
        WlNet.clientReceiver(SyncPacket.STAT_DATA_SYNC_ID, (p, c) -> {
            RemoteStatCache.put(p.uuid(), p.stats());
            WavelengthScreen.markDirty();
        });
        WlNet.clientReceiver(SyncPacket.PLAYER_LEFT_ID, (p, c) -> {
            // A departing player is dropped from every per-player cache and from the activity
            // detector.
            RemotePlayerCache.remove(p.uuid());
            RemoteStatCache.remove(p.uuid());
            RemoteNameplateCache.remove(p.uuid());
            RemotePositionCache.remove(p.uuid());
            ActivityDetector.remove(p.uuid());
            WavelengthScreen.refreshIfOpen();
        });
        WlNet.clientReceiver(SyncPacket.KNOWN_PLAYERS_S2C_ID, (p, c) -> {
            PersistentPlayerCache.apply(p.players());
            WavelengthScreen.markDirty();
        });
        WlNet.clientReceiver(SyncPacket.ACTIVITY_SYNC_ID, (p, c) -> ActivityDetector.setRemote(p.uuid(), p.activity()));
        WlNet.clientReceiver(SyncPacket.PLAYER_POS_SYNC_ID, (p, c) ->
                p.positions().forEach(q -> RemotePositionCache.put(q.uuid(), q.x(), q.y(), q.z(), q.dimension())));
        WlNet.clientReceiver(SyncPacket.FRIEND_NOTIFY_S2C_ID, (p, c) -> {
            // A request is recorded and toasted; an acceptance moves the player from outgoing
            // requests into the friend list. Any other kind only refreshes.
            if (p.kind().equals("REQUEST")) {
                FriendRequests.addIncoming(p.from(), p.name());
                Popups.friendRequest(p.from(), p.name());
            } else if (p.kind().equals("ACCEPT")) {
                FriendRequests.removeOutgoing(p.from());
                FriendList.add(p.from(), p.name());
                Popups.success(p.name() + " accepted your friend request.", Popups.Cat.FRIEND);
            }
            WavelengthScreen.refreshIfOpen();
        });
        WlNet.clientReceiver(SyncPacket.FRIEND_LIST_SYNC_S2C_ID, (p, c) -> {
            // The full lists replace the client's, undoing any change the server refused.
            FriendList.apply(p.friends());
            FriendRequests.apply(p.incoming(), p.outgoing());
            WavelengthScreen.refreshIfOpen();
        });
        WlNet.clientReceiver(SyncPacket.PROJECT_SYNC_ID, (p, c) -> {
            ClientProjectCache.put(p.project());
            WavelengthScreen.refreshIfOpen();
        });
        WlNet.clientReceiver(SyncPacket.PROJECT_REMOVE_S2C_ID, (p, c) -> {
            ClientProjectCache.remove(p.projectId());
            WavelengthScreen.refreshIfOpen();
        });
        WlNet.clientReceiver(SyncPacket.PROJECT_NOTIFY_S2C_ID, (p, c) -> {
            if (p.kind().equals("REQUEST_JOIN")) Popups.projectJoinRequest(p.projectId(), p.projectName(), p.player(), p.playerName());
        });
        WlNet.clientReceiver(SyncPacket.EVENT_SYNC_ID, (p, c) -> {
            ClientEventCache.put(p.event());
            // The screen is told of each synced event before the events view refreshes.
            WavelengthScreen.onEventSynced(p.event());
            WavelengthScreen.refreshEventsIfOpen();
        });
        WlNet.clientReceiver(SyncPacket.EVENT_REMOVE_S2C_ID, (p, c) -> {
            ClientEventCache.remove(p.eventId());
            WavelengthScreen.refreshEventsIfOpen();
        });
        WlNet.clientReceiver(SyncPacket.DIMENSION_GATE_SYNC_ID, (p, c) -> {
            ClientDimensionGateCache.apply(p.nether(), p.end());
            WavelengthScreen.refreshEventsIfOpen();
        });
        WlNet.clientReceiver(SyncPacket.BROADCAST_S2C_ID, (p, c) -> Popups.broadcast(p.sender(), p.senderName(), p.message()));
        WlNet.clientReceiver(SyncPacket.NAMEPLATE_S2C_ID, (p, c) -> RemoteNameplateCache.put(p.uuid(), p.code()));
        WlNet.clientReceiver(SyncPacket.MODULE_CONFIG_S2C_ID, (p, c) -> {
            // Each module that apply returns gets a toast saying whether it is now on or off.
            for (WlModule m : ServerModules.apply(set(WlModule.class, p.enabled(), WlModule::byId)))
                Popups.info(m.displayName + (ServerModules.isEnabled(m) ? " was turned on." : " was turned off."));
            WavelengthScreen.onModulesChanged();
        });
        WlNet.clientReceiver(SyncPacket.PERMISSIONS_S2C_ID, (p, c) -> {
            for (WlPermission perm : ClientPermissions.apply(p.player(), set(WlPermission.class, p.permissions(), WlPermission::byId))) {
                // ClientPermissions.self decides which of the two messages a returned permission
                // gets.
                if (ClientPermissions.self(perm)) Popups.success("You were granted " + perm.displayName + ".");
                else Popups.warn("Your " + perm.displayName + " permission was revoked.");
            }
            WavelengthScreen.refreshIfOpen();
        });
        // Every server refusal surfaces as an error toast.
        WlNet.clientReceiver(SyncPacket.ACTION_REFUSED_S2C_ID, (p, c) -> Popups.error(p.message()));
        WlNet.clientReceiver(SyncPacket.AUDIT_LOG_S2C_ID, (p, c) -> {
            // Entries are copied into the client's own record type before replacing the log.
            ClientAuditLog.apply(p.entries().stream().map(e -> new ClientAuditLog.Entry(e.at(), e.actor(), e.action())).toList());
            WavelengthScreen.refreshIfOpen();
        });
    }

    /** The enum constants named by these ids; unknown ids are skipped. */
    private static <E extends Enum<E>> EnumSet<E> set(Class<E> type, List<String> ids, Function<String, E> byId) {
        EnumSet<E> out = EnumSet.noneOf(type);
        // An id that byId can't resolve maps to null and is dropped: ids "a" and "unknown", with
        // only "a" known, give a one-element set.
        ids.stream().map(byId).filter(Objects::nonNull).forEach(out::add);
        return out;
    }

    // ── Leaving ───────────────────────────────────────────────────────

    /** Forgets everything the server told; the next server starts afresh. */
    private static void onLeave() {
        // The session's stats are closed before the caches empty.
        StatTracker.endSession();
        ActivityDetector.clear();
        RecentActivity.clear();
        ServerModules.reset();
        ClientPermissions.reset();
        ClientAuditLog.reset();
        RemotePlayerCache.clear();
        RemoteStatCache.clear();
        RemoteNameplateCache.clear();
        RemotePositionCache.clear();
        PersistentPlayerCache.clearRoster();
        FriendList.clear();
        FriendRequests.clear();
        ClientProjectCache.clear();
        ClientEventCache.clear();
        ClientDimensionGateCache.reset();
        AchievementTimeline.clear();
        Popups.clear();
        NameplateFlair.clear();
        OfflineSkin.clear();
        // Zeroed so the push cadence restarts with the next server.
        ticks = 0;
    }
}
