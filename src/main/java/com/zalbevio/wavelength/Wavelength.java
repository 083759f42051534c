package com.zalbevio.wavelength;

import com.zalbevio.wavelength.common.data.DimensionGateManager;
import com.zalbevio.wavelength.common.data.ServerAuditLog;
import com.zalbevio.wavelength.common.data.ServerEvents;
import com.zalbevio.wavelength.common.data.ServerFriends;
import com.zalbevio.wavelength.common.data.ServerModuleConfig;
import com.zalbevio.wavelength.common.data.ServerPermissions;
import com.zalbevio.wavelength.common.data.ServerProfileData;
import com.zalbevio.wavelength.common.data.ServerProjects;
import com.zalbevio.wavelength.common.data.WlStorage;
import com.zalbevio.wavelength.common.network.SyncPacket;
import com.zalbevio.wavelength.common.network.WlNet;

import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wavelength's entry point on both sides. Registers every payload through {@link WlNet}, binds the
 * server stores to the running world (loaded on start, saved periodically and on stop), and gives
 * each joining player the initial syncs.
 */
@Mod("wavelength")
public class Wavelength {

    public static final Logger LOGGER = LoggerFactory.getLogger("Wavelength");

    /** Ticks between periodic profile saves: 30 s at 20 ticks a second. */
    private static final int SAVE_INTERVAL_TICKS = 20 * 30;

    /**
     * Counts server ticks since the world started. It is reset in onServerStarting because the
     * field is static.
     */
    private static int ticks;

    public Wavelength(IEventBus modBus) {
        modBus.addListener(RegisterPayloadHandlersEvent.class, e -> WlNet.register(e.registrar("1")));
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, e -> onServerStarting(e.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> onServerTick(e.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> onServerStopped());
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            // Only server-side players are handled.
            if (e.getEntity() instanceof ServerPlayer sp) onJoin(sp);
        });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer sp) onLeave(sp);
        });
        EventHandlers.register();
        ProjectHandlers.register();
        ServerHandlers.register();
        WlNet.serverReceiver(SyncPacket.CLIENT_DATA_PUSH_ID, (p, ctx) -> onDataPush(ctx.player(), p));
        WlNet.serverReceiver(SyncPacket.NAMEPLATE_C2S_ID, (p, ctx) -> {
            ServerProfileData.putNameplate(ctx.player().getUUID(), p.code());
            shareProfile(ctx.player());
        });
    }

    // ── Server lifecycle ──────────────────────────────────────────────

    /** Binds storage to this world first, so every store reads {@code <world>/wavelength/}. */
    private static void onServerStarting(MinecraftServer server) {
        // Must come before any load, or the stores would read outside this world.
        WlStorage.bind(server);
        ServerModuleConfig.load();
        ServerPermissions.load();
        ServerAuditLog.load();
        ServerProfileData.load();
        DimensionGateManager.load();
        ServerEvents.load();
        ServerProjects.load();
        ServerFriends.load();
        ticks = 0;
    }

    private static void onServerTick(MinecraftServer server) {
        // Profiles only mark themselves dirty on change; the other stores write through.
        if (++ticks % SAVE_INTERVAL_TICKS == 0) ServerProfileData.savePeriodic();
        // Where everyone is, once a second: lists show distance and dimension beyond the client's view.
        if (ticks % 20 == 0) sendAll(server, new SyncPacket.PlayerPosSyncPayload(server.getPlayerList().getPlayers().stream().map(
                p -> new SyncPacket.Pos(p.getUUID(), p.getX(), p.getY(), p.getZ(), p.level().dimension().identifier().toString())).toList()));
        EventHandlers.tick(server);
    }

    /** Every player has left by now; the final save still lands in the world before unbinding. */
    private static void onServerStopped() {
        // The profile save is forced here, whatever the dirty state the periodic save would wait
        // for.
        ServerProfileData.saveNow();
        ServerModuleConfig.save();
        ServerPermissions.save();
        DimensionGateManager.save();
        ServerEvents.save();
        ServerProjects.save();
        ServerFriends.save();
        // Unbinding comes last so every save above still writes into this world.
        WlStorage.unbind();
    }

    // ── Players ───────────────────────────────────────────────────────

    private static void onJoin(ServerPlayer player) {
        UUID uuid = player.getUUID();
        // Recorded first, so the profile exists before shareProfile and sendProfile, which skip
        // players with no profile.
        ServerProfileData.recordJoin(uuid, player.getName().getString());
        sendIfAble(player, SyncPacket.ModuleConfigS2CPayload.current());
        // Own grants first (even none, so the client has its baseline), then everyone else's.
        sendIfAble(player, SyncPacket.PermissionsS2CPayload.of(uuid));
        for (UUID id : ServerPermissions.all().keySet())
            if (!id.equals(uuid)) sendIfAble(player, SyncPacket.PermissionsS2CPayload.of(id));
        // Everyone the server knows, to all online (the newcomer may be new to them too), then the
        // profiles of those online both ways.
        sendAll(player.level().getServer(), SyncPacket.KnownPlayersS2CPayload.current());
        shareProfile(player);
        for (ServerPlayer other : player.level().getServer().getPlayerList().getPlayers()) {
            // The others' profiles go to the newcomer, completing the exchange both ways.
            if (other != player) sendProfile(player, other.getUUID());
        }
        ProjectHandlers.sendVisible(player);
        EventHandlers.onJoin(player);
        // Runs after the profile sync, as ServerHandlers.onJoin expects.
        ServerHandlers.onJoin(player);
    }

    /** A client pushed its own profile and stats: stored, and passed on to the others. */
    private static void onDataPush(ServerPlayer player, SyncPacket.ClientDataPushPayload p) {
        UUID uuid = player.getUUID();
        String name = player.getName().getString();
        ServerProfileData.put(uuid, name, p.townName(), p.rankName(), p.privacyName(), p.pvpMode(), p.tags(), p.description());
        SyncPacket.Stats s = p.stats();
        ServerProfileData.putStats(uuid, name, s.blocksMined(), s.blocksPlaced(), s.mobsKilled(), s.cropsHarvested(),
                s.itemsCrafted(), s.distanceTraveled(), s.playtimeTicks());
        shareProfile(player);
    }

    /** Sends this player's stored profile to every other player online. */
    private static void shareProfile(ServerPlayer player) {
        for (ServerPlayer other : player.level().getServer().getPlayerList().getPlayers()) {
            if (other != player) sendProfile(other, player.getUUID());
        }
    }

    /** One player's profile, stats and nameplate as the server holds them. */
    private static void sendProfile(ServerPlayer to, UUID uuid) {
        ServerProfileData.Profile p = ServerProfileData.get(uuid);
        if (p == null) return;
        sendIfAble(to, SyncPacket.PlayerDataSyncPayload.of(uuid, p));
        sendIfAble(to, new SyncPacket.StatDataSyncPayload(uuid, SyncPacket.Stats.of(p)));
        sendIfAble(to, new SyncPacket.NameplateS2CPayload(uuid, ServerProfileData.nameplateOf(uuid)));
    }

    /** The others keep the leaver's last synced profile and stats, then drop the live ones. */
    private static void onLeave(ServerPlayer player) {
        // Built once. The leaver stays among the known players, so others keep the last profile.
        SyncPacket.KnownPlayersS2CPayload known = SyncPacket.KnownPlayersS2CPayload.current();
        for (ServerPlayer other : player.level().getServer().getPlayerList().getPlayers()) {
            if (other == player) continue;
            sendIfAble(other, known);
            // Sent after the known list, so clients drop only the live data.
            sendIfAble(other, new SyncPacket.PlayerLeftPayload(player.getUUID()));
        }
        // Clears the leaver's relayed activity.
        ServerHandlers.onLeave(player);
    }

    /** Sends only when the client registered the payload (clients without Wavelength may join). */
    static void sendIfAble(ServerPlayer player, CustomPacketPayload payload) {
        // Players whose client lacks the payload are skipped silently.
        if (WlNet.canSend(player, payload.type())) WlNet.send(player, payload);
    }

    /** Sends to every player online, each as {@link #sendIfAble}. */
    static void sendAll(MinecraftServer server, CustomPacketPayload payload) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sendIfAble(p, payload);
    }

    /** Tells the sender why the server refused its action. */
    static void refuse(ServerPlayer player, String why) {
        sendIfAble(player, new SyncPacket.ActionRefusedS2CPayload(why));
    }
}
