package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.client.ServerModules;
import com.zalbevio.wavelength.client.ui.Button;
import com.zalbevio.wavelength.client.ui.Flow;
import com.zalbevio.wavelength.client.ui.Icon;
import com.zalbevio.wavelength.client.ui.Insets;
import com.zalbevio.wavelength.client.ui.Label;
import com.zalbevio.wavelength.client.ui.Scroll;
import com.zalbevio.wavelength.client.ui.Size;
import com.zalbevio.wavelength.client.ui.Sounds;
import com.zalbevio.wavelength.client.ui.TexIcon;
import com.zalbevio.wavelength.client.ui.TextField;
import com.zalbevio.wavelength.client.ui.Theme;
import com.zalbevio.wavelength.client.ui.Toggle;
import com.zalbevio.wavelength.client.ui.Ui;
import com.zalbevio.wavelength.client.ui.Widget;
import com.zalbevio.wavelength.client.ui.WlIcons;
import com.zalbevio.wavelength.common.data.ClientDimensionGateCache;
import com.zalbevio.wavelength.common.data.ClientEventCache;
import com.zalbevio.wavelength.common.data.EventData;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.common.data.WlPermission;
import com.zalbevio.wavelength.common.network.SyncPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

final class WlEventsTab extends WlTab {

    // Event form
    private String efId = "", efName = "", efDesc = "";
    private boolean efInstant = false;
    private String swW = "", swD = "", swH = "", swM = "";   // start delay
    private String dvW = "", dvD = "", dvH = "", dvM = "";   // duration
    private boolean efHasLoc = false;
    private String locX = "0", locY = "64", locZ = "0";
    /** "" = no portal link, "nether" / "end" = open/close that dimension when this event starts. */
    private String efGate = "";

    /** Scroll state for the tall Create/Edit Event modal. */
    private Scroll modalScroll;

    /** A new event's id is unknown until the server assigns one, so the dimension gate is applied
     *  once the created event arrives in a sync. */
    private static String pendingDim;
    private static String pendingName;
    private static UUID pendingOwner;
    /** Whether the linked portal was open when the event was created. */
    private static boolean pendingBase;

    WlEventsTab(WavelengthScreen s) {
        super(s);
    }

    /** Portal linking needs both the Dimension Gates and the Manage Events permission. */
    private static boolean canLinkGates() {
        return can(WlPermission.DIMENSION_GATES) && can(WlPermission.MANAGE_EVENTS);
    }

    void updateCountdowns() {
        s.refreshKeepScroll();
    }

    /**
     * Called when a synced {@link EventData} arrives — completes pending dimension-gate linking by
     * matching it (owner + name) to the event we just created. {@code pendingDim} is null unless
     * an event-creation with a portal link is in flight.
     */
    static void onEventSynced(EventData e) {
        if (pendingDim == null || e == null) return;
        // Owner and name are the only match key. If the player creates another event with the same
        // name before the first sync comes back, the link goes to whichever one syncs first.
        if (pendingOwner == null || !pendingOwner.toString().equals(e.ownerUuid)) return;
        if (pendingName == null || !pendingName.equals(e.name)) return;
        String dim = pendingDim; boolean base = pendingBase;
        // The pending fields are cleared before the packet is sent, so the link is tried at most
        // once even when the send throws.
        pendingDim = null; pendingName = null; pendingOwner = null;
        try {
            // The linked portal flips relative to its base state: a portal that was closed at
            // creation opens when the event starts.
            boolean willOpen = !base;
            ClientPacketDistributor.sendToServer(
                    new SyncPacket.DimensionGateActionC2SPayload(dim, base, e.id));
            feedback("The " + dimName(dim) + (willOpen ? " will open" : " will close")
                    + " when \"" + e.name + "\" starts.");
        } catch (Exception ex) {
            feedback("Couldn't link the portal. Are you on a Wavelength server?");
        }
    }

    // ── Main content ──────────────────────────────────────────────────────

    @Override
    Widget<?> build() {
        Flow col = Flow.column().size(Size.fill(), Size.content()).gap(0);
        Minecraft mc = Minecraft.getInstance();
        // With no player loaded, a zero UUID stands in, so ownership checks never match.
        UUID self = mc.player != null ? mc.player.getUUID() : new UUID(0, 0);
        boolean op = can(WlPermission.MANAGE_EVENTS);
        boolean gateOp = can(WlPermission.DIMENSION_GATES);
        boolean eventsOn = ServerModules.isEnabled(WlModule.EVENTS);

        // ── Header row ────────────────────────────────────────────────────
        // The New Event button is hidden once the player already owns two events.
        int ownedActive = ClientEventCache.countByOwner(self);
        // Only two owned events are allowed, a client-side gate that just hides the button; the
        // count comes from the client cache.
        boolean canCreate = eventsOn && ownedActive < 2;
        col.add(headerRow(eventsOn ? "Events" : "Dimension Gates",
                canCreate ? Ui.greenButton("+ New Event", () -> openEventForm(null)) : null));
        col.add(Ui.gap(20));

        // ── Dimension Gates (open/closed for Nether & The End) ──
        // Shown even when the Events module is off — gates are independent of events.
        // Omitted entirely until the gate state has synced or if the Dimension Gates module is off.
        if (ClientDimensionGateCache.hasSynced() && ServerModules.isEnabled(WlModule.DIMENSION_GATES)) {
            col.add(Ui.sectionDivider(gateOp ? "Dimension Gates · Manage" : "Dimension Gates"));
            col.add(Ui.gap(14));
            col.add(buildDimensionGates(gateOp));
            col.add(Ui.gap(20));
        }

        // The events sections below are skipped entirely if the Events module is off — the gates
        // section above renders regardless.
        if (!eventsOn) {
            col.add(Ui.gap(4));
            return col;
        }

        // ── Separate live from scheduled: live newest first, upcoming soonest first ───────
        List<EventData> live = new ArrayList<>();
        List<EventData> upcoming = new ArrayList<>();
        for (EventData e : ClientEventCache.getActive()) {
            (e.isScheduled() ? upcoming : live).add(e);
        }
        // The start time is negated so an ascending comparator yields newest first.
        live.sort(Comparator.comparingLong(e -> -e.startMs));
        // Scheduled events sort by absolute start time, soonest first.
        upcoming.sort(Comparator.comparingLong(e -> e.scheduledStartMs));

        col.add(Ui.sectionDivider("Live Now · " + live.size()));
        col.add(Ui.gap(14));

        if (live.isEmpty()) {
            col.add(empty("No live events right now."));
        } else {
            for (EventData e : live) {
                col.add(buildEventCard(e, false, self, op));
                col.add(Ui.gap(10));
            }
        }

        if (!upcoming.isEmpty()) {
            col.add(Ui.gap(8));
            col.add(Ui.sectionDivider("Upcoming · " + upcoming.size()));
            col.add(Ui.gap(14));
            for (EventData e : upcoming) {
                col.add(buildEventCard(e, true, self, op));
                col.add(Ui.gap(10));
            }
        }
        col.add(Ui.gap(20));
        return col;
    }

    // ── Dimension Gates ───────────────────────────────────────────────────

    // Accent colours of the two portal cards.
    private static final int NETHER_COLOR = 0xFFFF6622;
    private static final int END_COLOR = 0xFF8844EE;

    /** The two dimension portal cards side by side, each taking half the content width.
     *  Controls are only shown when {@code op} is set. */
    private Widget<?> buildDimensionGates(boolean op) {
        return Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.STRETCH).gap(12)
                .add(gateCard("nether", "Nether", NETHER_COLOR, op,
                        ClientDimensionGateCache.isNetherOpen(), ClientDimensionGateCache.getNetherBaseEnabled(),
                        ClientDimensionGateCache.getNetherLinkedEventId(), ClientDimensionGateCache.getNetherLinkedEventName()))
                .add(gateCard("end", "The End", END_COLOR, op,
                        ClientDimensionGateCache.isEndOpen(), ClientDimensionGateCache.getEndBaseEnabled(),
                        ClientDimensionGateCache.getEndLinkedEventId(), ClientDimensionGateCache.getEndLinkedEventName()));
    }

    /**
     * One dimension-gate card: dim name + a live open/closed state chip, an optional
     * "linked to event" line, and — for managers — Open + Close buttons, or an Unlink button
     * when the portal is tied to an event. Linked-event state is shown to everyone.
     */
    private Widget<?> gateCard(String dim, String name, int accent, boolean op, boolean open,
                               boolean base, String linkedId, String linkedName) {
        Flow card = Flow.column().size(Size.fill(1), Size.content()).gap(0)
                .padding(Insets.of(14)).background(0xFF202125)
                .border(0xFF2E2F34).accentTop(accent, 3);

        // Name + state chip.
        Flow head = Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(9);
        head.add(new Icon("nether".equals(dim) ? WlIcons.FIRE : WlIcons.STAR, 13).color(accent));
        head.add(Label.of(name, accent).width(Size.fill()).ellipsize(true));
        head.add(chip(open ? "Open" : "Closed", open ? 0xFF5FCE6A : 0xFF9A9BA1));
        card.add(head);

        // A blank or null linked id counts as unlinked, so the cache may use "" for "no link".
        boolean linked = linkedId != null && !linkedId.isBlank();
        String evtLabel = (linkedName != null && !linkedName.isBlank()) ? linkedName : "an event";
        String flip = open ? "closes" : "opens";

        // View-only: members see the portal status and, if tied to an event, which one.
        if (!op) {
            if (linked) {
                card.add(Ui.gap(8));
                card.add(Label.of(capitalize(flip) + " with \"" + evtLabel + "\"", 0xFF7E7F86)
                        .width(Size.fill()).wrap(true));
            }
            return card;
        }

        card.add(Ui.gap(12));
        if (linked) {
            // A portal tied to an event gets no Open/Close buttons here — only the link info.
            card.add(Label.of("Linked: " + flip + " with \"" + evtLabel + "\"", accent)
                    .width(Size.fill()).wrap(true));
            // Unlink is only offered to players who may link gates.
            if (canLinkGates()) {
                card.add(Ui.gap(8));
                card.add(Flow.row().size(Size.fill(), Size.content()).gap(8)
                        .add(Ui.grow())
                        .add(Ui.neutralButton("Unlink", () -> {
                            // Clearing the link sends the portal's base state back.
                            if (sendGate(dim, base, "")) {
                                feedback("Removed the event link from the " + dimName(dim) + ".");
                            }
                        }).size(Size.content(), Size.fixed(26))));
            }
        } else {
            Flow row = Flow.row().size(Size.fill(), Size.content()).gap(8);
            row.add(Ui.greenButton("Open", () -> {
                if (sendGate(dim, true, "")) feedback("The " + dimName(dim) + " is now open.");
            }).size(Size.fill(1), Size.fixed(28)));
            row.add(Ui.redButton("Close", () -> {
                if (sendGate(dim, false, "")) feedback("The " + dimName(dim) + " is now closed.");
            }).size(Size.fill(1), Size.fixed(28)));
            card.add(row);
        }
        return card;
    }

    // ── Event card (live or upcoming) ────────────────────────────────────

    private Widget<?> buildEventCard(EventData e, boolean upcoming, UUID self, boolean isOp) {
        int accent = upcoming ? 0xFFF0B429 : 0xFF2FB6C4;
        boolean own = e.isOwner(self);
        Flow card = Flow.column().size(Size.fill(), Size.content()).gap(0)
                .padding(Insets.of(15, 16, 15, 16)).background(0xFF202125)
                .border(0xFF2E2F34).accentTop(accent, 3);

        // Title row
        Flow head = Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(9);
        head.add(new Icon(WlIcons.CALENDAR, 13).color(upcoming ? 0xFFF0B429 : 0xFF5FCE6A));
        head.add(Label.of(e.name, 0xFFE9EAEC).width(Size.fill()).ellipsize(true));
        if (upcoming) head.add(chip("Soon", 0xFFF0B429));
        if (own) head.add(chip("You", 0xFF2F7FE0));
        card.add(head);
        card.add(Ui.gap(7));

        // Meta
        card.add(Label.of("by " + e.ownerName + " · " + e.timeAgo(), 0xFF7E7F86));

        // Description
        if (e.description != null && !e.description.isBlank()) {
            card.add(Ui.gap(10));
            card.add(Label.of(e.description, 0xFFCFD0D6).width(Size.fill()).wrap(true));
        }

        // Timing line
        card.add(Ui.gap(12));
        // A scheduled start of 0 or below falls through to the end-time branches.
        if (upcoming && e.scheduledStartMs > 0) {
            card.add(Label.of("Starts in " + fmtCountdown(e.scheduledStartMs - now()), 0xFFF0B429));
        } else if (e.endMs > 0) {
            long remaining = e.endMs - now();
            // A past end time reads "Ended" until the sync drops the event.
            card.add(Label.of(remaining > 0 ? "Ends in " + fmtCountdown(remaining) : "Ended", 0xFF5FCE6A));
        } else {
            card.add(Label.of("Ongoing", 0xFF9A9BA1));
        }

        // A portal tied to this event opens/closes when it starts — shows the state the portal
        // will transition to (the opposite of its current state).
        String linkDim = linkedDimOf(e.id);
        if (linkDim != null) {
            card.add(Ui.gap(5));
            // The preview is recomputed from the live gate state on each rebuild, so it changes if
            // someone toggles the portal meanwhile.
            boolean willOpen = !currentlyOpen(linkDim);
            card.add(Label.of((willOpen ? "Opens the " : "Closes the ") + dimName(linkDim)
                    + " on start", 0xFFB98CF0));
        }

        if (e.hasLocation) {
            card.add(Ui.gap(5));
            card.add(Label.of("Location: " + e.locX + ", " + e.locY + ", " + e.locZ, 0xFF7E7F86));
        }

        // Action buttons
        if (own || isOp) {
            card.add(Ui.gap(14));
            Flow btns = Flow.row().size(Size.fill(), Size.content()).gap(10);
            btns.add(Ui.grow());
            if (own) {
                btns.add(Ui.neutralButton("Edit", () -> openEventForm(e))
                        .size(Size.content(), Size.fixed(28)));
                btns.add(Ui.redButton("End", () -> {
                    Sounds.negative();
                    sendEventAction(e.id, "END");
                }).size(Size.content(), Size.fixed(28)));
            }
            // Owners get End and never see Delete on their own cards.
            if (isOp && !own) {
                btns.add(Ui.redButton("Delete", () -> {
                    Sounds.negative();
                    sendEventAction(e.id, "DELETE");
                }).size(Size.content(), Size.fixed(28)));
            }
            card.add(btns);
        }
        return card;
    }

    // ── Create / Edit Event modal ────────────────────────────────────────

    /**
     * Open the Create ({@code existing == null}) or Edit ({@code existing != null}) event form.
     * The time-unit fields start blank on Create; Edit pre-fills name, description, location,
     * portal link, the one-time flag and the time still left, in minutes, from the existing event.
     */
    private void openEventForm(EventData existing) {
        // Reset form state fresh on every open (Create or Edit) so a prior form's data never leaks.
        efInstant = false;
        // Dropping the old Scroll makes a freshly opened form start at the top, and not at the
        // previous form's offset.
        modalScroll = null;
        swW = swD = swH = swM = "";
        dvW = dvD = dvH = dvM = "";
        if (existing == null) {
            efId = ""; efName = ""; efDesc = ""; efHasLoc = false;
            locX = "0"; locY = "64"; locZ = "0";
            efGate = "";
        } else {
            efId = existing.id;
            efName = existing.name;
            efDesc = existing.description == null ? "" : existing.description;
            efHasLoc = existing.hasLocation;
            locX = String.valueOf(existing.locX);
            locY = String.valueOf(existing.locY);
            locZ = String.valueOf(existing.locZ);
            // Pre-fill the gate selector with whichever dimension this event is already tied to,
            // as known from the synced gate cache.
            efGate = linkedDimOf(existing.id) == null ? "" : linkedDimOf(existing.id);
            // Saving an edit keeps the schedule: the start delay and duration left, rounded up.
            efInstant = existing.endMs < 0;
            long startIn = existing.scheduledStartMs - now();
            if (startIn > 0) swM = String.valueOf((startIn + 59_999) / 60_000);
            long endIn = existing.endMs - Math.max(existing.scheduledStartMs, now());
            if (endIn > 0) dvM = String.valueOf((endIn + 59_999) / 60_000);
        }
        showEventForm();
    }

    private void showEventForm() {
        final int W = 460;
        boolean edit = !efId.isEmpty();
        boolean canGates = canLinkGates();

        Flow panel = Flow.column().size(Size.fixed(W), Size.content())
                .background(0xFF1B1C1F).border(0xFF34353A);
        panel.add(modalHeader(edit ? "Edit Event" : "New Event", 0xFF2FB6C4));
        panel.add(Ui.hline(0xFF34353A));

        // Body
        Flow body = Flow.column().size(Size.fill(), Size.content()).gap(0)
                .padding(Insets.of(18));

        // Name
        body.add(Label.of("Event Name", 0xFFCFD0D6));
        body.add(Ui.gap(8));
        body.add(new TextField().placeholder("e.g. Build Contest").maxLength(40).text(efName)
                .onChange(v -> { efName = v; })
                .size(Size.fill(), Size.fixed(34)));
        body.add(Ui.gap(16));

        // Description (optional)
        body.add(Label.of("Description (optional)", 0xFFCFD0D6));
        body.add(Ui.gap(8));
        body.add(new TextField().placeholder("Add a short description").maxLength(80).text(efDesc)
                .onChange(v -> { efDesc = v; })
                .size(Size.fill(), Size.fixed(34)));
        body.add(Ui.gap(16));

        // Instant toggle
        body.add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(10)
                .add(Label.of("One-time trigger", 0xFFCFD0D6))
                .add(new Toggle(() -> efInstant, () -> { efInstant = !efInstant; showEventForm(); })
                        .animKey("ev.instant"))
                .add(Ui.grow()));
        body.add(Ui.gap(6));
        body.add(Label.of(efInstant ? "Fires once, then disappears." : "Runs for its duration.", 0xFF56575D));
        body.add(Ui.gap(16));

        // Start delay
        body.add(Label.of("Start delay", 0xFFCFD0D6));
        body.add(Ui.gap(8));
        Label startPrev = Label.of(startPreview(), 0xFF56575D).width(Size.fill());
        Runnable updStart = () -> startPrev.text(startPreview());
        body.add(Flow.row().size(Size.fill(), Size.content()).gap(8)
                .add(unitCell(numBox(swW, v -> swW = v, updStart), "Weeks"))
                .add(unitCell(numBox(swD, v -> swD = v, updStart), "Days"))
                .add(unitCell(numBox(swH, v -> swH = v, updStart), "Hours"))
                .add(unitCell(numBox(swM, v -> swM = v, updStart), "Mins")));
        body.add(Ui.gap(8));
        body.add(startPrev);

        // Duration (hidden for one-time events)
        if (!efInstant) {
            body.add(Ui.gap(16));
            body.add(Label.of("Duration", 0xFFCFD0D6));
            body.add(Ui.gap(8));
            Label durPrev = Label.of(durationPreview(), 0xFF56575D).width(Size.fill());
            Runnable updDur = () -> durPrev.text(durationPreview());
            body.add(Flow.row().size(Size.fill(), Size.content()).gap(8)
                    .add(unitCell(numBox(dvW, v -> dvW = v, updDur), "Weeks"))
                    .add(unitCell(numBox(dvD, v -> dvD = v, updDur), "Days"))
                    .add(unitCell(numBox(dvH, v -> dvH = v, updDur), "Hours"))
                    .add(unitCell(numBox(dvM, v -> dvM = v, updDur), "Mins")));
            body.add(Ui.gap(8));
            body.add(durPrev);
        }

        // Link the event to a dimension portal — tie its open/close to this event's start.
        // Shown to anyone with Dimension Gates (on top of Manage Events).
        if (canGates) {
            body.add(Ui.gap(16));
            body.add(Label.of("Open/Close a portal when this starts", 0xFFCFD0D6));
            body.add(Ui.gap(8));
            body.add(Flow.row().size(Size.fill(), Size.content()).gap(8)
                    .add(seg("None", efGate.isEmpty(), () -> { efGate = ""; showEventForm(); }))
                    .add(seg("Nether", efGate.equals("nether"), () -> { efGate = "nether"; showEventForm(); }))
                    .add(seg("The End", efGate.equals("end"), () -> { efGate = "end"; showEventForm(); })));
            body.add(Ui.gap(6));
            // Preview reflects what the portal does when this event starts — the opposite of its
            // current state (a closed portal opens, an open one closes). A None link does nothing, so
            // show a neutral line to make that explicit.
            String gateHint;
            if (efGate.isEmpty()) {
                gateHint = "Portals stay as they are.";
            } else {
                gateHint = "The " + dimName(efGate)
                        + (currentlyOpen(efGate) ? " closes" : " opens") + " when this event begins.";
            }
            body.add(Label.of(gateHint, 0xFF56575D));
        }

        // Location
        body.add(Ui.gap(16));
        body.add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(10)
                .add(Label.of("Location", 0xFFCFD0D6))
                .add(new Toggle(() -> efHasLoc, this::toggleLoc).animKey("ev.loc"))
                .add(Ui.grow()));
        if (efHasLoc) {
            body.add(Ui.gap(8));
            body.add(Flow.row().size(Size.fill(), Size.content()).gap(8)
                    .add(unitCell(coordBox(locX, v -> locX = v), "X"))
                    .add(unitCell(coordBox(locY, v -> locY = v), "Y"))
                    .add(unitCell(coordBox(locZ, v -> locZ = v), "Z")));
        }

        // Body height is driven by the form's content, capped so footer buttons stay reachable.
        // Scrolls vertically on overflow, keeping the previous scroll position across rebuilds.
        int bodyH = Math.min(body.contentHeight(W), s.modalBodyMax());
        Scroll sc = new Scroll(body);
        // The previous Scroll's offset is copied over, because each rebuild makes a new Scroll
        // widget.
        sc.scrollY = (modalScroll != null) ? modalScroll.scrollY : 0;
        modalScroll = sc;
        panel.add(sc.size(Size.fill(), Size.fixed(bodyH)));
        panel.add(Ui.hline(0xFF34353A));
        panel.add(Flow.row().size(Size.fill(), Size.content()).gap(12)
                .padding(Insets.of(14, 18, 16, 18))
                .add(Ui.neutralButton("Cancel", s::closeModal).noAnim()
                        .size(Size.fill(1), Size.fixed(34)))
                // Button text flips on `edit`; the same upsert packet covers both paths.
                .add(Ui.greenButton(edit ? "Save" : "Create Event", this::submitEvent)
                        .noAnim().size(Size.fill(2), Size.fixed(34))));
        s.openModal(panel, null);
    }

    private void toggleLoc() {
        Minecraft mc = Minecraft.getInstance();
        // Turning the location on seeds the fields from the player's position, truncated toward
        // zero by the long cast (e.g. -3.7 gives -3). With no player loaded, the toggle only turns
        // the location off.
        if (!efHasLoc && mc.player != null) {
            efHasLoc = true;
            locX = String.valueOf((long) mc.player.getX());
            locY = String.valueOf((long) mc.player.getY());
            locZ = String.valueOf((long) mc.player.getZ());
        } else {
            efHasLoc = false;
        }
        showEventForm();
    }

    /**
     * Save the form — creates a new event or upserts an existing one. Blank time fields mean
     * "no delay" / "no scheduled end"; a one-time event is sent with an end of -1.
     */
    private void submitEvent() {
        Minecraft mc = Minecraft.getInstance();
        UUID self = mc.player != null ? mc.player.getUUID() : new UUID(0, 0);
        // A blank name falls back to a default. The trimmed name is also the key onEventSynced
        // matches on, so it has to be the exact string sent.
        String name = efName.isBlank() ? "Untitled Event" : efName.trim();

        long startDur = durMs(swW, swD, swH, swM);
        // 0 means "start immediately"; a positive value is an absolute wall-clock start time taken
        // from this client's clock.
        long schedMs = startDur > 0 ? now() + startDur : 0;

        long endMs;
        if (efInstant) {
            // One-time events carry -1 as their end, which keeps them apart from 0 (no scheduled
            // end).
            endMs = -1;
        } else {
            long endDur = durMs(dvW, dvD, dvH, dvM);
            // With a start delay the end counts from the scheduled start, otherwise from now.
            // Example: a 1h delay and a 2h duration give end = now + 3h. A blank duration sends 0,
            // meaning no scheduled end.
            endMs = endDur > 0 ? (schedMs > 0 ? schedMs + endDur : now() + endDur) : 0;
        }

        boolean isCreate = efId.isEmpty();
        try {
            ClientPacketDistributor.sendToServer(new SyncPacket.EventUpsertC2SPayload(
                    isCreate, efId, name, efDesc.trim(),
                    efHasLoc, parseCoord(locX, 0), parseCoord(locY, 64), parseCoord(locZ, 0), endMs, schedMs));
        } catch (Exception ignored) {
            feedback("Couldn't save the event. Are you on a Wavelength server?");
            return;
        }
        Sounds.success();

        // Dimension-gate linking:
        //   • Create: the created event's id isn't client-known until the server syncs it back, so
        //     queue the link for onEventSynced to apply, keyed by owner+name.
        //   • Edit: the event id is known, so the link is applied immediately.
        if (canLinkGates()) {
            if (isCreate) {
                // A null pendingDim turns onEventSynced into a no-op, so choosing "None" on create
                // queues nothing.
                pendingDim = efGate.isEmpty() ? null : efGate;
                pendingName = name;
                pendingOwner = self;
                // The base is the portal's state before linking. The gate packet carries it, and
                // onEventSynced turns it into "will open" or "will close" (the opposite of the
                // base).
                pendingBase = !efGate.isEmpty() && currentlyOpen(efGate);
            } else {
                applyGateForEdit(efId);
            }
        }
        // The new or changed card fills in from the server sync.
        s.closeModal();
        s.refreshKeepScroll();
    }

    /**
     * Editing an existing event: clears this event's link from any dimension other than the
     * chosen {@code efGate}, then links the chosen dimension (if any) to the event.
     */
    private void applyGateForEdit(String eventId) {
        // Clear the OLD dim's link if this event was tied to a different one (or none) before.
        if (!"nether".equals(efGate) && eventId.equals(ClientDimensionGateCache.getNetherLinkedEventId()))
            sendGate("nether", ClientDimensionGateCache.getNetherBaseEnabled(), "");
        if (!"end".equals(efGate) && eventId.equals(ClientDimensionGateCache.getEndLinkedEventId()))
            sendGate("end", ClientDimensionGateCache.getEndBaseEnabled(), "");
        // Apply the chosen dimension.
        if (!efGate.isEmpty())
            sendGate(efGate, currentlyOpen(efGate), eventId);
        // efGate == "" here means it was unlinked everywhere above — nothing to set.
    }

    /** Send an event action ({@code DELETE}/{@code END}), then re-render the list. */
    private void sendEventAction(String id, String action) {
        // End/Delete remove the event from the local cache right away.
        if (action.equals("DELETE") || action.equals("END")) ClientEventCache.remove(id);
        try {
            ClientPacketDistributor.sendToServer(new SyncPacket.EventActionC2SPayload(id, action));
        } catch (Exception ignored) {
            feedback("Couldn't reach the server. Try again.");
            return;
        }
        s.refreshKeepScroll();
    }

    /**
     * Open/close a dimension portal — {@code linkedEventId} empty = global base gate, else tied
     * to that event. Plays a tick and re-renders on success.
     *
     * <p>Returns whether the packet could be sent at all, so callers only confirm to the user
     * when it actually left the client.
     */
    private boolean sendGate(String dim, boolean enable, String linkedEventId) {
        try {
            ClientPacketDistributor.sendToServer(
                    new SyncPacket.DimensionGateActionC2SPayload(dim, enable, linkedEventId));
        } catch (Exception ignored) {
            feedback("Couldn't reach the server. Try again.");
            return false;
        }
        Sounds.tick();
        s.refreshKeepScroll();
        return true;
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /** Dimension key ({@code "nether"} / {@code "end"}) of the portal linked to {@code eventId}, or
     *  null if that event isn't tied to a portal. Looked up in the client gate cache. */
    private static String linkedDimOf(String eventId) {
        if (eventId == null || eventId.isBlank()) return null;
        if (eventId.equals(ClientDimensionGateCache.getNetherLinkedEventId())) return "nether";
        if (eventId.equals(ClientDimensionGateCache.getEndLinkedEventId()))    return "end";
        return null;
    }

    private static String dimName(String dim) {
        // Any key other than "nether" is treated as The End here and in currentlyOpen.
        return "nether".equals(dim) ? "Nether" : "End";
    }

    /** Current open/closed state of a dim. */
    private static boolean currentlyOpen(String dim) {
        return "nether".equals(dim)
                ? ClientDimensionGateCache.isNetherOpen()
                : ClientDimensionGateCache.isEndOpen();
    }

    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Route a user-facing status message: errors → {@link Popups#warn}, confirmations → {@link
     *  Popups#info}. */
    private static void feedback(String msg) {
        // Classification is by message text. "try again" and "are you on" are case-sensitive, so
        // the "Couldn't" prefix is what actually flags the current error strings. New error
        // messages must keep that prefix or they will show as info popups.
        boolean err = msg.startsWith("Couldn't") || msg.contains("try again")
                || msg.contains("are you on");
        if (err) Popups.warn(msg); else Popups.info(msg);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** Format remaining milliseconds as a compact countdown: "2h 30m" or "45s" or "3d 4h". */
    static String fmtCountdown(long ms) {
        // Zero or negative remaining time shows as "now". Units are truncated, not rounded:
        // 90,061,000 ms = 25h 1m 1s shows "1d 1h"; 59,999 ms shows "59s".
        if (ms <= 0) return "now";
        long sec = ms / 1000;
        if (sec < 60) return sec + "s";
        long m = sec / 60;
        if (m < 60) return m + "m";
        long h = m / 60;
        // Below a day, hours and leftover minutes are both shown, e.g. 9,000,000 ms shows "2h
        // 30m".
        if (h < 24) return h + "h " + (m % 60) + "m";
        return (h / 24) + "d " + (h % 24) + "h";
    }

    private String startPreview() {
        long ms = durMs(swW, swD, swH, swM);
        return ms <= 0 ? "Starts immediately." : "Starts in " + fmtCountdown(ms);
    }

    private String durationPreview() {
        long ms = durMs(dvW, dvD, dvH, dvM);
        return ms <= 0 ? "No scheduled end." : "Lasts " + fmtCountdown(ms);
    }

    // ── Widget factories ──

    /** Time-unit number input. {@code onChange} runs after the field's value is stored, so
     *  a live preview can recompute. */
    private TextField numBox(String val, Consumer<String> set, Runnable onChange) {
        // Five characters keeps each unit box short; num still accepts decimals like "1.5".
        return new TextField().placeholder("0").maxLength(5).text(val)
                .onChange(v -> { set.accept(v); if (onChange != null) onChange.run(); })
                .size(Size.fill(), Size.fixed(30));
    }

    private TextField coordBox(String val, Consumer<String> set) {
        return new TextField().placeholder("0").maxLength(7).text(val)
                .onChange(set::accept).size(Size.fill(), Size.fixed(30));
    }

    /** Input box stacked over a small centered unit label, so each field is self-describing. */
    private static Flow unitCell(TextField field, String unit) {
        return Flow.column().size(Size.fill(1), Size.content()).gap(4)
                .add(field)
                .add(Label.of(unit, 0xFF6E6F76).width(Size.fill())
                        .align(Label.Align.CENTER));
    }

    /** Convert four time-unit strings to total milliseconds. */
    private static long durMs(String w, String d, String h, String m) {
        // Weeks are computed in double (7.0) so fractional inputs like "1.5" count; e.g. 1.5 weeks
        // = 1.5 × 604,800,000 = 907,200,000 ms. Math.round brings the sum back to a whole
        // millisecond count.
        return Math.round(
                num(w) * 7.0 * 24 * 3600 * 1000 +
                num(d) * 24 * 3600 * 1000 +
                num(h) * 3600 * 1000 +
                num(m) * 60 * 1000);
    }

    private static double num(String s) {
        if (s == null || s.isBlank()) return 0;
        String t = s.trim();
        // Double.parseDouble already accepts ".5"; the prefix keeps the parsed text in a plain
        // form.
        if (t.startsWith(".")) t = "0" + t; // tolerate a bare decimal part (".5" → 0.5)
        // Negative inputs clamp to 0 and unparsable text falls back to 0, so a stray character in
        // one unit box just drops that unit instead of failing the whole duration.
        try { return Math.max(0, Double.parseDouble(t)); } catch (NumberFormatException e) { return 0; }
    }

    private static long parseCoord(String s, long def) {
        if (s == null || s.isBlank()) return def;
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    // ── Primitive widget builders ───────

    private static Flow chip(String text, int color) {
        return Flow.row().size(Size.content(), Size.fixed(20)).main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                .padding(Insets.of(2, 9, 0, 9)).background(Theme.alpha(color, 0.16f))
                .add(Label.of(text, color).shadow(false));
    }

    /** A selected/unselected segment button: accent-tinted fill + accent border + accent label
     *  when chosen, dark + neutral border otherwise. Fill is flex so the segments split a row
     *  evenly. */
    private Button seg(String label, boolean selected, Runnable onClick) {
        Button b = new Button(label).onClick(onClick).noAnim();
        if (selected) {
            b.colors(Theme.alpha(Theme.accent(), 0.16f), Theme.accent(), Theme.accent());
        } else {
            b.colors(0xFF222327, 0xFF34353A, 0xFF9A9BA1)
                    .hover(0xFF222327, Theme.accent(), 0xFFCFD0D6);
        }
        return b.size(Size.fill(1), Size.fixed(32));
    }

    /** Modal header bar (tinted calendar icon + title + close X). */
    private Flow modalHeader(String title, int accent) {
        return Flow.row().size(Size.fill(), Size.fixed(46))
                .cross(Flow.Cross.CENTER).padding(Insets.of(0, 0, 0, 16)).background(0xFF1A1B1E)
                .add(new Icon(WlIcons.CALENDAR, 14).color(0xFF000000 | (accent & 0x00FFFFFF)))
                .add(Flow.row().size(Size.fixed(9), Size.fixed(1)))
                .add(Label.of(title, 0xFFE9EAEC))
                .add(Ui.grow())
                .add(Flow.row().size(Size.fixed(46), Size.fixed(46))
                        .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER).noAnim()
                        .hover(0xFFE0533F, 0).onClick(() -> s.closeModal())
                        .add(new TexIcon(TexIcon.X, 11)));
    }
}
