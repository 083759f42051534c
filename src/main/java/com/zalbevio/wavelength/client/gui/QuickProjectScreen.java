/*
 * Shows a small modal that collects a project name, a solo/team type and a visibility, and on
 * Enter sends one project upsert payload to the server. The constructor seeds type and vis from
 * the config and expands the option rows until the config records that they were asked once. Each
 * option click changes a field and calls rebuild, which replaces the whole widget tree in root.
 * Rendering and all mouse input go through root in a scaled canvas space that computeTransform
 * recomputes every frame. On success, create writes the chosen type and visibility back to the
 * config and closes the screen.
 */
package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.client.ServerModules;
import com.zalbevio.wavelength.client.ui.Button;
import com.zalbevio.wavelength.client.ui.Flow;
import com.zalbevio.wavelength.client.ui.Icon;
import com.zalbevio.wavelength.client.ui.Insets;
import com.zalbevio.wavelength.client.ui.Keys;
import com.zalbevio.wavelength.client.ui.Label;
import com.zalbevio.wavelength.client.ui.Size;
import com.zalbevio.wavelength.client.ui.Sounds;
import com.zalbevio.wavelength.client.ui.TextField;
import com.zalbevio.wavelength.client.ui.Theme;
import com.zalbevio.wavelength.client.ui.Ui;
import com.zalbevio.wavelength.client.ui.UiContext;
import com.zalbevio.wavelength.client.ui.Widget;
import com.zalbevio.wavelength.client.ui.WlIcons;
import com.zalbevio.wavelength.common.data.ClientProjectCache;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.common.network.SyncPacket;
import com.zalbevio.wavelength.config.WavelengthConfig;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;

/**
 * Quick "new project" popup: name, type and visibility in a slim modal.
 *
 * The first time it's used the type and visibility choices are expanded so
 * they can be set; the choice is remembered in {@link WavelengthConfig} and
 * later opens go straight to the minimal name-only view.
 */
public final class QuickProjectScreen extends Screen {

    /**
     * Width in canvas units, not screen pixels; the scale from computeTransform decides its real
     * size.
     */
    private static final int PANEL_W = 330;

    /**
     * One instance that outlives every rebuild, so typed text and focus survive option toggles;
     * rebuild only re-adds it to the new panel.
     */
    private final TextField nameField = new TextField()
            .placeholder("e.g. Grand Cathedral").maxLength(60);

    private boolean expanded; // false = minimal, true = showing type + visibility
    /**
     * Compared by exact lowercase string; create sends any value other than "solo" as TEAM and
     * upper-cases vis as it stands.
     */
    private String type; // solo | team
    private String vis; // public | friends | private

    /**
     * Null until init calls rebuild; the render and mouse handlers dereference it, so they depend
     * on init having run.
     */
    private Flow root;

    public QuickProjectScreen() {
        super(Component.literal("New Project"));
        WavelengthConfig cfg = WavelengthConfig.get();
        this.type = cfg.quickProjectType;
        this.vis = cfg.quickProjectVis;
        // First time only: show the options.
        this.expanded = !cfg.quickProjectAsked;
    }

    @Override
    protected void init() {
        // Focuses the name field so typing works at once without a click.
        nameField.setFocused(true);
        rebuild();
    }

    /**
     * Builds a fresh tree from expanded, type and vis and swaps it into root, dropping the old
     * widgets; init and every option handler call it.
     */
    private void rebuild() {
        Flow panel = Flow.column()
                .size(Size.fixed(PANEL_W), Size.content())
                .background(0xFF1B1C1F)
                .border(Theme.accent())
                .padding(Insets.of(14, 16, 14, 16))
                .gap(0);

        // Header.
        panel.add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(8)
                .add(new Icon(WlIcons.BOLT, 13).color(Theme.accent()))
                .add(Label.of("New Project", 0xFFE9EAEC).scale(1.2f)));
        panel.add(Ui.gap(10));

        // Name.
        panel.add(nameField.size(Size.fill(), Size.fixed(32)));

        if (expanded) {
            panel.add(Ui.gap(12));
            panel.add(Label.of("Type", 0xFFCFD0D6));
            panel.add(Ui.gap(6));
            panel.add(Flow.row().size(Size.fill(), Size.content()).gap(6)
                    .add(seg("Solo", type.equals("solo"), () -> { type = "solo"; rebuild(); }))
                    .add(seg("Team", type.equals("team"), () -> { type = "team"; rebuild(); })));

            panel.add(Ui.gap(10));
            panel.add(Label.of("Visibility", 0xFFCFD0D6));
            panel.add(Ui.gap(6));
            // Friends is offered when the module is on, or when the stored choice is already
            // "friends", so that choice stays visible and re-selectable with the module off.
            boolean friendsVis = ServerModules.isEnabled(WlModule.FRIENDS) || vis.equals("friends");
            Flow visRow = Flow.row().size(Size.fill(), Size.content()).gap(6)
                    .add(seg("Public", vis.equals("public"), () -> { vis = "public"; rebuild(); }));
            if (friendsVis) {
                visRow.add(seg("Friends", vis.equals("friends"), () -> { vis = "friends"; rebuild(); }));
            }
            visRow.add(seg("Private", vis.equals("private"), () -> { vis = "private"; rebuild(); }));
            panel.add(visRow);
        } else {
            // Collapsed summary of the options.
            panel.add(Ui.gap(8));
            // Collapsed summary; for example type "team" and vis "friends" read "Team · Friends".
            // The link expands only this screen; the config's asked flag changes only in create.
            panel.add(Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(6)
                    .add(Label.of(cap(type) + " · " + cap(vis), 0xFF7E7F86))
                    .add(Ui.grow())
                    .add(Flow.row().size(Size.content(), Size.content()).silent()
                            .onClick(() -> { Sounds.tick(); expanded = true; rebuild(); })
                            .add(Label.of("More options", Theme.accent()))));
        }

        panel.add(Ui.gap(12));
        panel.add(Label.of("Enter to create  ·  Esc to cancel", 0xFF7E7F86).shadow(false));

        root = panel;
    }

    /** Compact filter-style button for the option rows. */
    private Button seg(String label, boolean active, Runnable onClick) {
        // noAnim and the colour pair chosen below are the only differences between active and idle
        // segments; the click handler is attached either way.
        Button b = new Button(label).onClick(onClick).noAnim();
        if (active) {
            b.colors(Theme.alpha(Theme.accent(), 0.16f), Theme.accent(), Theme.accent());
        } else {
            b.colors(0xFF222327, 0xFF34353A, 0xFF9A9BA1)
             .hover(0xFF222327, Theme.accent(), 0xFFCFD0D6);
        }
        return b.size(Size.fill(1), Size.fixed(26));
    }

    /**
     * Upper-cases only the first char, for example "private" becomes "Private"; null or empty
     * gives "".
     */
    private static String cap(String s) {
        return (s == null || s.isEmpty()) ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // ---- GUI-scale compensation ----
    private static final long START_MS = System.currentTimeMillis();
    /**
     * Stays 1 until the first frame; the input handlers divide by it to turn screen coords into
     * canvas coords.
     */
    private float scale = 1f;
    private int canvasW, canvasH;

    /**
     * Fits a virtual 780x480 area in the real window minus 24 px. Example: a 1920x1080 window at
     * GUI scale 3 gives fitW 2.43 and fitH 2.2, so uiScale is 2.2, scale about 0.733, and the
     * 640x360 GUI-space screen becomes a canvas of about 873x491.
     */
    private void computeTransform() {
        Minecraft mc = Minecraft.getInstance();
        // Clamped to at least 1 so the division below never uses a zero scale.
        double guiScale = Math.max(1.0, mc.getWindow().getGuiScale());
        int realW = mc.getWindow().getWidth(), realH = mc.getWindow().getHeight();
        float fitW = (realW - 24) / 780f;
        float fitH = (realH - 24) / 480f;
        // Keeps the fit between 0.1x and 4x on very small or very large windows.
        float uiScale = Math.max(0.1f, Math.min(4f, Math.min(fitW, fitH)));
        this.scale = (float) (uiScale / guiScale);
        this.canvasW = Math.round(this.width / this.scale);
        this.canvasH = Math.round(this.height / this.scale);
    }

    /**
     * Recomputes the transform and re-lays out root every frame, so a window resize applies at
     * once.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Backdrop stays at real size.
        computeTransform();
        graphics.fill(0, 0, this.width, this.height, 0x99000000);

        UiContext uiCtx = new UiContext(graphics, this.font);
        // Mouse coords are converted into the same canvas units that layout and hit tests use.
        uiCtx.mouseX = (int) (mouseX / scale);
        uiCtx.mouseY = (int) (mouseY / scale);
        uiCtx.time = (System.currentTimeMillis() - START_MS) / 1000f;

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.scale(scale, scale);

        int w = root.resolveWidth(canvasW);
        int h = root.resolveHeight(w, canvasH);
        // Centres the panel; for example a canvas width of 873 and a panel width of 330 give x =
        // 271.
        int x = (canvasW - w) / 2;
        int y = (canvasH - h) / 2;
        root.arrange(x, y, w, h);
        root.render(uiCtx);

        pose.popMatrix();
    }

    @Override public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        // While a widget holds drag capture it gets all drag events, with position and deltas both
        // in canvas units, even when the pointer leaves it.
        Widget<?> owner = Widget.dragOwner();
        if (owner != null)
            return owner.mouseDrag(click.x() / scale, click.y() / scale, click.button(), deltaX / scale, deltaY / scale);
        return super.mouseDragged(click, deltaX, deltaY);
    }

    @Override public boolean mouseReleased(MouseButtonEvent click) {
        // Root gets the release before the capture is cleared, so the dragging widget still sees
        // its own mouse-up.
        root.mouseUp(click.x() / scale, click.y() / scale, click.button());
        Widget.releaseDrag();
        return super.mouseReleased(click);
    }

    @Override public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        double dx = click.x() / scale, dy = click.y() / scale;
        // Focus changes only when a text field was hit; clicking empty space leaves the name
        // field's focus as it was.
        TextField hit = root.focusAt(dx, dy);
        if (hit != null) nameField.setFocused(hit == nameField);
        if (root.mouseDown(dx, dy, click.button())) return true;
        return super.mouseClicked(click, doubled);
    }

    @Override public boolean charTyped(CharacterEvent input) {
        // Typed chars reach the field only while it has focus.
        if (nameField.isFocused() && nameField.charTyped(input.codepoint())) return true;
        return super.charTyped(input);
    }

    @Override public boolean keyPressed(KeyEvent input) {
        int key = input.key();
        // Enter and Escape are handled before the field, so they never reach it; Enter creates
        // even when the field is not focused.
        if (key == Keys.ENTER || key == Keys.NUMPAD_ENTER) {
            create();
            return true;
        }
        if (key == Keys.ESCAPE) {
            onClose();
            return true;
        }
        if (nameField.isFocused() && nameField.keyPressed(key, Keys.mods(input))) return true;
        return super.keyPressed(input);
    }

    private void create() {
        // A null text counts as empty, and whitespace-only names trim to empty and are refused.
        String name = nameField.text() == null ? "" : nameField.text().trim();
        if (name.isEmpty()) {
            Sounds.negative();
            Popups.warn("Give the project a name first.");
            return;
        }
        // Respect the 100 active project cap.
        Minecraft mc = Minecraft.getInstance();
        // Counts projects owned by the player in the client cache; with no player the cap check is
        // skipped.
        if (mc.player != null && ClientProjectCache
                .getAllByOwner(mc.player.getUUID()).size() >= 100) {
            Sounds.negative();
            Popups.warn("You've reached 100 active projects.");
            return;
        }
        try {
            // Type is mapped to SOLO or TEAM, and vis is upper-cased with Locale.ROOT so the
            // result does not depend on the default locale.
            ClientPacketDistributor.sendToServer(
                    new SyncPacket.ProjectUpsertC2SPayload(
                            true, "", name, "", 0, new ArrayList<>(), false, 0L, 64L, 0L,
                            type.equals("solo") ? "SOLO" : "TEAM",
                            new ArrayList<>(), false, vis.toUpperCase(Locale.ROOT)));
        } catch (Exception ignored) {}

        // Remembering the choices and setting the asked flag makes later opens start collapsed
        // with these defaults.
        WavelengthConfig cfg = WavelengthConfig.get();
        cfg.quickProjectType = type;
        cfg.quickProjectVis = vis;
        cfg.quickProjectAsked = true;
        cfg.save();

        Sounds.success();
        Popups.success("Project \"" + name + "\" created.");
        onClose();
    }

    @Override public void onClose() {
        // Clears any drag capture so no widget keeps it after the screen is gone.
        Widget.releaseDrag();
        Minecraft.getInstance().setScreenAndShow(null);
    }

    /**
     * The game keeps running while this popup is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
