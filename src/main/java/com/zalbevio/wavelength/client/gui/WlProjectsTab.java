/*
 * Renders the Projects tab from the client project cache and turns the player's clicks into
 * packets sent to the server. build() lays out the player's own projects, join requests on them,
 * projects they collaborate on and open server projects, and each card builder reuses shared
 * helpers for collaborators, progress segments and subprojects. The create/edit project modal and
 * the subproject modal keep their input in instance fields and rebuild themselves after each
 * change, carrying the scroll offset over through modalScroll. Many actions change the cached
 * ProjectData first, then send an upsert or action payload and ask the screen to refresh while
 * keeping its scroll position; failures while sending are caught and ignored.
 */
package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.client.ServerModules;
import com.zalbevio.wavelength.client.ui.Button;
import com.zalbevio.wavelength.client.ui.Flow;
import com.zalbevio.wavelength.client.ui.HScroll;
import com.zalbevio.wavelength.client.ui.Icon;
import com.zalbevio.wavelength.client.ui.Insets;
import com.zalbevio.wavelength.client.ui.Label;
import com.zalbevio.wavelength.client.ui.ProgressBar;
import com.zalbevio.wavelength.client.ui.Scroll;
import com.zalbevio.wavelength.client.ui.SegmentBar;
import com.zalbevio.wavelength.client.ui.Size;
import com.zalbevio.wavelength.client.ui.Sounds;
import com.zalbevio.wavelength.client.ui.TexIcon;
import com.zalbevio.wavelength.client.ui.TextField;
import com.zalbevio.wavelength.client.ui.Theme;
import com.zalbevio.wavelength.client.ui.Toggle;
import com.zalbevio.wavelength.client.ui.Ui;
import com.zalbevio.wavelength.client.ui.Widget;
import com.zalbevio.wavelength.client.ui.WlIcons;
import com.zalbevio.wavelength.common.data.ClientProjectCache;
import com.zalbevio.wavelength.common.data.ProjectData;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.common.data.WlPermission;
import com.zalbevio.wavelength.common.network.SyncPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Holds form state for two modals on one tab instance, so only one of the two forms can be in
 * progress at a time.
 */
final class WlProjectsTab extends WlTab {

    // Project ids the local player has requested to join and that are not yet resolved.
    private static final Set<String> pendingJoins = Collections.synchronizedSet(new HashSet<>());
    /**
     * Project form input; the text fields' onChange lambdas write here and showProjectForm reads
     * it back each time it rebuilds the modal.
     */
    private String formName = "";
    private String formDesc = "";
    private String formType = "team";
    private String formVis = "friends";
    /**
     * Null means the project form creates a project; any other value is the id of the project
     * being edited, and submitProjectForm branches on it.
     */
    private String editProjectId = null;
    /**
     * Project that the subproject form saves into; set by openSubprojectForm before the modal is
     * shown.
     */
    private String subFormProjectId = "";
    /**
     * Null means a new subproject is being created; otherwise it is the id of the one being
     * edited, and it drives titles, buttons and deletion.
     */
    private String subFormId = null;
    private String subFormName = "";
    private String subFormDesc = "";
    private int subFormProgress = 0;
    private boolean subFormCompleted = false;
    /**
     * Whether the subproject modal offers Delete. Owners get true, collaborators get false.
     */
    private boolean subFormCanDelete = false;
    /**
     * Zero means the theme accent; any other value is the ARGB colour itself.
     */
    private int subFormColor = 0;
    /**
     * Scroll widget of the modal currently shown, kept so a rebuild can copy its offset. A form
     * sets it to null when it opens, so it starts at the top.
     */
    private Scroll modalScroll;

    WlProjectsTab(WavelengthScreen s) { super(s); }

    @Override
    Widget<?> build() {
        // All sections are stacked in this one column, separated by explicit gaps rather than a
        // column gap.
        Flow col = Flow.column().size(Size.fill(), Size.content()).gap(0);
        Minecraft mc = Minecraft.getInstance();
        // Without a player there is no UUID to look projects up by, so only a header and a message
        // are shown.
        if (mc.player == null) {
            col.add(headerRow("Projects", null));
            col.add(Ui.gap(18));
            col.add(empty("Not in a world."));
            return col;
        }
        UUID self = mc.player.getUUID();
        // Drop local join requests once the cache shows the project gone, the player already a
        // collaborator or owner, or the request held by the server (its pending list shows the
        // chip from then on), so the "Requested" chip never sticks after the request is
        // resolved. It runs on every rebuild.
        pendingJoins.removeIf(id -> {
            ProjectData p = ClientProjectCache.get(id);
            return p == null || p.isCollaborator(self) || p.isOwner(self) || p.hasPendingFrom(self);
        });

        // Own projects first; a player can own several.
        List<ProjectData> mineAll = ClientProjectCache.getAllByOwner(self);
        // The create button is left out once the player owns 100 or more projects, and headerRow
        // receives null instead.
        Widget<?> createBtn = mineAll.size() < 100 ? Ui.greenButton("+ Create Project", this::openCreateForm) : null;
        col.add(headerRow("Projects", createBtn));
        col.add(Ui.gap(20));

        // A player with no projects sees a placeholder card in place of the list.
        if (mineAll.isEmpty()) {
            col.add(emptyProjectCard());
        } else {
            // The "My Projects" divider with its count appears only when there are two or more
            // owned projects.
            if (mineAll.size() > 1) { col.add(Ui.sectionDivider("My Projects · " + mineAll.size())); col.add(Ui.gap(14)); }
            for (int i = 0; i < mineAll.size(); i++) {
                // Gaps go between cards only, so there is none before the first card.
                if (i > 0) col.add(Ui.gap(12));
                col.add(buildMyProjectCard(mineAll.get(i)));
            }
        }

        // Join requests: one panel per owned project that has pending requests (disambiguated by project name when 2+).
        for (ProjectData mine : mineAll) {
            // Owned projects with no pending requests get no panel.
            if (mine.pendingJoins.isEmpty()) continue;
            col.add(Ui.gap(18));
            col.add(Ui.sectionDivider(mineAll.size() > 1
                    ? "Join Requests · " + mine.name + " · " + mine.pendingJoins.size()
                    : "Join Requests · " + mine.pendingJoins.size()));
            col.add(Ui.gap(12));
            // Each request row gets its own Accept/Decline buttons bound to this project and
            // joiner.
            for (ProjectData.PendingJoin j : mine.pendingJoins) { col.add(buildJoinRequestRow(mine, j)); col.add(Ui.gap(8)); }
        }

        // Projects where the player is a collaborator; each card shows Leave and the subproject
        // editor.
        List<ProjectData> collaborating = ClientProjectCache.getCollaborating(self);
        if (!collaborating.isEmpty()) {
            col.add(Ui.gap(18));
            col.add(Ui.sectionDivider("Collaborating · " + collaborating.size()));
            col.add(Ui.gap(14));
            for (ProjectData p : collaborating) { col.add(buildServerCard(p, self)); col.add(Ui.gap(10)); }
        }

        // This section is always shown, with an empty-state message when there are no open
        // projects.
        List<ProjectData> open = ClientProjectCache.getOpenProjects(self);
        col.add(Ui.gap(18));
        col.add(Ui.sectionDivider("Server Projects · " + open.size()));
        col.add(Ui.gap(14));
        if (open.isEmpty()) col.add(empty("No open projects on this server yet."));
        else for (ProjectData p : open) { col.add(buildServerCard(p, self)); col.add(Ui.gap(10)); }
        col.add(Ui.gap(20));
        return col;
    }

    // ---- my projects ----
    private Widget<?> emptyProjectCard() {
        return Flow.column().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(6)
                .padding(Insets.of(28)).background(0xFF202125).border(0xFF2E2F34)
                .add(Label.of("My Project", 0xFFCFD0D6).width(Size.fill()).align(Label.Align.CENTER))
                .add(Label.of("You don't have an active project yet.", 0xFF7E7F86).width(Size.fill()).align(Label.Align.CENTER));
    }

    /**
     * Owner card: header and description, collaborator list with Remove, editable progress,
     * subprojects with delete rights, and Edit/Complete/Delete actions.
     */
    private Widget<?> buildMyProjectCard(ProjectData p) {
        int accent = Theme.accent();
        // Progress is clamped for display, so a stored 130 shows as 100%.
        int pct = clamp(p.progress);
        // Manual mode, meaning auto-progress is off, is the only state in which the owner can set
        // the project percentage directly.
        boolean manual = !p.autoProgress;
        Flow card = Flow.column().size(Size.fill(), Size.content()).gap(0).padding(Insets.of(18))
                .background(0xFF202125).border(0xFF2E2F34).accentLeft(accent, 3);

        card.add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(10)
                .add(Label.of(p.name, 0xFFE9EAEC).width(Size.fill()).ellipsize(true))
                .add(chip("My Project", accent)));
        card.add(Ui.gap(6));
        card.add(Label.of(p.collaborationLabel() + " · " + p.visibilityLabel(), 0xFF7E7F86));
        card.add(Ui.gap(12));
        card.add(Label.of(p.description.isBlank() ? "No description." : p.description, 0xFFCFD0D6).width(Size.fill()).wrap(true));
        addCollaborators(card, p, /*owner*/true);
        sectionBreak(card);

        card.add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER)
                .add(Label.of("Progress", 0xFF6E6F76)).add(Ui.grow())
                .add(Label.of(pct + "%", accent).scale(2.0f)));
        card.add(Ui.gap(12));
        Flow autoRow = Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(10)
                .add(Label.of("Auto-progress", 0xFFCFD0D6))
                .add(new Toggle(() -> p.autoProgress, () -> toggleAuto(p)).animKey("proj.auto"))
                .add(Ui.grow());
        if (p.autoProgress) autoRow.add(Label.of("from subprojects", 0xFF56575D));
        card.add(autoRow);
        card.add(Ui.gap(12));
        // Segments and -/+ buttons are interactive only in manual mode. In auto mode the bar just
        // shows the value derived from subprojects.
        card.add(progressSegments(pct, manual, val -> sendProgress(p, val)));
        if (manual) { card.add(Ui.gap(8)); card.add(Label.of("Click a segment, or use - / + to adjust.", 0xFF6E6F76)); }
        sectionBreak(card);

        // True lets the owner delete subprojects from the edit modal.
        card.add(subprojectSection(p, /*canDelete*/true));
        sectionBreak(card);

        card.add(Label.of(ownerVisibilityNote(p), 0xFF56575D).width(Size.fill()).wrap(true));
        card.add(Ui.gap(12));
        card.add(Flow.row().size(Size.fill(), Size.content()).gap(10).add(Ui.grow())
                .add(Ui.neutralButton("Edit", () -> openEditForm(p)).size(Size.content(), Size.fixed(30)))
                .add(Ui.greenButton("Complete", () -> { Sounds.success(); sendAction(p.id, "COMPLETE", ""); }).size(Size.content(), Size.fixed(30)))
                .add(Ui.redButton("Delete", () -> { Sounds.negative(); deleteProject(p.id); }).size(Size.content(), Size.fixed(30))));
        return card;
    }

    // ---- pending join request (owner side): Accept / Decline ----
    private Widget<?> buildJoinRequestRow(ProjectData p, ProjectData.PendingJoin j) {
        // Fixed 44-pixel row with the joiner's head, name and Accept/Decline buttons.
        return Flow.row().size(Size.fill(), Size.fixed(44)).cross(Flow.Cross.CENTER).gap(10)
                .padding(Insets.horizontal(14)).background(0xFF202125).border(0xFF2E2F34)
                .add(headWithTooltip(parseUuid(j.uuid), j.name, 26))
                .add(Label.of(j.name, 0xFFE9EAEC)).add(Ui.grow())
                .add(Ui.greenButton("Accept", () -> { Sounds.success(); resolveJoin(p, j.uuid, "ACCEPT_JOIN"); }).size(Size.content(), Size.fixed(28)))
                .add(Ui.redButton("Decline", () -> { Sounds.negative(); resolveJoin(p, j.uuid, "DECLINE_JOIN"); }).size(Size.content(), Size.fixed(28)));
    }
    /**
     * Removes the request from the cached list before sending, so the row is already gone when the
     * view refreshes.
     */
    private void resolveJoin(ProjectData p, String joinerUuid, String action) {
        p.pendingJoins.removeIf(pj -> pj.uuid.equals(joinerUuid));
        sendAction(p.id, action, joinerUuid);
    }
    /**
     * Any parse failure returns a fixed UUID instead of throwing, so a malformed id in the data
     * never stops the row from being built.
     */
    private static UUID parseUuid(String s) {
        try { return UUID.fromString(s); } catch (Exception e) { return new UUID(0, 0); }
    }

    // ---- server project card (read) ----
    private Widget<?> buildServerCard(ProjectData p, UUID self) {
        // The accent colour follows the collaboration type, so help-wanted, team and other
        // projects look different on the board.
        int accent = collabAccent(p);
        int pct = clamp(p.progress);
        // Only collaborators get the subproject editor on this card.
        boolean coll = p.isCollaborator(self);
        Flow card = Flow.column().size(Size.fill(), Size.content()).gap(0).padding(Insets.of(15, 16, 15, 16))
                .background(0xFF202125).border(0xFF2E2F34).accentLeft(accent, 3);

        card.add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(8)
                .add(Label.of(p.name, 0xFFE9EAEC).width(Size.fill()).ellipsize(true))
                .add(chip(p.collaborationLabel(), accent))
                .add(chip(p.visibilityLabel(), 0xFF6E6F76))
                .add(Ui.grow())
                .add(actionFor(p, self)));
        card.add(Ui.gap(6));
        card.add(Label.of("Owner: " + p.ownerName + " · Started " + p.timeAgo(), 0xFF7E7F86));
        card.add(Ui.gap(12));
        card.add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(12)
                .add(new ProgressBar(() -> pct).fill(accent))
                .add(Label.of(pct + "%", 0xFF7E7F86)));
        card.add(Ui.gap(10));
        // Counts completed subprojects for the "done/total" line, e.g. 2 of 5 done shows
        // "Subprojects 2/5".
        int doneSubs = (int) p.subprojects.stream().filter(sp -> sp.completed).count();
        card.add(Label.of("Subprojects " + doneSubs + "/" + p.subprojects.size(), 0xFF9A9BA1));
        addCollaborators(card, p, /*owner*/false);

        // Collaborators can edit subprojects; players with MANAGE_PROJECTS can delete any project.
        if (coll) {
            sectionBreak(card);
            // False hides Delete in the subproject modal, so collaborators can edit subprojects
            // but not remove them.
            card.add(subprojectSection(p, false));
        }
        // The Delete row appears for any project once the player has the permission, whether they
        // own it or not.
        if (can(WlPermission.MANAGE_PROJECTS)) {
            card.add(Ui.gap(12));
            card.add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(10)
                    .add(Label.of("Operator", 0xFF6E6F76)).add(Ui.grow())
                    .add(Ui.redButton("Delete", () -> { Sounds.negative(); deleteProject(p.id); }).size(Size.content(), Size.fixed(28))));
        }
        return card;
    }

    /**
     * Picks the header action: Leave for a collaborator, Join or a Requested chip for a joinable
     * project, and otherwise an empty 1x1 row so the header always gets a widget.
     */
    private Widget<?> actionFor(ProjectData p, UUID self) {
        if (p.isCollaborator(self)) {
            return Ui.neutralButton("Leave", () -> { Sounds.negative(); sendAction(p.id, "LEAVE", ""); }).size(Size.content(), Size.fixed(28));
        }
        if (p.isJoinable()) {
            // The chip shows right after a click, through the local set, and also once the
            // server's pending list contains the player, even in a fresh session.
            if (pendingJoins.contains(p.id) || p.hasPendingFrom(self))
                return chip("Requested", 0xFF6E6F76); // requested but not yet approved
            return Ui.greenButton("Join", () -> requestJoin(p)).size(Size.content(), Size.fixed(28));
        }
        return Flow.row().size(Size.fixed(1), Size.fixed(1));
    }

    // ---- subprojects (interactive segments for progress; name/desc/colour/complete via click-to-edit modal) ----
    private Widget<?> subprojectSection(ProjectData p, boolean canDelete) {
        // Shared by owner and collaborator cards; canDelete is passed on to every modal opened
        // from here.
        Flow sec = Flow.column().size(Size.fill(), Size.content()).gap(0);
        sec.add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER)
                .add(Label.of("Subprojects · " + p.subprojects.size(), 0xFF6E6F76)).add(Ui.grow())
                .add(Ui.neutralButton("+ Add", () -> openSubprojectForm(p.id, null, canDelete)).size(Size.content(), Size.fixed(26))));
        sec.add(Ui.gap(10));
        // An empty list shows a message and returns early, keeping the header and its "+ Add"
        // button.
        if (p.subprojects.isEmpty()) { sec.add(Label.of("No subprojects yet.", 0xFF7E7F86)); return sec; }
        for (int i = 0; i < p.subprojects.size(); i++) {
            sec.add(subprojectRow(p, p.subprojects.get(i), canDelete));
            // Gaps go only between rows, so none follows the last one.
            if (i < p.subprojects.size() - 1) sec.add(Ui.gap(8));
        }
        return sec;
    }

    private Widget<?> subprojectRow(ProjectData p, ProjectData.Subproject sub, boolean canDelete) {
        // Percentage is clamped for the label and the bar, e.g. -5 becomes 0.
        int pct = clamp(sub.progress);
        // A custom colour wins; otherwise completed subprojects use green and the rest use the
        // accent. For example, colour 0 and completed gives 0xFF5FCE6A.
        int barCol = sub.color != 0 ? sub.color
                : (sub.completed ? 0xFF5FCE6A : Theme.accent());
        // Whole card is clickable and opens the edit modal (name/desc/colour/completed/delete).
        Flow row = Flow.column().size(Size.fill(), Size.content()).gap(8).noAnim()
                .padding(Insets.of(10, 12, 11, 12)).background(0xFF16171A).border(0xFF2E2F34)
                .hover(0xFF16171A, 0xFF3F4046)
                .onClick(() -> openSubprojectForm(p.id, sub, canDelete));
        row.add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(8)
                .add(Ui.swatch(9, barCol))
                .add(Label.of(sub.name, sub.completed ? 0xFF5FCE6A : 0xFFCFD0D6).width(Size.fill()).ellipsize(true))
                .add(Label.of("Click to edit", 0xFF56575D))
                .add(sub.completed ? chip("Done", 0xFF5FCE6A) : Label.of(pct + "%", 0xFF7E7F86)));
        // Subproject segments are always interactive, even when the parent uses auto-progress, and
        // they write through setSubProgress.
        row.add(progressSegments(pct, true, barCol, val -> setSubProgress(p, sub, val)));
        return row;
    }

    /**
     * Loads either blank values or a copy of the existing subproject into the form fields, so
     * edits stay local until Save.
     */
    private void openSubprojectForm(String projectId, ProjectData.Subproject existing, boolean canDelete) {
        subFormProjectId = projectId;
        subFormCanDelete = canDelete;
        // Cleared so the new modal starts scrolled to the top instead of reusing an older offset.
        modalScroll = null;
        if (existing == null) {
            subFormId = null; subFormName = ""; subFormDesc = ""; subFormProgress = 0; subFormCompleted = false; subFormColor = 0;
        } else {
            subFormId = existing.id; subFormName = existing.name; subFormDesc = existing.description;
            subFormProgress = existing.progress; subFormCompleted = existing.completed; subFormColor = existing.color;
        }
        showSubprojectForm();
    }

    /**
     * The whole modal is rebuilt from the form fields each time a segment, toggle or colour
     * changes, then reopened.
     */
    private void showSubprojectForm() {
        final int W = 440;
        // Edit mode is taken only from subFormId, which sets the title, the Save/Create label and
        // whether Delete can appear.
        boolean edit = subFormId != null;
        Flow panel = Flow.column().size(Size.fixed(W), Size.content()).background(0xFF1B1C1F).border(0xFF34353A);
        panel.add(modalHeader(edit ? "Edit Subproject" : "New Subproject"));
        panel.add(Ui.hline(0xFF34353A));

        Flow body = Flow.column().size(Size.fill(), Size.content()).gap(0).padding(Insets.of(18));
        body.add(Label.of("Name", 0xFFCFD0D6));
        body.add(Ui.gap(8));
        // Text edits only update the field and do not rebuild the modal, which would recreate the
        // text field.
        body.add(new TextField().placeholder("e.g. North Wing").maxLength(50).text(subFormName)
                .onChange(v -> subFormName = v).size(Size.fill(), Size.fixed(34)));
        body.add(Ui.gap(16));

        body.add(Label.of("Description", 0xFFCFD0D6));
        body.add(Ui.gap(8));
        body.add(new TextField().multiline(true).placeholder("Optional details").maxLength(160).text(subFormDesc)
                .onChange(v -> subFormDesc = v).size(Size.fill(), Size.fixed(72)));
        body.add(Ui.gap(16));

        body.add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER)
                .add(Label.of("Progress", 0xFFCFD0D6)).add(Ui.grow())
                .add(Label.of(subFormProgress + "%", Theme.accent())));
        body.add(Ui.gap(10));
        // A segment click changes only the form's progress and rebuilds, so the percentage label
        // updates. The Completed toggle is separate and is not changed here.
        body.add(progressSegments(subFormProgress, true, subFormColor != 0 ? subFormColor : Theme.accent(),
                val -> { subFormProgress = val; showSubprojectForm(); }));
        body.add(Ui.gap(16));

        // Completed toggle switch
        body.add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(10)
                .add(Label.of("Completed", 0xFFCFD0D6))
                .add(new Toggle(() -> subFormCompleted, () -> { subFormCompleted = !subFormCompleted; showSubprojectForm(); })
                        .animKey("sub.done"))
                .add(Ui.grow()));
        body.add(Ui.gap(16));

        body.add(Label.of("Bar Colour", 0xFFCFD0D6));
        body.add(Ui.gap(10));
        body.add(colorPicker());

        // Manual scroller capped at modalBodyMax so the footer actions stay in view
        int scrollH = Math.min(body.contentHeight(W), s.modalBodyMax());
        Scroll sc = new Scroll(body);
        // Copies the offset from the previous modal so a rebuild after a click does not jump back
        // to the top.
        sc.scrollY = modalScroll != null ? modalScroll.scrollY : 0;
        modalScroll = sc;
        panel.add(sc.size(Size.fill(), Size.fixed(scrollH)));
        panel.add(Ui.hline(0xFF34353A));

        Flow foot = Flow.row().size(Size.fill(), Size.content()).gap(12).padding(Insets.of(14, 18, 16, 18));
        // Delete appears only when editing an existing subproject and the opener allowed deletion.
        if (edit && subFormCanDelete) foot.add(Ui.redButton("Delete", this::deleteSubproject).noAnim().size(Size.content(), Size.fixed(34)));
        foot.add(Ui.neutralButton("Cancel", s::closeModal).noAnim().size(Size.fill(), Size.fixed(34)));
        foot.add(Ui.greenButton(edit ? "Save" : "Create", this::submitSubproject).noAnim().size(Size.fill(), Size.fixed(34)));
        panel.add(foot);

        // Opening a modal on every rebuild is how the changed form replaces the one on screen.
        s.openModal(panel, null);
    }

    /**
     * A blank name becomes "Untitled". A new subproject is sent with an empty id, and progress is
     * clamped to 0..100.
     */
    private void submitSubproject() {
        String name = subFormName.isBlank() ? "Untitled" : subFormName.trim();
        // Send failures are ignored, and the modal still closes with a success sound.
        try { ClientPacketDistributor.sendToServer(new SyncPacket.SubprojectUpsertC2SPayload(subFormProjectId, subFormId != null ? subFormId : "", name, subFormDesc.trim(), clamp(subFormProgress), subFormCompleted, subFormColor)); } catch (Exception ignored) {}
        Sounds.success();
        s.closeModal();
        // Refresh comes after closing so the tab behind the modal is redrawn.
        s.refreshKeepScroll();
    }

    private void deleteSubproject() {
        // A subproject that was never saved has nothing to delete, so the modal just closes.
        if (subFormId == null) { s.closeModal(); return; }
        Sounds.negative();
        // sendAction already refreshes the tab; the modal is closed afterwards.
        sendAction(subFormProjectId, "SUBPROJECT_DELETE", subFormId);
        s.closeModal();
    }

    // ---- project form modal ----
    private void openCreateForm() {
        editProjectId = null;
        formName = ""; formDesc = ""; formType = "team";
        // The default visibility is friends when the FRIENDS module is on and public otherwise.
        formVis = ServerModules.isEnabled(WlModule.FRIENDS) ? "friends" : "public";
        modalScroll = null;
        showProjectForm();
    }

    private void openEditForm(ProjectData p) {
        editProjectId = p.id;
        formName = p.name; formDesc = p.description;
        // Any project that is not solo loads as "team" in the form.
        formType = p.isSolo() ? "solo" : "team";
        // Lowercased to match the segment keys compared below; a null visibility loads as public.
        formVis = (p.visibility == null) ? "public" : p.visibility.toLowerCase();
        modalScroll = null;
        showProjectForm();
    }

    /**
     * Rebuilt from the form fields after every segment click, the same way as the subproject
     * modal.
     */
    private void showProjectForm() {
        boolean editing = editProjectId != null;
        final int W = 460;
        Flow panel = Flow.column().size(Size.fixed(W), Size.content()).background(0xFF1B1C1F).border(0xFF34353A);
        panel.add(modalHeader(editing ? "Edit Project" : "Create Project"));
        panel.add(Ui.hline(0xFF34353A));

        Flow body = Flow.column().size(Size.fill(), Size.content()).gap(0).padding(Insets.of(18));
        body.add(Label.of("Project Name", 0xFFCFD0D6));
        body.add(Ui.gap(8));
        body.add(new TextField().placeholder("e.g. Grand Cathedral").maxLength(60).text(formName)
                .onChange(v -> formName = v).size(Size.fill(), Size.fixed(34)));
        body.add(Ui.gap(16));

        body.add(Label.of("Description", 0xFFCFD0D6));
        body.add(Ui.gap(8));
        body.add(new TextField().multiline(true).placeholder("What are you building?").maxLength(200).text(formDesc)
                .onChange(v -> formDesc = v).size(Size.fill(), Size.fixed(80)));
        body.add(Ui.gap(16));

        // Type is chosen only when creating; editing keeps the existing collaboration value, which
        // sendUpsert sends unchanged.
        if (!editing) {
            body.add(Label.of("Type", 0xFFCFD0D6));
            body.add(Ui.gap(8));
            body.add(Flow.row().size(Size.fill(), Size.content()).gap(8)
                    .add(seg("Solo", formType.equals("solo"), () -> { formType = "solo"; showProjectForm(); }))
                    .add(seg("Team", formType.equals("team"), () -> { formType = "team"; showProjectForm(); })));
            // Outside a server a notice about team projects is added under the type choice.
            if (!onServer()) { body.add(Ui.gap(8)); body.add(serverNotice("Team projects")); }
            body.add(Ui.gap(16));
        }

        // Visibility is edited in both modes.
        body.add(Label.of("Visibility", 0xFFCFD0D6));
        body.add(Ui.gap(8));
        // Friends stays offered when the module is on, or when the form already holds "friends",
        // so such a project still shows its current choice.
        boolean friendsVis = ServerModules.isEnabled(WlModule.FRIENDS) || formVis.equals("friends");
        Flow visRow = Flow.row().size(Size.fill(), Size.content()).gap(8)
                .add(seg("Public", formVis.equals("public"), () -> { formVis = "public"; showProjectForm(); }));
        if (friendsVis) visRow.add(seg("Friends", formVis.equals("friends"), () -> { formVis = "friends"; showProjectForm(); }));
        visRow.add(seg("Private", formVis.equals("private"), () -> { formVis = "private"; showProjectForm(); }));
        body.add(visRow);
        body.add(Ui.gap(8));
        // The hint text follows the selected value and updates on each rebuild.
        body.add(Label.of(visibilityHint(formVis), 0xFF56575D).width(Size.fill()).wrap(true));

        int scrollH = Math.min(body.contentHeight(W), s.modalBodyMax());
        Scroll sc = new Scroll(body);
        sc.scrollY = modalScroll != null ? modalScroll.scrollY : 0;
        modalScroll = sc;
        panel.add(sc.size(Size.fill(), Size.fixed(scrollH)));
        panel.add(Ui.hline(0xFF34353A));
        // Cancel and submit share the row at a 1:2 width ratio.
        panel.add(Flow.row().size(Size.fill(), Size.content()).gap(12).padding(Insets.of(14, 18, 16, 18))
                .add(Ui.neutralButton("Cancel", s::closeModal).noAnim().size(Size.fill(1), Size.fixed(34)))
                .add(Ui.greenButton(editing ? "Save Changes" : "Create Project", this::submitProjectForm)
                        .noAnim().size(Size.fill(2), Size.fixed(34))));

        s.openModal(panel, null);
    }

    /**
     * Any value other than public or private, including "friends", gets the friends-only text.
     */
    private static String visibilityHint(String vis) {
        return switch (vis) {
            case "public" -> "Public - everyone on the server sees it on the board.";
            case "private" -> "Private - nobody but you and your collaborators can see it.";
            default -> "Friends only - only your friends (plus collaborators) see it; other players can't.";
        };
    }

    /** Note on the owner's project card describing who can see the project. */
    private static String ownerVisibilityNote(ProjectData p) {
        // Private is checked before friends, and anything else is described as public.
        if (p.isPrivate()) return "Private - only you and your collaborators can see this project.";
        if (p.isFriends()) return "Friends only - your friends and collaborators can see this on the server board. Other players can't.";
        return "Public - everyone on the server can see this on the board.";
    }

    private void submitProjectForm() {
        if (editProjectId != null) { submitEdit(); return; }
        submitCreate();
    }

    private void submitCreate() {
        // A blank name becomes "Untitled Project". Type and visibility are turned into the
        // upper-case forms the payload carries.
        String name = formName.isBlank() ? "Untitled Project" : formName.trim();
        String collab = formType.equals("solo") ? "SOLO" : "TEAM";
        String vis = formVis.toUpperCase();
        try {
            // The first argument true with an empty id marks a new project; progress starts at 0
            // with empty materials and subprojects and auto-progress off.
            ClientPacketDistributor.sendToServer(new SyncPacket.ProjectUpsertC2SPayload(
                    true, "", name, formDesc.trim(), 0, new ArrayList<>(), false, 0L, 64L, 0L,
                    collab, new ArrayList<>(), false, vis));
        } catch (Exception ignored) {}
        Sounds.success();
        Popups.success("Project \"" + name + "\" created.");
        // Clears the form after a create so the next open starts blank; openCreateForm resets
        // these fields anyway.
        formName = ""; formDesc = ""; formType = "team"; formVis = "friends";
        s.closeModal();
        s.refreshKeepScroll();
    }

    private void submitEdit() {
        ProjectData p = ClientProjectCache.get(editProjectId);
        // The project may have been removed from the cache while the modal was open, so the user
        // gets a warning instead of a packet.
        if (p == null) { Popups.warn("That project no longer exists."); s.closeModal(); return; }
        String name = formName.isBlank() ? "Untitled Project" : formName.trim();
        // Changes the cached project in place so the refreshed card shows the edit, then sends the
        // whole project.
        p.name = name;
        p.description = formDesc.trim();
        p.visibility = formVis.toUpperCase();
        sendUpsert(p);
        Sounds.success();
        Popups.success("Project \"" + name + "\" updated.");
        editProjectId = null;
        s.closeModal();
        s.refreshKeepScroll();
    }

    // ---- orchestration ----
    private void sendProgress(ProjectData p, int newPct) {
        int pct = clamp(newPct);
        // Unchanged values send nothing, e.g. clicking the segment for the current percentage.
        if (pct == p.progress) return;
        p.progress = pct;
        sendUpsert(p);
    }

    private void setSubProgress(ProjectData p, ProjectData.Subproject sub, int newPct) {
        int pct = clamp(newPct);
        // Reaching 100 marks the subproject done; any lower value, including 99, clears it.
        boolean nowCompleted = pct >= 100;
        // Returns early only when both progress and completion are unchanged.
        if (pct == sub.progress && nowCompleted == sub.completed) return;
        sub.progress = pct;
        sub.completed = nowCompleted;   // reaching 100 marks it Done; dropping below clears it
        // In auto mode the parent is recalculated locally as the truncated average, e.g. 40, 100
        // and 75 give 215 / 3 = 71, so the card shows it at once.
        if (p.autoProgress && !p.subprojects.isEmpty()) {
            int total = p.subprojects.stream().mapToInt(sp -> sp.progress).sum();
            p.progress = clamp(total / p.subprojects.size());
        }
        // Send only the changed subproject.
        try {
            ClientPacketDistributor.sendToServer(new SyncPacket.SubprojectUpsertC2SPayload(
                    p.id, sub.id, sub.name, sub.description, pct, sub.completed, sub.color));
        } catch (Exception ignored) {}
        // The tab is refreshed even if sending failed, so the local change stays visible.
        s.refreshKeepScroll();
    }

    private void toggleAuto(ProjectData p) {
        // Turning auto on recalculates the average right away; turning it off keeps the current
        // value as the manual starting point.
        p.autoProgress = !p.autoProgress;
        if (p.autoProgress && !p.subprojects.isEmpty()) {
            int total = p.subprojects.stream().mapToInt(sp -> sp.progress).sum();
            p.progress = clamp(total / p.subprojects.size());
        }
        Sounds.tick();
        sendUpsert(p);
    }

    private void sendUpsert(ProjectData p) {
        try {
            // Sends the full project with create set to false. Lists are copied into new
            // ArrayLists so the payload does not hold the cached project's lists.
            ClientPacketDistributor.sendToServer(new SyncPacket.ProjectUpsertC2SPayload(
                    false, p.id, p.name, p.description, clamp(p.progress),
                    new ArrayList<>(p.materials), p.hasLocation, p.locX, p.locY, p.locZ,
                    p.collaboration, new ArrayList<>(p.subprojects), p.autoProgress, p.visibility));
        } catch (Exception ignored) {}
        s.refreshKeepScroll();
    }

    private void requestJoin(ProjectData p) {
        // Added before sending so the refresh triggered by sendAction already shows the Requested
        // chip.
        pendingJoins.add(p.id);
        Sounds.tick();
        Popups.info("Requested to join \"" + p.name + "\".");
        sendAction(p.id, "REQUEST_JOIN", "");
    }

    private void deleteProject(String id) {
        // Removed from the cache first so the refresh no longer lists the project.
        ClientProjectCache.remove(id);
        sendAction(id, "DELETE", "");
    }

    private void sendAction(String projectId, String action, String targetUuid) {
        // Every action goes through here; exceptions while sending are ignored, and the tab always
        // refreshes.
        try { ClientPacketDistributor.sendToServer(new SyncPacket.ProjectActionC2SPayload(projectId, action, targetUuid)); } catch (Exception ignored) {}
        s.refreshKeepScroll();
    }

    private void addCollaborators(Flow card, ProjectData p, boolean owner) {
        // Projects without collaborators show no section at all.
        if (p.collaborators.isEmpty()) return;
        card.add(Ui.gap(10));
        card.add(Label.of("Collaborators · " + p.collaborators.size(), 0xFF6E6F76));
        card.add(Ui.gap(6));
        // Owner gets a vertical list with a Remove button; non-owners get a scrollable horizontal strip of heads.
        if (owner) {
            for (int i = 0; i < p.collaborators.size(); i++) {
                card.add(buildCollaboratorRow(p, p.collaborators.get(i)));
                if (i < p.collaborators.size() - 1) card.add(Ui.gap(6));
            }
        } else {
            Flow heads = Flow.row().size(Size.content(), Size.content()).cross(Flow.Cross.CENTER).gap(6);
            for (ProjectData.Collaborator c : p.collaborators) {
                UUID u;
                // Entries whose UUID does not parse are skipped in the strip, while the owner's
                // list shows them using parseUuid.
                try { u = UUID.fromString(c.uuid); } catch (Exception ex) { continue; }
                heads.add(clickableHead(u, c.name, 22));
            }
            // The horizontal scroller lets many heads fit within the card width.
            card.add(new HScroll(heads).size(Size.fill(), Size.content()));
        }
    }

    /** Owner-only collaborator row: head + name + Remove (or Owner badge for the owner). */
    private Widget<?> buildCollaboratorRow(ProjectData p, ProjectData.Collaborator c) {
        Flow row = Flow.row().size(Size.fill(), Size.fixed(40)).cross(Flow.Cross.CENTER).gap(10)
                .padding(Insets.horizontal(12)).background(0xFF202125).border(0xFF2E2F34)
                .add(clickableHead(parseUuid(c.uuid), c.name, 24))
                .add(Label.of(c.name, 0xFFE9EAEC).width(Size.fill()).ellipsize(true));
        // The owner gets a badge instead of a Remove button, so the owner cannot be kicked from
        // this row.
        if (c.uuid.equals(p.ownerUuid)) {
            row.add(chip("Owner", 0xFF6E6F76));
        } else {
            row.add(Ui.redButton("Remove", () -> { Sounds.negative(); removeCollaborator(p, c.uuid); }).size(Size.content(), Size.fixed(26)));
        }
        return row;
    }

    /** Remove a collaborator (owner action); never removes the owner. */
    private void removeCollaborator(ProjectData p, String uuid) {
        // Repeats the owner check for any other caller, then removes the entry locally before
        // sending KICK.
        if (uuid.equals(p.ownerUuid)) return;
        p.collaborators.removeIf(c -> c.uuid.equals(uuid));
        sendAction(p.id, "KICK", uuid);
    }

    /**
     * Limits a value to 0..100, e.g. -5 gives 0 and 130 gives 100.
     */
    private static int clamp(int v) { return Math.max(0, Math.min(100, v)); }

    private static int collabAccent(ProjectData p) {
        // Any other collaboration value, such as solo, gets the purple accent.
        return switch (p.collaboration) {
            case "HELP_WANTED" -> 0xFF5FCE6A;
            case "TEAM" -> 0xFF2F7FE0;
            default -> 0xFFB98CF0;
        };
    }

    private static void sectionBreak(Flow card) {
        // Standard separator between card sections: 16 pixels of gap, a line, then 14 pixels.
        card.add(Ui.gap(16));
        card.add(Ui.hline(0xFF2A2B2F));
        card.add(Ui.gap(14));
    }

    private Widget<?> progressSegments(int pct, boolean interactive, IntConsumer onSet) {
        // Uses the theme accent as the fill colour.
        return progressSegments(pct, interactive, Theme.accent(), onSet);
    }

    private Widget<?> progressSegments(int pct, boolean interactive, int fillColor, IntConsumer onSet) {
        SegmentBar cells = Ui.segmentBar(pct, fillColor);
        // Display-only bars get no click handling and no -/+ buttons.
        if (!interactive) return cells;
        // Segments are clickable; -/+ step by 5.
        cells.interactive(onSet);
        // Steps start from the clamped value, so a stored 130 steps down to 95.
        int cur = clamp(pct);
        return Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(6)
                .add(stepBtn(new TexIcon(TexIcon.MINUS, 8), () -> onSet.accept(Math.max(0, cur - 5))))
                .add(cells)
                .add(stepBtn(new TexIcon(TexIcon.PLUS, 8), () -> onSet.accept(Math.min(100, cur + 5))));
    }

    /** Compact pixel +/- button for stepping progress by a fixed amount. */
    private Flow stepBtn(TexIcon icon, Runnable onClick) {
        // Marked silent and plays its own tick before running the action, so a click makes exactly
        // one sound.
        return Flow.row().size(Size.fixed(22), Size.fixed(16)).noAnim().main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                .background(0xFF222327).border(0xFF34353A).hover(0xFF222327, Theme.accent()).silent()
                .onClick(() -> { Sounds.tick(); onClick.run(); })
                .add(icon);
    }

    /** Solid colour swatches for the subproject bar colour; 0 = theme accent. */
    private Flow colorPicker() {
        Flow row = Flow.row().size(Size.fill(), Size.content()).gap(8);
        // One equal-width swatch per entry, in array order.
        for (int c : SUB_COLORS) {
            int value = c;
            boolean selected = subFormColor == value;
            // The zero entry is drawn in the current accent, so it shows what "default" will look
            // like.
            int shown = value == 0 ? Theme.accent() : value;
            Flow sw = Flow.column().size(Size.fill(1), Size.fixed(28)).noAnim().background(shown)
                    .border(selected ? 0xFFE9EAEC : 0xFF34353A)
                    .onClick(() -> { subFormColor = value; Sounds.tick(); showSubprojectForm(); });
            row.add(sw);
        }
        return row;
    }

    /**
     * Order here is the left-to-right order of the swatches in the picker.
     */
    private static final int[] SUB_COLORS = {
            0, // 0 = use theme accent
            0xFF4ADE80,
            0xFF60A5FA,
            0xFF22D3EE,
            0xFFA78BFA,
            0xFFF472B6,
            0xFFF87171,
            0xFFFB923C,
            0xFFFBBF24
    };

    private static Flow chip(String text, int color) {
        // The background is the text colour at 16% alpha, so each chip is tinted to match its
        // label.
        return Flow.row().size(Size.content(), Size.fixed(20)).main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                .padding(Insets.of(2, 9, 0, 9)).background(Theme.alpha(color, 0.16f))
                .add(Label.of(text, color).shadow(false));
    }

    /**
     * Segmented option button: the selected one uses accent colours, and the others are grey with
     * an accent hover.
     */
    private Button seg(String label, boolean active, Runnable onClick) {
        Button b = new Button(label).onClick(onClick).noAnim();
        if (active) b.colors(Theme.alpha(Theme.accent(), 0.16f), Theme.accent(), Theme.accent());
        else b.colors(0xFF222327, 0xFF34353A, 0xFF9A9BA1).hover(0xFF222327, Theme.accent(), 0xFFCFD0D6);
        // Weight 1 splits a row of options into equal widths.
        return b.size(Size.fill(1), Size.fixed(34));
    }

    private Flow modalHeader(String title) {
        // Header with icon and title, plus a 46-pixel square close button that turns red on hover
        // and closes the modal.
        return Flow.row().size(Size.fill(), Size.fixed(46)).cross(Flow.Cross.CENTER).padding(Insets.of(0, 0, 0, 16)).background(0xFF1A1B1E)
                .add(new Icon(WlIcons.PROJECTS, 14).color(0xFF79E08A))
                .add(Flow.row().size(Size.fixed(9), Size.fixed(1)))
                .add(Label.of(title, 0xFFE9EAEC))
                .add(Ui.grow())
                .add(Flow.row().size(Size.fixed(46), Size.fixed(46)).main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                        .noAnim().hover(0xFFE0533F, 0).onClick(() -> s.closeModal()).add(new TexIcon(TexIcon.X, 11)));
    }
}
