/*
 * Builds the friends tab as one column of three sections, filled from client-side lists of
 * incoming requests, sent requests and friends. Every action button first updates the local lists,
 * then sends a friend action payload with a fixed action string, then calls refreshKeepScroll.
 * When the client is not on a server a notice is added, but the sections are still built from
 * whatever the lists hold.
 */
package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.client.ui.Flow;
import com.zalbevio.wavelength.client.ui.Icon;
import com.zalbevio.wavelength.client.ui.Insets;
import com.zalbevio.wavelength.client.ui.Label;
import com.zalbevio.wavelength.client.ui.Size;
import com.zalbevio.wavelength.client.ui.Sounds;
import com.zalbevio.wavelength.client.ui.Ui;
import com.zalbevio.wavelength.client.ui.Widget;
import com.zalbevio.wavelength.client.ui.WlIcons;
import com.zalbevio.wavelength.common.data.FriendList;
import com.zalbevio.wavelength.common.data.FriendRequests;
import com.zalbevio.wavelength.common.data.PersistentPlayerCache;
import com.zalbevio.wavelength.common.data.RemotePlayerCache;
import com.zalbevio.wavelength.common.network.SyncPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Friends tab — incoming / outgoing requests and the friend list. */
final class WlFriendsTab extends WlTab {

    WlFriendsTab(WavelengthScreen screen) { super(screen); }

    @Override
    Widget<?> build() {
        Flow col = Flow.column().size(Size.fill(), Size.content()).gap(0);
        col.add(title("Friends"));
        col.add(Ui.gap(22));

        if (!onServer()) { col.add(serverNotice("Friends")); col.add(Ui.gap(18)); }

        List<FriendRequests.PendingRequest> incoming = FriendRequests.getIncoming();
        List<FriendRequests.PendingRequest> outgoing = FriendRequests.getOutgoing();
        List<FriendList.Friend> friends = FriendList.getAll();

        // Headers show the list size, including zero, next to the section name.
        col.add(Ui.sectionDivider("Incoming Requests · " + incoming.size()));
        col.add(Ui.gap(12));
        if (incoming.isEmpty()) col.add(empty("No pending requests."));
        else for (FriendRequests.PendingRequest r : incoming) { col.add(incomingRow(r)); col.add(Ui.gap(8)); }
        col.add(Ui.gap(10));

        col.add(Ui.sectionDivider("Sent Requests · " + outgoing.size()));
        col.add(Ui.gap(12));
        if (outgoing.isEmpty()) col.add(empty("No outgoing requests."));
        else for (FriendRequests.PendingRequest r : outgoing) { col.add(outgoingRow(r)); col.add(Ui.gap(8)); }
        col.add(Ui.gap(10));

        col.add(Ui.sectionDivider("Friends · " + friends.size()));
        col.add(Ui.gap(12));
        if (friends.isEmpty()) col.add(emptyFriends());
        else for (FriendList.Friend f : friends) { col.add(friendRow(f)); col.add(Ui.gap(8)); }
        col.add(Ui.gap(20));
        return col;
    }

    // ---- Row composition ------------------------------------------------

    private Widget<?> incomingRow(FriendRequests.PendingRequest r) {
        // The request's uuid string is parsed once, and the closures below all capture the same
        // value.
        UUID uuid = parseUuid(r.uuid());
        return rowBase(uuid, r.username(), subtitleFor(uuid, "wants to be friends"))
                .add(Ui.greenButton("Accept", () -> {
                    Sounds.success();
                    FriendList.add(uuid, r.username());
                    FriendRequests.removeIncoming(uuid);
                    send(new SyncPacket.FriendActionC2SPayload(uuid, "ACCEPT"));
                    s.refreshKeepScroll();
                }).size(Size.content(), Size.fixed(28)))
                .add(Ui.redButton("Decline", () -> {
                    Sounds.negative();
                    FriendRequests.removeIncoming(uuid);
                    send(new SyncPacket.FriendActionC2SPayload(uuid, "DECLINE"));
                    s.refreshKeepScroll();
                }).size(Size.content(), Size.fixed(28)));
    }

    private Widget<?> outgoingRow(FriendRequests.PendingRequest r) {
        UUID uuid = parseUuid(r.uuid());
        return rowBase(uuid, r.username(), "Request sent")
                .add(Ui.neutralButton("Cancel", () -> {
                    Sounds.negative();
                    FriendRequests.removeOutgoing(uuid);
                    send(new SyncPacket.FriendActionC2SPayload(uuid, "CANCEL"));
                    s.refreshKeepScroll();
                }).size(Size.content(), Size.fixed(28)));
    }

    private Widget<?> friendRow(FriendList.Friend f) {
        UUID uuid = parseUuid(f.uuid());
        return rowBase(uuid, f.username(), subtitleFor(uuid, "Friend"))
                .add(Ui.redButton("Remove", () -> {
                    Sounds.negative();
                    FriendList.remove(uuid);
                    send(new SyncPacket.FriendActionC2SPayload(uuid, "UNFRIEND"));
                    s.refreshKeepScroll();
                }).size(Size.content(), Size.fixed(28)));
    }

    /** Row base: head + name/subtitle stack. Callers append actions. */
    private Flow rowBase(UUID uuid, String name, String subtitle) {
        // A fixed 48-unit row; callers add their action buttons after the trailing grow spacer,
        // and the subtitle is ellipsized so long rank lines stay within the row.
        return Flow.row().size(Size.fill(), Size.fixed(48))
                .cross(Flow.Cross.CENTER).gap(12)
                .padding(Insets.of(8, 12, 8, 12)).background(0xFF202125).border(0xFF2E2F34)
                .add(clickableHead(uuid, name, 30))
                .add(Flow.column().size(Size.fill(), Size.content()).gap(2)
                        .add(Label.of(name, 0xFFE9EAEC))
                        .add(Label.of(subtitle, 0xFF7E7F86).width(Size.fill()).ellipsize(true)))
                .add(Ui.grow());
    }

    /**
     * Replaces the friend rows only when the list is empty and points the user to the Players tab.
     */
    private Widget<?> emptyFriends() {
        return Flow.column().size(Size.fill(), Size.content())
                .cross(Flow.Cross.CENTER).gap(12).padding(Insets.of(28))
                .background(0xFF202125).border(0xFF2E2F34)
                .add(new Icon(WlIcons.FRIENDS, 26).color(0xFF6E6F76))
                .add(Label.of("No friends yet.", 0xFFCFD0D6)
                        .width(Size.fill()).align(Label.Align.CENTER))
                .add(Label.of("Send a request from the Players tab.", 0xFF6E6F76)
                        .width(Size.fill()).align(Label.Align.CENTER));
    }

    /** Rank line: remote cache first, then persistent cache, then fallback. */
    private static String subtitleFor(UUID uuid, String fallback) {
        // A blank remote rank falls back to the persistent cache entry if one exists, then to the
        // given text; for example, an unknown player with no cache entry shows "Friend".
        String rank = RemotePlayerCache.rankLine(uuid);
        if (rank.isBlank()) {
            PersistentPlayerCache.Entry pe = PersistentPlayerCache.get(uuid);
            if (pe != null) rank = pe.rankLine();
        }
        return rank.isBlank() ? fallback : rank;
    }

    /** Sends a friend action to the server, ignoring failures. */
    private static void send(CustomPacketPayload payload) {
        // Any exception from sending is discarded, so the button callback still reaches its
        // refresh call.
        try {
            ClientPacketDistributor.sendToServer(payload);
        } catch (Exception ignored) { }
    }

    private static UUID parseUuid(String s) {
        // Strings that fail to parse all map to one fixed fallback UUID instead of throwing.
        try { return UUID.fromString(s); } catch (Exception e) { return new UUID(0L, 0L); }
    }
}
