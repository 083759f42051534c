/*
 * Gives every Wavelength message a wire id and a codec, each under the "wavelength" namespace
 * through id(). A record's CODEC pairs its write method with its buffer constructor, so both must
 * walk the fields in the same order and with the same encodings. Shared parts (Named, Stats, Pos,
 * KnownPlayer, Gate) and the project, subproject and event helpers are nested inside larger
 * payloads, so they obey the same rule. The helpers turn null strings and lists into empty ones on
 * writing, so a reader never sees null text. Some payloads also have current() or of() factories
 * that snapshot server stores at the moment they are called.
 */
package com.zalbevio.wavelength.common.network;

import static net.minecraft.network.protocol.common.custom.CustomPacketPayload.codec;

import com.zalbevio.wavelength.common.data.DimensionGateManager;
import com.zalbevio.wavelength.common.data.EventData;
import com.zalbevio.wavelength.common.data.ProjectData;
import com.zalbevio.wavelength.common.data.ServerAuditLog;
import com.zalbevio.wavelength.common.data.ServerModuleConfig;
import com.zalbevio.wavelength.common.data.ServerPermissions;
import com.zalbevio.wavelength.common.data.ServerProfileData;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Every Wavelength payload, with its wire id and codec ({@link WlNet#register} wires them up).
 * Each record writes its fields in declaration order through {@code write} and reads them back in
 * the same order through its buffer constructor. Enum values cross as their names or ids; player
 * ids inside projects and events cross as UUID strings.
 */
public final class SyncPacket {

    /**
     * Only constants and nested types live here, so the class is never built.
     */
    private SyncPacket() {}

    /**
     * Each Type gets its own path under the shared namespace. The two directions use separate
     * paths where a feature goes both ways: "broadcast" is server to client and "broadcast_send"
     * is client to server; "nameplate" and "nameplate_set" are split the same way.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> id(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("wavelength", path));
    }

    // ── Ids: server → client ──
    public static final CustomPacketPayload.Type<PlayerDataSyncPayload> PLAYER_DATA_SYNC_ID = id("player_data_sync");
    /**
     * Carries one player's counters. On the client these end up in RemoteStatCache.put, which
     * compares them with the previous entry to detect tier rises.
     */
    public static final CustomPacketPayload.Type<StatDataSyncPayload> STAT_DATA_SYNC_ID = id("stat_data_sync");
    /**
     * Names a player who went offline, by UUID only.
     */
    public static final CustomPacketPayload.Type<PlayerLeftPayload> PLAYER_LEFT_ID = id("player_left");
    /**
     * Sends the whole roster in one payload (see KnownPlayersS2CPayload.current), so its size
     * grows with every player the server has stored.
     */
    public static final CustomPacketPayload.Type<KnownPlayersS2CPayload> KNOWN_PLAYERS_S2C_ID = id("known_players");
    public static final CustomPacketPayload.Type<ActivitySyncPayload> ACTIVITY_SYNC_ID = id("activity_sync");
    public static final CustomPacketPayload.Type<PlayerPosSyncPayload> PLAYER_POS_SYNC_ID = id("player_pos_sync");
    public static final CustomPacketPayload.Type<FriendNotifyS2CPayload> FRIEND_NOTIFY_S2C_ID = id("friend_notify");
    public static final CustomPacketPayload.Type<FriendListSyncS2CPayload> FRIEND_LIST_SYNC_S2C_ID = id("friend_list_sync");
    public static final CustomPacketPayload.Type<ProjectSyncPayload> PROJECT_SYNC_ID = id("project_sync");
    public static final CustomPacketPayload.Type<ProjectRemoveS2CPayload> PROJECT_REMOVE_S2C_ID = id("project_remove");
    public static final CustomPacketPayload.Type<ProjectNotifyS2CPayload> PROJECT_NOTIFY_S2C_ID = id("project_notify");
    public static final CustomPacketPayload.Type<EventSyncPayload> EVENT_SYNC_ID = id("event_sync");
    public static final CustomPacketPayload.Type<EventRemoveS2CPayload> EVENT_REMOVE_S2C_ID = id("event_remove");
    /**
     * Sends both gates together, nether first and then end.
     */
    public static final CustomPacketPayload.Type<DimensionGateSyncPayload> DIMENSION_GATE_SYNC_ID = id("dimension_gate_sync");
    public static final CustomPacketPayload.Type<BroadcastS2CPayload> BROADCAST_S2C_ID = id("broadcast");
    public static final CustomPacketPayload.Type<NameplateS2CPayload> NAMEPLATE_S2C_ID = id("nameplate");
    public static final CustomPacketPayload.Type<ModuleConfigS2CPayload> MODULE_CONFIG_S2C_ID = id("module_config");
    public static final CustomPacketPayload.Type<PermissionsS2CPayload> PERMISSIONS_S2C_ID = id("permissions");
    public static final CustomPacketPayload.Type<ActionRefusedS2CPayload> ACTION_REFUSED_S2C_ID = id("action_refused");
    /**
     * Sends the recent audit entries as a list, keeping the order the server built.
     */
    public static final CustomPacketPayload.Type<AuditLogS2CPayload> AUDIT_LOG_S2C_ID = id("audit_log");

    // ── Ids: client → server ──
    public static final CustomPacketPayload.Type<ActivityReportC2SPayload> ACTIVITY_REPORT_C2S_ID = id("activity_report");
    /**
     * ServerModDetector.isPresent asks WlNet.canSendC2S about this id. A server that has not
     * registered this one channel therefore reads as not running the mod, even if it registers
     * others.
     */
    public static final CustomPacketPayload.Type<ClientDataPushPayload> CLIENT_DATA_PUSH_ID = id("client_data_push");
    public static final CustomPacketPayload.Type<FriendActionC2SPayload> FRIEND_ACTION_C2S_ID = id("friend_action");
    public static final CustomPacketPayload.Type<ProjectUpsertC2SPayload> PROJECT_UPSERT_C2S_ID = id("project_upsert");
    public static final CustomPacketPayload.Type<ProjectActionC2SPayload> PROJECT_ACTION_C2S_ID = id("project_action");
    public static final CustomPacketPayload.Type<SubprojectUpsertC2SPayload> SUBPROJECT_UPSERT_C2S_ID = id("subproject_upsert");
    public static final CustomPacketPayload.Type<EventUpsertC2SPayload> EVENT_UPSERT_C2S_ID = id("event_upsert");
    public static final CustomPacketPayload.Type<EventActionC2SPayload> EVENT_ACTION_C2S_ID = id("event_action");
    public static final CustomPacketPayload.Type<DimensionGateActionC2SPayload> DIMENSION_GATE_ACTION_C2S_ID = id("dimension_gate_action");
    public static final CustomPacketPayload.Type<BroadcastC2SPayload> BROADCAST_C2S_ID = id("broadcast_send");
    /**
     * Sends the sender's nameplate code; the server answers other clients through
     * NAMEPLATE_S2C_ID.
     */
    public static final CustomPacketPayload.Type<NameplateC2SPayload> NAMEPLATE_C2S_ID = id("nameplate_set");
    public static final CustomPacketPayload.Type<ModuleSetC2SPayload> MODULE_SET_C2S_ID = id("module_set");
    public static final CustomPacketPayload.Type<PermissionSetC2SPayload> PERMISSION_SET_C2S_ID = id("permission_set");

    // ── Wire helpers ──

    /** Writes a string; null crosses as "". */
    private static void s(FriendlyByteBuf b, String v) { b.writeUtf(v == null ? "" : v); }

    /**
     * A null list crosses as an empty list, and each element passes through s, so a null element
     * arrives as "". Example: a list holding "a" and null is read back as "a" and "".
     */
    private static void strings(FriendlyByteBuf b, List<String> l) { b.writeCollection(l == null ? List.of() : l, SyncPacket::s); }

    /**
     * Reads the count and then each string with readUtf, mirroring the writer above. The result is
     * never null, even when the sender's list was.
     */
    private static List<String> strings(FriendlyByteBuf b) { return b.readList(FriendlyByteBuf::readUtf); }

    // ── Shared parts ──

    /** A player by id and name. */
    public record Named(UUID uuid, String name) {
        /**
         * Reads the UUID's two longs and then the name. On writing, uuid must be non-null, because
         * unlike the name it gets no "" fallback.
         */
        Named(FriendlyByteBuf b) { this(b.readUUID(), b.readUtf()); }
        void write(FriendlyByteBuf b) { b.writeUUID(uuid); s(b, name); }
    }

    /** The seven stat counters ({@code distanceTraveled} in centimetres). */
    public record Stats(long blocksMined, long blocksPlaced, long mobsKilled, long cropsHarvested,
                        long itemsCrafted, long distanceTraveled, long playtimeTicks) {
        /**
         * Reads seven VarLongs in the same order the write array lists them. A VarLong holds seven
         * bits per byte, so 100 blocks mined takes one byte and 300 takes two.
         */
        Stats(FriendlyByteBuf b) { this(b.readVarLong(), b.readVarLong(), b.readVarLong(), b.readVarLong(), b.readVarLong(), b.readVarLong(), b.readVarLong()); }
        void write(FriendlyByteBuf b) {
            // This array fixes the wire order. Reordering it without also changing the constructor
            // above would shift every counter on the receiving side, for example placing
            // blocksPlaced into blocksMined.
            for (long v : new long[]{blocksMined, blocksPlaced, mobsKilled, cropsHarvested, itemsCrafted, distanceTraveled, playtimeTicks})
                b.writeVarLong(v);
        }
        /**
         * Copies the server profile's six counters plus playtimeTicks. distanceTraveled is sent
         * raw in centimetres, and StatData.countForCategory divides it by 1000 only when judging a
         * badge.
         */
        public static Stats of(ServerProfileData.Profile p) {
            return new Stats(p.blocksMined, p.blocksPlaced, p.mobsKilled, p.cropsHarvested, p.itemsCrafted, p.distanceTraveled, p.playtimeTicks);
        }
    }

    /** A player's position and dimension id. */
    public record Pos(UUID uuid, double x, double y, double z, String dimension) {
        /**
         * Coordinates cross as full doubles; the dimension is read last.
         */
        Pos(FriendlyByteBuf b) { this(b.readUUID(), b.readDouble(), b.readDouble(), b.readDouble(), b.readUtf()); }
        /**
         * A null dimension is written as "", so the reader gets "" rather than null for an unknown
         * dimension.
         */
        void write(FriendlyByteBuf b) { b.writeUUID(uuid); b.writeDouble(x); b.writeDouble(y); b.writeDouble(z); s(b, dimension); }
    }

    /** A player the server knows, online or not: the roster behind lists and the leaderboard. */
    public record KnownPlayer(String username, long lastSeenMs, PlayerDataSyncPayload profile, Stats stats) {
        /**
         * Reads the username and last-seen time, then a whole nested profile and its stats. Each
         * nested constructor consumes exactly the bytes that profile.write and stats.write
         * produced, in that order.
         */
        KnownPlayer(FriendlyByteBuf b) { this(b.readUtf(), b.readLong(), new PlayerDataSyncPayload(b), new Stats(b)); }
        void write(FriendlyByteBuf b) { s(b, username); b.writeLong(lastSeenMs); profile.write(b); stats.write(b); }
        /**
         * Builds the roster row from one stored profile. The same UUID goes into the nested
         * profile, so the row needs no separate id field.
         */
        public static KnownPlayer of(UUID uuid, ServerProfileData.Profile p) {
            return new KnownPlayer(p.username, p.lastSeenMs, PlayerDataSyncPayload.of(uuid, p), Stats.of(p));
        }
    }

    /** One portal gate as clients show it; {@code eventId} is "" when unlinked. */
    public record Gate(boolean open, boolean base, String eventId, String eventName) {
        /**
         * Reads two flags and then two strings, matching write below.
         */
        Gate(FriendlyByteBuf b) { this(b.readBoolean(), b.readBoolean(), b.readUtf(), b.readUtf()); }
        void write(FriendlyByteBuf b) { b.writeBoolean(open); b.writeBoolean(base); s(b, eventId); s(b, eventName); }
        /**
         * eventId is blanked when g.linked() is false, while eventName is passed through as stored
         * and becomes "" on the wire only if it is null.
         */
        static Gate of(DimensionGateManager.Gate g) { return new Gate(g.open(), g.base, g.linked() ? g.eventId : "", g.eventName); }
    }

    /**
     * Reads id, name, description, progress as a VarInt, completed, and then color as a fixed
     * four-byte int. A color of 0 still means the theme accent after the trip.
     */
    private static ProjectData.Subproject readSub(FriendlyByteBuf b) {
        return new ProjectData.Subproject(b.readUtf(), b.readUtf(), b.readUtf(), b.readVarInt(), b.readBoolean(), b.readInt());
    }

    private static void writeSub(FriendlyByteBuf b, ProjectData.Subproject sp) {
        // Null id, name or description is written as "". For example, a subproject with a null
        // description arrives with "", not null.
        s(b, sp.id); s(b, sp.name); s(b, sp.description); b.writeVarInt(sp.progress); b.writeBoolean(sp.completed); b.writeInt(sp.color);
    }

    /**
     * Builds a fresh ProjectData and overwrites every field, including the three lists, in the
     * order writeProject used. None of the constructor defaults survive, except where the wire
     * carries the same value.
     */
    private static ProjectData readProject(FriendlyByteBuf b) {
        ProjectData p = new ProjectData();
        p.id = b.readUtf(); p.name = b.readUtf(); p.description = b.readUtf();
        p.ownerUuid = b.readUtf(); p.ownerName = b.readUtf();
        // Progress crosses as a VarInt; any value from 0 to 100 fits in one byte.
        p.progress = b.readVarInt(); p.autoProgress = b.readBoolean();
        p.collaboration = b.readUtf(); p.visibility = b.readUtf(); p.materials = strings(b);
        // All three coordinates are read whether or not hasLocation is set, because the writer
        // always sends them. The layout never depends on a flag.
        p.hasLocation = b.readBoolean(); p.locX = b.readLong(); p.locY = b.readLong(); p.locZ = b.readLong();
        p.createdMs = b.readLong();
        // Each member crosses as two strings, the UUID text first and then the name. readList
        // gives back a list sized by the count the writer sent.
        p.collaborators = b.readList(x -> new ProjectData.Collaborator(x.readUtf(), x.readUtf()));
        p.pendingJoins = b.readList(x -> new ProjectData.PendingJoin(x.readUtf(), x.readUtf()));
        p.subprojects = b.readList(SyncPacket::readSub);
        return p;
    }

    /**
     * Mirrors readProject field for field. Adding a field means adding it at the same position in
     * both methods.
     */
    private static void writeProject(FriendlyByteBuf b, ProjectData p) {
        s(b, p.id); s(b, p.name); s(b, p.description);
        s(b, p.ownerUuid); s(b, p.ownerName);
        b.writeVarInt(p.progress); b.writeBoolean(p.autoProgress);
        s(b, p.collaboration); s(b, p.visibility); strings(b, p.materials);
        // The coordinates are written even without a location, so a project with hasLocation false
        // still spends 24 bytes on them.
        b.writeBoolean(p.hasLocation); b.writeLong(p.locX); b.writeLong(p.locY); b.writeLong(p.locZ);
        b.writeLong(p.createdMs);
        // Member and join UUIDs are written as strings through s, so a null UUID string arrives as
        // "".
        b.writeCollection(p.collaborators, (x, c) -> { s(x, c.uuid); s(x, c.name); });
        b.writeCollection(p.pendingJoins, (x, j) -> { s(x, j.uuid); s(x, j.name); });
        b.writeCollection(p.subprojects, SyncPacket::writeSub);
    }

    /**
     * Reads the event's text fields, its location, and then startMs, endMs and scheduledStartMs in
     * that order.
     */
    private static EventData readEvent(FriendlyByteBuf b) {
        EventData e = new EventData();
        e.id = b.readUtf(); e.name = b.readUtf(); e.description = b.readUtf(); e.ownerUuid = b.readUtf(); e.ownerName = b.readUtf();
        e.hasLocation = b.readBoolean(); e.locX = b.readLong(); e.locY = b.readLong(); e.locZ = b.readLong();
        // Both startMs and scheduledStartMs cross, so the waiting test in ServerEvents.waiting
        // (scheduled start above zero and after startMs) gives the same answer on a synced copy as
        // it does on the server.
        e.startMs = b.readLong(); e.endMs = b.readLong(); e.scheduledStartMs = b.readLong();
        return e;
    }

    private static void writeEvent(FriendlyByteBuf b, EventData e) {
        s(b, e.id); s(b, e.name); s(b, e.description); s(b, e.ownerUuid); s(b, e.ownerName);
        b.writeBoolean(e.hasLocation); b.writeLong(e.locX); b.writeLong(e.locY); b.writeLong(e.locZ);
        // The three timestamps go out as fixed eight-byte longs, in the same order readEvent takes
        // them.
        b.writeLong(e.startMs); b.writeLong(e.endMs); b.writeLong(e.scheduledStartMs);
    }

    // ── Server → client ──

    /** One player's profile; {@code rankName} is a Rank name or a custom title (PlayerData#rankName). */
    public record PlayerDataSyncPayload(UUID uuid, String townName, String rankName, String privacyName,
                                        boolean pvpMode, List<String> tags, String description) implements CustomPacketPayload {
        /**
         * codec() accepts the buffer constructor because RegistryFriendlyByteBuf extends
         * FriendlyByteBuf, so the same read and write code serves the registry-aware buffer.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PlayerDataSyncPayload> CODEC = codec(PlayerDataSyncPayload::write, PlayerDataSyncPayload::new);
        /**
         * Reads uuid, town, rank name, privacy name, the PvP flag, tags and description, in
         * write's order.
         */
        PlayerDataSyncPayload(FriendlyByteBuf b) { this(b.readUUID(), b.readUtf(), b.readUtf(), b.readUtf(), b.readBoolean(), strings(b), b.readUtf()); }
        void write(FriendlyByteBuf b) { b.writeUUID(uuid); s(b, townName); s(b, rankName); s(b, privacyName); b.writeBoolean(pvpMode); strings(b, tags); s(b, description); }
        @Override public Type<PlayerDataSyncPayload> type() { return PLAYER_DATA_SYNC_ID; }
        /**
         * rankName is copied as stored, so it may hold a custom title after the "CUSTOM:" marker.
         * On the client, RemotePlayerCache.put splits it: for "CUSTOM:Archmage", Rank.byName gives
         * NONE and PlayerData.customTitleOf gives "Archmage", and the rank line becomes
         * "[Archmage]" followed by the town.
         */
        public static PlayerDataSyncPayload of(UUID uuid, ServerProfileData.Profile p) {
            return new PlayerDataSyncPayload(uuid, p.townName, p.rankName, p.privacyName, p.pvpMode, p.tags, p.description);
        }
    }

    public record StatDataSyncPayload(UUID uuid, Stats stats) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, StatDataSyncPayload> CODEC = codec(StatDataSyncPayload::write, StatDataSyncPayload::new);
        /**
         * Reads the UUID first and then the seven counters through Stats.
         */
        StatDataSyncPayload(FriendlyByteBuf b) { this(b.readUUID(), new Stats(b)); }
        void write(FriendlyByteBuf b) { b.writeUUID(uuid); stats.write(b); }
        @Override public Type<StatDataSyncPayload> type() { return STAT_DATA_SYNC_ID; }
    }

    public record PlayerLeftPayload(UUID uuid) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, PlayerLeftPayload> CODEC = codec(PlayerLeftPayload::write, PlayerLeftPayload::new);
        /**
         * Only the UUID crosses; the receiver has to drop whatever it holds for that player.
         */
        PlayerLeftPayload(FriendlyByteBuf b) { this(b.readUUID()); }
        void write(FriendlyByteBuf b) { b.writeUUID(uuid); }
        @Override public Type<PlayerLeftPayload> type() { return PLAYER_LEFT_ID; }
    }

    public record KnownPlayersS2CPayload(List<KnownPlayer> players) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, KnownPlayersS2CPayload> CODEC = codec(KnownPlayersS2CPayload::write, KnownPlayersS2CPayload::new);
        /**
         * Reads one KnownPlayer per entry, each of them with a nested profile and stats.
         */
        KnownPlayersS2CPayload(FriendlyByteBuf b) { this(b.readList(KnownPlayer::new)); }
        void write(FriendlyByteBuf b) { b.writeCollection(players, (x, k) -> k.write(x)); }
        @Override public Type<KnownPlayersS2CPayload> type() { return KNOWN_PLAYERS_S2C_ID; }
        /** Every player the server knows, as stored now. */
        public static KnownPlayersS2CPayload current() {
            // Walks ServerProfileData.entries(), using each key as the UUID and each value as the
            // profile. It is a snapshot, so later profile changes need a new payload.
            return new KnownPlayersS2CPayload(ServerProfileData.entries().stream().map(e -> KnownPlayer.of(e.getKey(), e.getValue())).toList());
        }
    }

    /** {@code activity} is an ActivityType name. */
    public record ActivitySyncPayload(UUID uuid, String activity) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ActivitySyncPayload> CODEC = codec(ActivitySyncPayload::write, ActivitySyncPayload::new);
        /**
         * The activity is an ActivityType name, sent as plain text; it is read after the UUID.
         */
        ActivitySyncPayload(FriendlyByteBuf b) { this(b.readUUID(), b.readUtf()); }
        void write(FriendlyByteBuf b) { b.writeUUID(uuid); s(b, activity); }
        @Override public Type<ActivitySyncPayload> type() { return ACTIVITY_SYNC_ID; }
    }

    public record PlayerPosSyncPayload(List<Pos> positions) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, PlayerPosSyncPayload> CODEC = codec(PlayerPosSyncPayload::write, PlayerPosSyncPayload::new);
        /**
         * Every position goes in one list, so a single payload updates all the players it names.
         */
        PlayerPosSyncPayload(FriendlyByteBuf b) { this(b.readList(Pos::new)); }
        void write(FriendlyByteBuf b) { b.writeCollection(positions, (x, p) -> p.write(x)); }
        @Override public Type<PlayerPosSyncPayload> type() { return PLAYER_POS_SYNC_ID; }
    }

    /** {@code kind}: what happened, e.g. {@code "REQUEST"} or {@code "ACCEPT"}; {@code from} did it. */
    public record FriendNotifyS2CPayload(String kind, UUID from, String name) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, FriendNotifyS2CPayload> CODEC = codec(FriendNotifyS2CPayload::write, FriendNotifyS2CPayload::new);
        /**
         * Reads kind, the acting player's UUID, and then the name.
         */
        FriendNotifyS2CPayload(FriendlyByteBuf b) { this(b.readUtf(), b.readUUID(), b.readUtf()); }
        void write(FriendlyByteBuf b) { s(b, kind); b.writeUUID(from); s(b, name); }
        @Override public Type<FriendNotifyS2CPayload> type() { return FRIEND_NOTIFY_S2C_ID; }
    }

    /** The receiver's friends and pending requests, whole. */
    public record FriendListSyncS2CPayload(List<Named> friends, List<Named> incoming, List<Named> outgoing) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, FriendListSyncS2CPayload> CODEC = codec(FriendListSyncS2CPayload::write, FriendListSyncS2CPayload::new);
        /**
         * Reads three lists in a fixed order: friends, incoming and then outgoing.
         */
        FriendListSyncS2CPayload(FriendlyByteBuf b) { this(b.readList(Named::new), b.readList(Named::new), b.readList(Named::new)); }
        /**
         * The loop writes the three lists in the order the constructor reads them. List.of rejects
         * null elements, so all three lists must be non-null before writing.
         */
        void write(FriendlyByteBuf b) { for (List<Named> l : List.of(friends, incoming, outgoing)) b.writeCollection(l, (x, n) -> n.write(x)); }
        @Override public Type<FriendListSyncS2CPayload> type() { return FRIEND_LIST_SYNC_S2C_ID; }
    }

    public record ProjectSyncPayload(ProjectData project) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ProjectSyncPayload> CODEC = codec(ProjectSyncPayload::write, ProjectSyncPayload::new);
        /**
         * Decodes a full project. The receiver gets a complete copy with members, joins and
         * subprojects, not a partial update.
         */
        ProjectSyncPayload(FriendlyByteBuf b) { this(readProject(b)); }
        void write(FriendlyByteBuf b) { writeProject(b, project); }
        @Override public Type<ProjectSyncPayload> type() { return PROJECT_SYNC_ID; }
    }

    public record ProjectRemoveS2CPayload(String projectId) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ProjectRemoveS2CPayload> CODEC = codec(ProjectRemoveS2CPayload::write, ProjectRemoveS2CPayload::new);
        /**
         * Only the project id crosses.
         */
        ProjectRemoveS2CPayload(FriendlyByteBuf b) { this(b.readUtf()); }
        void write(FriendlyByteBuf b) { s(b, projectId); }
        @Override public Type<ProjectRemoveS2CPayload> type() { return PROJECT_REMOVE_S2C_ID; }
    }

    /** {@code kind}: what {@code player} did on the project, e.g. {@code "REQUEST_JOIN"}. */
    public record ProjectNotifyS2CPayload(String kind, String projectId, String projectName, UUID player, String playerName) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ProjectNotifyS2CPayload> CODEC = codec(ProjectNotifyS2CPayload::write, ProjectNotifyS2CPayload::new);
        /**
         * Reads kind, project id, project name, the player's UUID and the player name, in write's
         * order.
         */
        ProjectNotifyS2CPayload(FriendlyByteBuf b) { this(b.readUtf(), b.readUtf(), b.readUtf(), b.readUUID(), b.readUtf()); }
        void write(FriendlyByteBuf b) { s(b, kind); s(b, projectId); s(b, projectName); b.writeUUID(player); s(b, playerName); }
        @Override public Type<ProjectNotifyS2CPayload> type() { return PROJECT_NOTIFY_S2C_ID; }
    }

    public record EventSyncPayload(EventData event) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, EventSyncPayload> CODEC = codec(EventSyncPayload::write, EventSyncPayload::new);
        /**
         * Decodes a full event, including its three timestamps.
         */
        EventSyncPayload(FriendlyByteBuf b) { this(readEvent(b)); }
        void write(FriendlyByteBuf b) { writeEvent(b, event); }
        @Override public Type<EventSyncPayload> type() { return EVENT_SYNC_ID; }
    }

    public record EventRemoveS2CPayload(String eventId) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, EventRemoveS2CPayload> CODEC = codec(EventRemoveS2CPayload::write, EventRemoveS2CPayload::new);
        EventRemoveS2CPayload(FriendlyByteBuf b) { this(b.readUtf()); }
        void write(FriendlyByteBuf b) { s(b, eventId); }
        @Override public Type<EventRemoveS2CPayload> type() { return EVENT_REMOVE_S2C_ID; }
    }

    public record DimensionGateSyncPayload(Gate nether, Gate end) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, DimensionGateSyncPayload> CODEC = codec(DimensionGateSyncPayload::write, DimensionGateSyncPayload::new);
        /**
         * The first Gate read is the nether and the second is the end, the order write uses.
         */
        DimensionGateSyncPayload(FriendlyByteBuf b) { this(new Gate(b), new Gate(b)); }
        void write(FriendlyByteBuf b) { nether.write(b); end.write(b); }
        @Override public Type<DimensionGateSyncPayload> type() { return DIMENSION_GATE_SYNC_ID; }
        /** The server's gates as they stand now. */
        public static DimensionGateSyncPayload current() {
            // Looks up the two gates by the keys "nether" and "end" at call time and converts each
            // with Gate.of.
            return new DimensionGateSyncPayload(Gate.of(DimensionGateManager.gate("nether")), Gate.of(DimensionGateManager.gate("end")));
        }
    }

    public record BroadcastS2CPayload(UUID sender, String senderName, String message) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, BroadcastS2CPayload> CODEC = codec(BroadcastS2CPayload::write, BroadcastS2CPayload::new);
        /**
         * Reads the sender's UUID, the name and then the message.
         */
        BroadcastS2CPayload(FriendlyByteBuf b) { this(b.readUUID(), b.readUtf(), b.readUtf()); }
        void write(FriendlyByteBuf b) { b.writeUUID(sender); s(b, senderName); s(b, message); }
        @Override public Type<BroadcastS2CPayload> type() { return BROADCAST_S2C_ID; }
    }

    /** {@code code} is a NameplateStyle code. */
    public record NameplateS2CPayload(UUID uuid, String code) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, NameplateS2CPayload> CODEC = codec(NameplateS2CPayload::write, NameplateS2CPayload::new);
        /**
         * Reads the UUID and the style code; the code is in the format made by
         * PlayerData.nameplateCode.
         */
        NameplateS2CPayload(FriendlyByteBuf b) { this(b.readUUID(), b.readUtf()); }
        void write(FriendlyByteBuf b) { b.writeUUID(uuid); s(b, code); }
        @Override public Type<NameplateS2CPayload> type() { return NAMEPLATE_S2C_ID; }
    }

    /** The enabled WlModule ids. */
    public record ModuleConfigS2CPayload(List<String> enabled) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ModuleConfigS2CPayload> CODEC = codec(ModuleConfigS2CPayload::write, ModuleConfigS2CPayload::new);
        /**
         * A list of module ids; an empty list means no module is enabled.
         */
        ModuleConfigS2CPayload(FriendlyByteBuf b) { this(strings(b)); }
        void write(FriendlyByteBuf b) { strings(b, enabled); }
        @Override public Type<ModuleConfigS2CPayload> type() { return MODULE_CONFIG_S2C_ID; }
        /** The server's modules as they stand now. */
        public static ModuleConfigS2CPayload current() {
            // Maps each enabled module to its id at call time.
            return new ModuleConfigS2CPayload(ServerModuleConfig.enabled().stream().map(m -> m.id).toList());
        }
    }

    /** The WlPermission ids granted to {@code player}. */
    public record PermissionsS2CPayload(UUID player, List<String> permissions) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, PermissionsS2CPayload> CODEC = codec(PermissionsS2CPayload::write, PermissionsS2CPayload::new);
        /**
         * Reads the target player and then that player's permission ids.
         */
        PermissionsS2CPayload(FriendlyByteBuf b) { this(b.readUUID(), strings(b)); }
        void write(FriendlyByteBuf b) { b.writeUUID(player); strings(b, permissions); }
        @Override public Type<PermissionsS2CPayload> type() { return PERMISSIONS_S2C_ID; }
        /** What the server grants {@code player} now. */
        public static PermissionsS2CPayload of(UUID player) {
            // Maps the permissions ServerPermissions.granted returns for this player to their ids
            // at call time.
            return new PermissionsS2CPayload(player, ServerPermissions.granted(player).stream().map(p -> p.id).toList());
        }
    }

    /** Why the server refused an action. */
    public record ActionRefusedS2CPayload(String message) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionRefusedS2CPayload> CODEC = codec(ActionRefusedS2CPayload::write, ActionRefusedS2CPayload::new);
        /**
         * Only the message text crosses.
         */
        ActionRefusedS2CPayload(FriendlyByteBuf b) { this(b.readUtf()); }
        void write(FriendlyByteBuf b) { s(b, message); }
        @Override public Type<ActionRefusedS2CPayload> type() { return ACTION_REFUSED_S2C_ID; }
    }

    /** The recent audit entries, newest first. */
    public record AuditLogS2CPayload(List<ServerAuditLog.Entry> entries) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, AuditLogS2CPayload> CODEC = codec(AuditLogS2CPayload::write, AuditLogS2CPayload::new);
        /**
         * Each entry is read as a timestamp long, the actor and then the action, and rebuilt as a
         * ServerAuditLog.Entry.
         */
        AuditLogS2CPayload(FriendlyByteBuf b) { this(b.readList(x -> new ServerAuditLog.Entry(x.readLong(), x.readUtf(), x.readUtf()))); }
        /**
         * Writes at, actor and action per entry in the order the reader expects; list order,
         * newest first, is kept.
         */
        void write(FriendlyByteBuf b) { b.writeCollection(entries, (x, e) -> { x.writeLong(e.at()); s(x, e.actor()); s(x, e.action()); }); }
        @Override public Type<AuditLogS2CPayload> type() { return AUDIT_LOG_S2C_ID; }
    }

    // ── Client → server ──

    /** {@code activity} is an ActivityType name. */
    public record ActivityReportC2SPayload(String activity) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ActivityReportC2SPayload> CODEC = codec(ActivityReportC2SPayload::write, ActivityReportC2SPayload::new);
        /**
         * The activity is an ActivityType name; the server's echo to others uses
         * ActivitySyncPayload with the sender's UUID added.
         */
        ActivityReportC2SPayload(FriendlyByteBuf b) { this(b.readUtf()); }
        void write(FriendlyByteBuf b) { s(b, activity); }
        @Override public Type<ActivityReportC2SPayload> type() { return ACTIVITY_REPORT_C2S_ID; }
    }

    /** The sender's own profile and stats (ServerProfileData#put and #putStats). */
    public record ClientDataPushPayload(String townName, String rankName, String privacyName, boolean pvpMode,
                                        List<String> tags, String description, Stats stats) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientDataPushPayload> CODEC = codec(ClientDataPushPayload::write, ClientDataPushPayload::new);
        /**
         * The same profile fields as PlayerDataSyncPayload, without a UUID, followed by Stats. The
         * receiving side has to tie it to whoever sent it.
         */
        ClientDataPushPayload(FriendlyByteBuf b) { this(b.readUtf(), b.readUtf(), b.readUtf(), b.readBoolean(), strings(b), b.readUtf(), new Stats(b)); }
        /**
         * rankName here comes from the sender, so it may carry a "CUSTOM:" title just like
         * PlayerData.rankName produces.
         */
        void write(FriendlyByteBuf b) { s(b, townName); s(b, rankName); s(b, privacyName); b.writeBoolean(pvpMode); strings(b, tags); s(b, description); stats.write(b); }
        @Override public Type<ClientDataPushPayload> type() { return CLIENT_DATA_PUSH_ID; }
    }

    /** {@code action}: REQUEST, ACCEPT, DECLINE, CANCEL or UNFRIEND. */
    public record FriendActionC2SPayload(UUID target, String action) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, FriendActionC2SPayload> CODEC = codec(FriendActionC2SPayload::write, FriendActionC2SPayload::new);
        /**
         * Reads the target UUID and then the action word.
         */
        FriendActionC2SPayload(FriendlyByteBuf b) { this(b.readUUID(), b.readUtf()); }
        void write(FriendlyByteBuf b) { b.writeUUID(target); s(b, action); }
        @Override public Type<FriendActionC2SPayload> type() { return FRIEND_ACTION_C2S_ID; }
    }

    /** Creates ({@code create}, id "") or updates a project. */
    public record ProjectUpsertC2SPayload(boolean create, String projectId, String name, String description, int progress,
                                          List<String> materials, boolean hasLocation, long x, long y, long z, String collaboration,
                                          List<ProjectData.Subproject> subprojects, boolean autoProgress, String visibility) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ProjectUpsertC2SPayload> CODEC = codec(ProjectUpsertC2SPayload::write, ProjectUpsertC2SPayload::new);
        ProjectUpsertC2SPayload(FriendlyByteBuf b) {
            // Reads create, id, name, description, progress, materials, the location flag with x,
            // y and z, collaboration, subprojects, autoProgress and then visibility. The last two
            // come after the subprojects, unlike their place in ProjectData, and this order must
            // match write below.
            this(b.readBoolean(), b.readUtf(), b.readUtf(), b.readUtf(), b.readVarInt(), strings(b), b.readBoolean(),
                    b.readLong(), b.readLong(), b.readLong(), b.readUtf(), b.readList(SyncPacket::readSub), b.readBoolean(), b.readUtf());
        }
        void write(FriendlyByteBuf b) {
            // Writes the fields in the constructor's order. The coordinates are always present,
            // even when hasLocation is false.
            b.writeBoolean(create); s(b, projectId); s(b, name); s(b, description); b.writeVarInt(progress);
            strings(b, materials); b.writeBoolean(hasLocation); b.writeLong(x); b.writeLong(y); b.writeLong(z);
            // Subprojects reuse writeSub, so they share one layout with ProjectSyncPayload.
            s(b, collaboration); b.writeCollection(subprojects, SyncPacket::writeSub); b.writeBoolean(autoProgress); s(b, visibility);
        }
        @Override public Type<ProjectUpsertC2SPayload> type() { return PROJECT_UPSERT_C2S_ID; }
    }

    /** {@code target}: a player UUID string, a subproject id (SUBPROJECT_DELETE) or "". */
    public record ProjectActionC2SPayload(String projectId, String action, String target) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ProjectActionC2SPayload> CODEC = codec(ProjectActionC2SPayload::write, ProjectActionC2SPayload::new);
        /**
         * Reads project id, action and target; for actions without a target the target is "".
         */
        ProjectActionC2SPayload(FriendlyByteBuf b) { this(b.readUtf(), b.readUtf(), b.readUtf()); }
        void write(FriendlyByteBuf b) { s(b, projectId); s(b, action); s(b, target); }
        @Override public Type<ProjectActionC2SPayload> type() { return PROJECT_ACTION_C2S_ID; }
    }

    /** {@code subprojectId} "" adds a new subproject. */
    public record SubprojectUpsertC2SPayload(String projectId, String subprojectId, String name, String description,
                                             int progress, boolean completed, int color) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, SubprojectUpsertC2SPayload> CODEC = codec(SubprojectUpsertC2SPayload::write, SubprojectUpsertC2SPayload::new);
        /**
         * The subproject fields follow the layout of readSub, with the project id and the
         * subproject id first; progress is a VarInt and color a fixed int.
         */
        SubprojectUpsertC2SPayload(FriendlyByteBuf b) { this(b.readUtf(), b.readUtf(), b.readUtf(), b.readUtf(), b.readVarInt(), b.readBoolean(), b.readInt()); }
        void write(FriendlyByteBuf b) { s(b, projectId); s(b, subprojectId); s(b, name); s(b, description); b.writeVarInt(progress); b.writeBoolean(completed); b.writeInt(color); }
        @Override public Type<SubprojectUpsertC2SPayload> type() { return SUBPROJECT_UPSERT_C2S_ID; }
    }

    /** {@code endMs}: -1 one-time, 0 no end; {@code scheduledStartMs}: 0 starts now. */
    public record EventUpsertC2SPayload(boolean create, String eventId, String name, String description, boolean hasLocation,
                                        long x, long y, long z, long endMs, long scheduledStartMs) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, EventUpsertC2SPayload> CODEC = codec(EventUpsertC2SPayload::write, EventUpsertC2SPayload::new);
        EventUpsertC2SPayload(FriendlyByteBuf b) {
            // Reads create, id, name, description and the location flag, and then five longs: x,
            // y, z, endMs and scheduledStartMs.
            this(b.readBoolean(), b.readUtf(), b.readUtf(), b.readUtf(), b.readBoolean(), b.readLong(), b.readLong(), b.readLong(), b.readLong(), b.readLong());
        }
        void write(FriendlyByteBuf b) {
            b.writeBoolean(create); s(b, eventId); s(b, name); s(b, description); b.writeBoolean(hasLocation);
            // Example: endMs 0 with scheduledStartMs 0 asks for an event that starts now and has
            // no end, while endMs -1 marks it one-time.
            b.writeLong(x); b.writeLong(y); b.writeLong(z); b.writeLong(endMs); b.writeLong(scheduledStartMs);
        }
        @Override public Type<EventUpsertC2SPayload> type() { return EVENT_UPSERT_C2S_ID; }
    }

    /** {@code action}: END or DELETE. */
    public record EventActionC2SPayload(String eventId, String action) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, EventActionC2SPayload> CODEC = codec(EventActionC2SPayload::write, EventActionC2SPayload::new);
        /**
         * Reads the event id and then END or DELETE.
         */
        EventActionC2SPayload(FriendlyByteBuf b) { this(b.readUtf(), b.readUtf()); }
        void write(FriendlyByteBuf b) { s(b, eventId); s(b, action); }
        @Override public Type<EventActionC2SPayload> type() { return EVENT_ACTION_C2S_ID; }
    }

    /** {@code dim} "nether"/"end"; unlinked ({@code linkedEventId} "") {@code enable} is the state, linked it is the base. */
    public record DimensionGateActionC2SPayload(String dim, boolean enable, String linkedEventId) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, DimensionGateActionC2SPayload> CODEC = codec(DimensionGateActionC2SPayload::write, DimensionGateActionC2SPayload::new);
        /**
         * Reads dim, the enable flag and then linkedEventId. When linkedEventId is "", enable is
         * the gate's state; otherwise it is the base state.
         */
        DimensionGateActionC2SPayload(FriendlyByteBuf b) { this(b.readUtf(), b.readBoolean(), b.readUtf()); }
        void write(FriendlyByteBuf b) { s(b, dim); b.writeBoolean(enable); s(b, linkedEventId); }
        @Override public Type<DimensionGateActionC2SPayload> type() { return DIMENSION_GATE_ACTION_C2S_ID; }
    }

    public record BroadcastC2SPayload(String message) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, BroadcastC2SPayload> CODEC = codec(BroadcastC2SPayload::write, BroadcastC2SPayload::new);
        /**
         * Only the message crosses; the sender's identity is added by the server in
         * BroadcastS2CPayload.
         */
        BroadcastC2SPayload(FriendlyByteBuf b) { this(b.readUtf()); }
        void write(FriendlyByteBuf b) { s(b, message); }
        @Override public Type<BroadcastC2SPayload> type() { return BROADCAST_C2S_ID; }
    }

    /** {@code code} is the sender's NameplateStyle code. */
    public record NameplateC2SPayload(String code) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, NameplateC2SPayload> CODEC = codec(NameplateC2SPayload::write, NameplateC2SPayload::new);
        /**
         * Sends the sender's own style code, as made by PlayerData.nameplateCode.
         */
        NameplateC2SPayload(FriendlyByteBuf b) { this(b.readUtf()); }
        void write(FriendlyByteBuf b) { s(b, code); }
        @Override public Type<NameplateC2SPayload> type() { return NAMEPLATE_C2S_ID; }
    }

    public record ModuleSetC2SPayload(String moduleId, boolean on) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ModuleSetC2SPayload> CODEC = codec(ModuleSetC2SPayload::write, ModuleSetC2SPayload::new);
        /**
         * Reads the module id and then whether it should be on.
         */
        ModuleSetC2SPayload(FriendlyByteBuf b) { this(b.readUtf(), b.readBoolean()); }
        void write(FriendlyByteBuf b) { s(b, moduleId); b.writeBoolean(on); }
        @Override public Type<ModuleSetC2SPayload> type() { return MODULE_SET_C2S_ID; }
    }

    public record PermissionSetC2SPayload(UUID target, String permissionId, boolean granted) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, PermissionSetC2SPayload> CODEC = codec(PermissionSetC2SPayload::write, PermissionSetC2SPayload::new);
        /**
         * Reads the target player, the permission id and then whether it is granted or revoked.
         */
        PermissionSetC2SPayload(FriendlyByteBuf b) { this(b.readUUID(), b.readUtf(), b.readBoolean()); }
        void write(FriendlyByteBuf b) { b.writeUUID(target); s(b, permissionId); b.writeBoolean(granted); }
        @Override public Type<PermissionSetC2SPayload> type() { return PERMISSION_SET_C2S_ID; }
    }
}
