/*
 * Runs an in-game editor that draws the four HUD elements live over the running world, then
 * overlays frames, remove badges and hidden-element ghosts in raw window pixels, and a toolbar and
 * per-element menu in a scaled design space. Every frame the HUD renderers run first and leave
 * their last drawn boxes in static fields; bounds() reads those boxes back, and the input handlers
 * use them for hit testing, snapping and collision. Dragging turns the element's new absolute
 * position into an offset from its anchor and writes it straight into the shared config singleton.
 * The toolbar and menu show their values as fixed text, so refreshUi and refreshMenu rebuild them
 * after any change. The config is saved after each edit and again when the screen closes, and
 * onClose resets the HudManager flags that init and the frame loop set.
 */
package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.client.ui.Flow;
import com.zalbevio.wavelength.client.ui.Insets;
import com.zalbevio.wavelength.client.ui.Keys;
import com.zalbevio.wavelength.client.ui.Label;
import com.zalbevio.wavelength.client.ui.Size;
import com.zalbevio.wavelength.client.ui.Sounds;
import com.zalbevio.wavelength.client.ui.TexIcon;
import com.zalbevio.wavelength.client.ui.Theme;
import com.zalbevio.wavelength.client.ui.Ui;
import com.zalbevio.wavelength.client.ui.UiContext;
import com.zalbevio.wavelength.client.ui.Widget;
import com.zalbevio.wavelength.config.WavelengthConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Full edit mode: shows the HUD elements over the live world (the game
 * keeps running, see {@link #isPauseScreen()}). Drag an element to move
 * it; drags snap to other elements' edges or canvas guides (the guide
 * line is highlighted while a snap is active). Anchor, per-element scale
 * and global options are one right-click away.
 */
public class HudEditorScreen extends Screen {

    /**
     * Element indices 0 to 3 index xBadge and ghost and pick branches in the switch accessors at
     * the bottom, whose default branch is EVENTS. ELEMS is the loop bound used everywhere.
     */
    private static final int IDENTITY = 0;
    private static final int NEARBY = 1;
    private static final int EVENTS = 2;
    private static final int PRIVACY = 3;
    private static final int ELEMS = 4;

    /** Slim toolbar strip at the design bottom: global knobs + Done. */
    private static final int TOOLBAR_DH = 34; // design px
    /**
     * Menu width in design px; the height is measured from content each time the menu is built.
     */
    private static final int MENU_W = 156;    // design px
    /**
     * A candidate within 6 raw px, inclusive, wins a snap; see nearest().
     */
    private static final int SNAP = 6; // snap radius (px)
    /**
     * GAP serves as the spacing left between snapped or pushed neighbors, the window-margin guide,
     * the grid pitch and the arrow nudge step when grid snap is on.
     */
    private static final int GAP = 4;  // gap between elements

    /**
     * The shared config object is mutated directly by every setter below; a change persists only
     * when cfg.save() runs.
     */
    private final WavelengthConfig cfg = WavelengthConfig.get();
    /**
     * Static, so widget animation time counts from class load, not from when this screen opened.
     */
    private static final long START_MS = System.currentTimeMillis();

    /**
     * The selected element gets the accent frame and is the target of arrow-key nudges; clicks,
     * scrolls, menus and re-adding a ghost all move it.
     */
    private int sel = IDENTITY;

    // drag state
    private int dragMode = 0; // 0 none, 1 element, 2 toolbar, 3 menu
    /**
     * Set to -1 whenever no element drag is running.
     */
    private int dragElem = -1;
    /**
     * Mouse position in raw px at the press that started the drag.
     */
    private double dragRawX, dragRawY;
    /**
     * Element top-left at press time; each drag event adds the total mouse delta to this rather
     * than accumulating deltas.
     */
    private int dragAbsX, dragAbsY;
    private boolean snapV, snapH; // snap line currently active (per axis)

    // clickable affordance rects per element (raw px): [x,y,w,h]
    private final int[][] xBadge = new int[ELEMS][];
    /**
     * Both rect arrays are cleared and refilled every frame; a null entry means nothing was drawn,
     * which inRect treats as a miss.
     */
    private final int[][] ghost = new int[ELEMS][];

    // widget roots + design-space menu rect
    private Flow toolbarRoot;
    /**
     * A null menuRoot means no menu is open; most input handlers branch on it.
     */
    private Flow menuRoot;
    /**
     * The element the open menu edits, or -1.
     */
    private int menuElem = -1;
    /**
     * Menu rect in design px; refreshMenu recomputes only the height, so the menu stays put while
     * its values change.
     */
    private int menuX, menuY, menuW, menuH;

    // every widget below is arranged in a DESIGN coordinate space and
    // scaled to the window, so the editor looks identical at any GUI
    // scale / resolution. editorScale maps between the two.
    private float editorScale = 1f;
    /**
     * Canvas size in design px, i.e. the window size divided by editorScale.
     */
    private int canvasW, canvasH;

    public HudEditorScreen() { super(Component.literal("HUD Editor")); }

    @Override
    public boolean isPauseScreen() { return false; } // game keeps simulating

    @Override
    protected void init() {
        HudManager.setSuppressed(false); // un-suppress: layout HUD renders under us
        HudManager.setEditing(true);     // HUD renders in edit mode
        // The toolbar is built once here; refreshUi rebuilds it because its value labels are fixed
        // strings.
        toolbarRoot = buildToolbar();
    }

    @Override
    public void onClose() {
        // Esc (with no menu) and the Done button both end up here. The config is saved, then every
        // HudManager flag the editor touched goes back to its normal state, including a zero
        // bottom inset.
        cfg.save();
        HudManager.setEditing(false);
        HudManager.setMaxPreview(false);
        HudManager.setEditorBottomInset(0);
        HudManager.setSuppressed(false);
        Widget.clearAnim();
        super.onClose();
    }

    /** design -> window transform. */
    private void computeTransform() {
        // The design area of 780x480 plus a 24 px margin is scaled down to fit, never up, and
        // never below 0.1. Example: a 640x360 window gives min(616/780 = 0.79, 336/480 = 0.70) =
        // 0.70.
        editorScale = Math.max(0.1f,
                Math.min(1f, Math.min((width - 24f) / 780f, (height - 24f) / 480f)));
        // Continuing the example: round(640/0.7) = 914 and round(360/0.7) = 514 design px, so the
        // canvas always covers the whole window.
        canvasW = Math.round(width / editorScale);
        canvasH = Math.round(height / editorScale);
    }

    /**
     * Toolbar height in raw px, e.g. 34 * 0.7 = 24.
     */
    private int toolbarPxH() { return Math.round(TOOLBAR_DH * editorScale); }
    /** Window-space bottom of the editable stage (above the toolbar strip). */
    private int stageBottom() { return height - toolbarPxH(); }
    /**
     * Takes a raw window y.
     */
    private boolean overToolbar(double ry) { return ry >= stageBottom(); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor dc, int mouseX, int mouseY, float delta) {
        // Recomputed every frame so a window resize takes effect without calling init again.
        computeTransform();
        // keep the HUD layout above our toolbar strip
        HudManager.setEditorBottomInset(toolbarPxH());
        // live elements first; the element being dragged is pinned in the layout
        Minecraft client = Minecraft.getInstance();
        // The live HUD only renders when a player exists; this pass is what fills the last-drawn
        // boxes that bounds() reads.
        if (client.player != null) {
            HudLayout.beginFrame();
            if (dragMode == 1 && dragElem >= 0) HudLayout.pin(dragElem);
            PrivacyHud.render(dc, client);
            TopBarHud.render(dc, client);
            PlayersHud.render(dc, client);
            EventsHud.render(dc, client);
        }
        // canvas guides
        drawGuides(dc);
        // affordances in RAW space
        for (int e = 0; e < ELEMS; e++) { xBadge[e] = null; ghost[e] = null; }
        // Affordances are drawn after the live render so their rects match this frame's boxes.
        // Clearing them first means hidden or undrawn elements leave no clickable rect.
        drawElement(dc, IDENTITY, mouseX, mouseY);
        drawElement(dc, NEARBY, mouseX, mouseY);
        drawElement(dc, EVENTS, mouseX, mouseY);
        drawElement(dc, PRIVACY, mouseX, mouseY);
        // hint line above the toolbar, drawn in raw px on a dark backdrop
        String hint = "Left-drag to move  -  Right-click an element for options  -  Esc saves";
        int hw = font.width(hint);
        // The hint is centered horizontally and sits 13 px above the stage bottom.
        int hx = (width - hw) / 2, hy = stageBottom() - 13;
        dc.fill(hx - 5, hy - 2, hx + hw + 5, hy + font.lineHeight + 1, 0x99000000);
        dc.text(font, hint, hx, hy, 0xFFB8B9C0);
        // ── widgets: drawn in design space ─────────────────────────
        UiContext c = new UiContext(dc, font);
        // Widget hit tests and hover run in design space, so the mouse is divided by the same
        // scale applied to the pose below.
        c.mouseX = (int) (mouseX / editorScale);
        c.mouseY = (int) (mouseY / editorScale);
        c.time = (System.currentTimeMillis() - START_MS) / 1000f;
        Matrix3x2fStack m = dc.pose();
        // Everything between push and pop is laid out in design px and scaled to the window.
        m.pushMatrix();
        m.scale(editorScale, editorScale);
        // Re-arranged every frame at the canvas bottom, so it follows canvas size changes.
        toolbarRoot.arrange(0, canvasH - TOOLBAR_DH, canvasW, TOOLBAR_DH);
        toolbarRoot.render(c);
        // Drawn after the toolbar so the menu appears on top.
        if (menuRoot != null) {
            // The shadow rect extends 2 px on three sides and 4 px below the menu.
            c.rect(menuX - 2, menuY - 2, menuW + 4, menuH + 6, 0x40000000); // soft shadow
            menuRoot.arrange(menuX, menuY, menuW, menuH);
            menuRoot.render(c);
        }
        m.popMatrix();
    }

    private void drawGuides(GuiGraphicsExtractor dc) {
        // Guides are in raw px; cy is the middle of the stage above the toolbar, not the middle of
        // the window.
        int cx = width / 2, cy = stageBottom() / 2, bottom = stageBottom();
        // canvas vertical axis: highlighted while a horizontal snap is active
        dc.fill(cx, 0, cx + 1, bottom, snapV ? 0x99F0B429 : 0x33FFFFFF);
        // canvas horizontal axis: highlighted while a vertical snap is active
        dc.fill(0, cy, width, cy + 1, snapH ? 0x99F0B429 : 0x33FFFFFF);
        // stage/toolbar boundary
        dc.fill(0, bottom, width, bottom + 1, 0x22FFFFFF);
    }

    private void drawElement(GuiGraphicsExtractor dc, int e, int mx, int my) {
        if (!enabled(e)) { drawGhost(dc, e); return; }
        int[] b = bounds(e);
        if (b[2] <= 0) return; // not rendered this frame
        boolean active = e == sel;
        // Half-open test, so the right and bottom edge pixels do not count as hover.
        boolean hover = mx >= b[0] && mx < b[0] + b[2]
                && my >= b[1] && my < b[1] + b[3];
        boolean dragging = dragMode == 1 && dragElem == e;
        boolean show = hover || dragging; // hover/drag-only chrome
        // active: accent frame with corner brackets. otherwise a faint
        // frame, brighter on hover/drag.
        int x1 = b[0] - 2, y1 = b[1] - 2, x2 = b[0] + b[2] + 2, y2 = b[1] + b[3] + 2;
        int col = active ? Theme.accent() : show ? 0xAAFFFFFF : 0x40FFFFFF;
        outline(dc, x1, y1, x2, y2, col);
        if (active) { // thicker corner brackets
            // Each corner gets a filled 3x3 square.
            int L = 3;
            for (int[] cpt : new int[][]{{x1, y1}, {x2 - L, y1}, {x1, y2 - L}, {x2 - L, y2 - L}}) {
                dc.fill(cpt[0], cpt[1], cpt[0] + L, cpt[1] + L, col);
            }
        }
        // Without hover or drag no badge rect is recorded, so the X can only be clicked on an
        // element that was hovered in the last frame.
        if (!show) return;
        // name + live scale
        String label = name(e) + "  " + scaleOf(e) + "%";
        // The label goes above the frame and flips below it when it would leave the top. Example:
        // b[1] = 3 and lineHeight 9 give ly = 1 - 9 - 2 = -10, so it moves to y2 + 2.
        int ly = y1 - font.lineHeight - 2;
        if (ly < 0) ly = y2 + 2;
        dc.text(font, label, b[0], ly, active ? Theme.accent() : 0xFFCFD0D6);
        // remove badge: hides the element; it can be re-added from its ghost
        int bw = 12;
        // The 12 px badge sits 1 px inside the top-right corner and is clamped so it stays inside
        // the window.
        int bx = clamp(b[0] + b[2] - bw - 1, 0, width - bw), by = clamp(b[1] + 1, 0, height - bw);
        dc.fill(bx, by, bx + bw, by + bw, 0xCC2A2B30);
        int iconSize = 8;
        // Centers the 8 px icon in the badge: (12 - 8) / 2 = 2 px inset.
        int ix = bx + (bw - iconSize) / 2, iy = by + (bw - iconSize) / 2;
        dc.blit(RenderPipelines.GUI_TEXTURED, TexIcon.X, ix, iy, 0, 0, iconSize, iconSize, 16, 16, 16, 16);
        xBadge[e] = new int[]{bx, by, bw, bw};
    }

    /** Dim outline where a toggled-off element will reappear. */
    private void drawGhost(GuiGraphicsExtractor dc, int e) {
        // Hidden elements have no measured box, so the ghost uses the nominal size. The anchor is
        // resolved against the stage height so the ghost stays above the toolbar.
        int[] ns = nominal(e);
        int effH = stageBottom();
        int[] base = HudAnchor.byIndex(anchorOf(e)).resolve(width, effH, ns[0], ns[1]);
        // Same clamp as a live drag: fully inside the window width and the stage height.
        int gx = clamp(base[0] + offX(e), 0, width - ns[0]);
        int gy = clamp(base[1] + offY(e), 0, effH - ns[1]);
        dc.fill(gx, gy, gx + ns[0], gy + ns[1], 0x55141414);
        outline(dc, gx, gy, gx + ns[0], gy + ns[1], 0x55FFFFFF);
        String t = name(e) + " hidden";
        int tw = font.width(t);
        dc.text(font, t, gx + (ns[0] - tw) / 2, gy + (ns[1] - font.lineHeight) / 2, 0xFF8A8B92);
        // Recorded so a click inside the ghost re-enables the element.
        ghost[e] = new int[]{gx, gy, ns[0], ns[1]};
    }

    /**
     * Draws four 1 px edges inside the half-open rect x1..x2, y1..y2.
     */
    private void outline(GuiGraphicsExtractor dc, int x1, int y1, int x2, int y2, int col) {
        dc.fill(x1, y1, x2, y1 + 1, col);
        dc.fill(x1, y2 - 1, x2, y2, col);
        dc.fill(x1, y1, x1 + 1, y2, col);
        dc.fill(x2 - 1, y1, x2, y2, col);
    }

    // ─────────────────────────────────────────────── input

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Element affordances use raw coordinates; toolbar and menu widgets use design
        // coordinates.
        double rx = click.x(), ry = click.y();             // window (input)
        double dx = rx / editorScale, dy = ry / editorScale; // design (widgets)
        int btn = click.button();
        // open menu checked first - it can float over any element
        if (menuRoot != null && inDesign(menuX, menuY, menuW, menuH, dx, dy)) {
            // dragMode 3 sends later drag and release events to the menu even if the pointer
            // leaves it.
            dragMode = 3; menuRoot.mouseDown(dx, dy, btn);
            return true;
        }
        // Remembered before the toolbar branch can close the menu, for the click-outside rule
        // below.
        boolean hadMenu = menuRoot != null;
        // toolbar strip
        if (overToolbar(ry)) {
            if (hadMenu) closeMenu(); // clicking the toolbar dismisses the menu
            // dragMode 2 routes the rest of the gesture to the toolbar widgets.
            dragMode = 2; toolbarRoot.mouseDown(dx, dy, btn);
            return true;
        }
        // Right-clicking empty stage closes the menu.
        if (btn == Keys.MOUSE_RIGHT) { // right-click: open options (replaces any menu)
            int e = elementAt((int) rx, (int) ry);
            if (e >= 0) openMenu(e); else closeMenu();
            return true;
        }
        // While a menu is open, a left click outside it only closes it and cannot start a drag or
        // hit a badge.
        if (hadMenu) { closeMenu(); return true; } // click outside = just close
        // Badges are tested before ghosts and element boxes, so the X inside an element's box
        // hides it instead of starting a drag.
        for (int e = 0; e < ELEMS; e++) { // X badge hides an element
            if (inRect(xBadge[e], rx, ry)) {
                setEnabled(e, false); // X = hide, one level
                Sounds.negative(); cfg.save(); return true;
            }
        }
        for (int e = 0; e < ELEMS; e++) { // re-add a hidden element
            if (inRect(ghost[e], rx, ry)) {
                // Re-adding also selects the element and saves at once.
                setEnabled(e, true); sel = e;
                Sounds.tick(); cfg.save(); return true;
            }
        }
        // A left press on an element selects it and starts a drag; a press on empty stage changes
        // nothing but is still consumed.
        int hit = elementAt((int) rx, (int) ry);
        if (hit >= 0) {
            sel = hit;
            int[] b = bounds(hit);
            dragMode = 1; dragElem = hit;
            dragRawX = rx; dragRawY = ry; dragAbsX = b[0]; dragAbsY = b[1];
        }
        return true; // swallow all clicks
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        double rx = click.x(), ry = click.y();
        // Toolbar drag coordinates and deltas are converted to design space.
        if (dragMode == 2) { // toolbar widget drag (design-space deltas)
            return toolbarRoot.mouseDrag(rx / editorScale, ry / editorScale, click.button(),
                    deltaX / editorScale, deltaY / editorScale);
        }
        if (dragMode == 3) {
            return menuRoot != null && menuRoot.mouseDrag(rx / editorScale, ry / editorScale,
                    click.button(), deltaX / editorScale, deltaY / editorScale);
        }
        if (dragMode == 1 && dragElem >= 0) {
            int[] b = bounds(dragElem);
            int w = b[2], h = b[3];
            // Example: dragAbsX 100 and a mouse moved from 200 to 237 give absX 137; a guide at
            // 140 is within SNAP, so applySnap returns 140.
            int absX = dragAbsX + (int) (rx - dragRawX);
            int absY = dragAbsY + (int) (ry - dragRawY);
            int[] s = applySnap(absX, absY, w, h, dragElem);
            // live collision against other elements: pushed out so it
            // cannot be dropped inside another panel
            int[] box = {s[0], s[1], w, h};
            // Runs after snapping, so a snap target inside another panel is still pushed clear.
            resolveNeighbors(box, dragElem);
            // Keeps the box inside the window width and above the toolbar.
            box[0] = clamp(box[0], 0, width - w);
            box[1] = clamp(box[1], 0, stageBottom() - h);
            // Stores the offset from the anchor base, so base + offset reproduces the box.
            // Example: base x 10 and box x 140 give offset x 130.
            int[] anchorBase = HudAnchor.byIndex(anchorOf(dragElem)).resolve(width, height, w, h);
            // setOffset also marks the position custom; saving waits for mouse release.
            setOffset(dragElem, box[0] - anchorBase[0], box[1] - anchorBase[1]);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Release coordinates are converted to design space for the widget handlers.
        double dx = click.x() / editorScale, dy = click.y() / editorScale;
        if (dragMode == 2) toolbarRoot.mouseUp(dx, dy, click.button());
        if (dragMode == 3 && menuRoot != null) menuRoot.mouseUp(dx, dy, click.button());
        // One save per element drag, not one per move event.
        if (dragMode == 1) cfg.save();
        // Clearing the snap flags returns both guide lines to their dim color.
        dragMode = 0; dragElem = -1; snapV = snapH = false;
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Scrolls over the toolbar or menu are left unhandled.
        if (overToolbar(mouseY)
                || (menuRoot != null && inDesign(menuX, menuY, menuW, menuH,
                mouseX / editorScale, mouseY / editorScale))) return false;
        int e = elementAt((int) mouseX, (int) mouseY);
        if (e >= 0 && vertical != 0) {
            sel = e;
            // Each wheel notch changes the element's scale by 10 points; setScale clamps to
            // 50..250, so 250 plus a notch stays 250.
            setScale(e, scaleOf(e) + (vertical > 0 ? 10 : -10));
            Sounds.tick(); cfg.save();
            // The open menu is rebuilt only when it belongs to the scrolled element, so its Size
            // label stays current.
            if (menuRoot != null && menuElem == e) refreshMenu();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        int key = input.key();
        if (key == Keys.ESCAPE) { // Esc: close menu first, then the editor
            if (menuRoot != null) { closeMenu(); return true; }
            onClose(); return true;
        }
        // arrows nudge the selected element in RAW px
        int step = cfg.hudGridSnap ? GAP : 1, dx = 0, dy = 0;
        switch (key) {
            case Keys.DOWN -> dy = step;
            case Keys.UP -> dy = -step;
            case Keys.LEFT -> dx = -step;
            case Keys.RIGHT -> dx = step;
            // Any key other than an arrow goes to the default Screen handling.
            default -> { return super.keyPressed(input); }
        }
        setOffset(sel, offX(sel) + dx, offY(sel) + dy);
        cfg.save(); return true;
    }

    // ─────────────────────────────────────────────── snapping

    /**
     * Snap the dragged element's box to nearby element edges and canvas
     * guides (center, margins), same-axis only. Raw px throughout.
     */
    private int[] applySnap(int x, int y, int w, int h, int self) {
        // Reset on every call so the guides reflect only the current move.
        snapV = false; snapH = false;
        // Neighbor edges take priority; the canvas guides are tried only when no neighbor
        // candidate on that axis is within SNAP.
        Integer sx = nearest(x, neighborXs(w, self));
        if (sx == null) sx = nearest(x, guideXs(w));
        if (sx != null) { x = sx; snapV = true; }
        else if (cfg.hudGridSnap) x = snapToGrid(x);
        Integer sy = nearest(y, neighborYs(h, self));
        if (sy == null) sy = nearest(y, guideYs(h));
        if (sy != null) { y = sy; snapH = true; }
        else if (cfg.hudGridSnap) y = snapToGrid(y);
        return new int[]{x, y};
    }

    /** Snap to the 4 px grid. */
    private static int snapToGrid(int v) {
        // Rounds to the nearest multiple of 4: 5 becomes round(1.25) * 4 = 4 and 6 becomes
        // round(1.5) * 4 = 8.
        return Math.round(v / (float) GAP) * GAP;
    }

    private static Integer nearest(int v, List<Integer> candidates) {
        // Starting bestD at SNAP + 1 admits only distances up to SNAP. The strict < keeps the
        // earliest candidate on ties, so list order breaks ties.
        Integer best = null; int bestD = SNAP + 1;
        for (int c : candidates) {
            int d = Math.abs(v - c);
            if (d <= SNAP && d < bestD) { bestD = d; best = c; }
        }
        return best;
    }

    /**
     * Gives five candidate left x values per visible, drawn sibling for a box of width w. Example:
     * ox = 100, ow = 60, w = 40 gives 100, 120, 110, 164 and 56.
     */
    private List<Integer> neighborXs(int w, int self) {
        List<Integer> out = new ArrayList<>();
        for (int e = 0; e < ELEMS; e++) {
            if (e == self || !enabled(e)) continue;
            int[] o = bounds(e);
            // A width of zero or less means the sibling was not drawn, so it offers no edges.
            if (o[2] <= 0) continue;
            int ox = o[0], ow = o[2];
            out.add(ox);             // left  == left
            out.add(ox + ow - w);    // right == right
            // Integer halving can leave the centers up to 1 px apart.
            out.add(ox + ow / 2 - w / 2); // center == center
            out.add(ox + ow + GAP);  // place to the right of it
            out.add(ox - GAP - w);   // place to the left of it
        }
        return out;
    }

    private List<Integer> neighborYs(int h, int self) {
        List<Integer> out = new ArrayList<>();
        for (int e = 0; e < ELEMS; e++) {
            if (e == self || !enabled(e)) continue;
            int[] o = bounds(e);
            if (o[2] <= 0) continue;
            int oy = o[1], oh = o[3];
            out.add(oy);             // top == top
            out.add(oy + oh - h);    // bottom == bottom
            out.add(oy + oh / 2 - h / 2); // middle == middle
            out.add(oy + oh + GAP);  // place below it
            out.add(oy - GAP - h);   // place above it
        }
        return out;
    }

    private List<Integer> guideXs(int w) {
        int cx = width / 2;
        // Candidates are the left margin, left edge, right margin, right edge and horizontal
        // center of the window.
        return List.of(GAP, 0, width - GAP - w, width - w, cx - w / 2);
    }

    private List<Integer> guideYs(int h) {
        // Vertical guides are measured against the stage above the toolbar, not the full window
        // height.
        int bottom = stageBottom(), cy = bottom / 2;
        return List.of(GAP, 0, bottom - GAP - h, bottom - h, cy - h / 2);
    }

    /** Shove a drag box out of every overlapping sibling along the
     *  shallowest axis - never a dead stop against another panel. */
    private void resolveNeighbors(int[] box, int self) {
        for (int pass = 0; pass < 2; pass++) { // two passes settles corners
            for (int e = 0; e < ELEMS; e++) {
                if (e == self || !enabled(e)) continue;
                int[] o = bounds(e);
                if (o[2] <= 0) continue;
                int bx = box[0], by = box[1], bw = box[2], bh = box[3];
                int ox = o[0], oy = o[1], ow = o[2], oh = o[3];
                // Only a real overlap counts; boxes that touch edge to edge are skipped.
                if (bx >= ox + ow || bx + bw <= ox || by >= oy + oh || by + bh <= oy) continue;
                // Each value is how far the box would have to move to clear the sibling in that
                // direction. Example: bx = 90, bw = 40, ox = 100, ow = 50 gives penL = 30 and penR
                // = 60.
                int penL = bx + bw - ox, penR = ox + ow - bx;
                int penU = by + bh - oy, penD = oy + oh - by;
                // Pushes along whichever axis needs the smaller move, with ties going horizontal.
                // In the example with penU = penD = 50, 30 <= 50, so box x becomes 100 - 40 - 4 =
                // 56.
                if (Math.min(penL, penR) <= Math.min(penU, penD)) {
                    box[0] = penL < penR ? ox - bw - GAP : ox + ow + GAP;
                } else {
                    box[1] = penU < penD ? oy - bh - GAP : oy + oh + GAP;
                }
            }
        }
    }

    private int elementAt(int x, int y) {
        // This order decides which element wins where boxes overlap.
        for (int e : new int[]{PRIVACY, EVENTS, NEARBY, IDENTITY}) { // privacy chip checked first
            if (!enabled(e)) continue;
            int[] b = bounds(e);
            // Disabled and undrawn elements are never hit.
            if (b[2] > 0 && x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + b[3]) return e;
        }
        return -1;
    }

    /**
     * A null rect always misses, which covers elements not drawn this frame.
     */
    private static boolean inRect(int[] r, double x, double y) {
        return r != null && x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    /**
     * Both rect and point are in design px.
     */
    private static boolean inDesign(int rx, int ry, int rw, int rh, double x, double y) {
        return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
    }

    // ─────────────────────────────────────────────── toolbar

    private Flow buildToolbar() {
        // Values are read into labels when the toolbar is built, which is why every change calls
        // refreshUi.
        Flow bar = Flow.row()
                .size(Size.fill(), Size.fixed(TOOLBAR_DH))
                .background(0xFF202125).border(0xFF34353A)
                .cross(Flow.Cross.CENTER).gap(20)
                .padding(Insets.of(0, 22, 0, 22));
        // Global scale moves in steps of 10 within 50..200, a narrower range than the per-element
        // 50..250.
        bar.add(inlineStepper("Scale", cfg.hudGlobalScale + "%",
                () -> { cfg.hudGlobalScale = clamp(cfg.hudGlobalScale - 10, 50, 200); commit(); },
                () -> { cfg.hudGlobalScale = clamp(cfg.hudGlobalScale + 10, 50, 200); commit(); }));
        bar.add(barSeparator());
        // Opacity moves in steps of 5 within 0..100.
        bar.add(inlineStepper("Opacity", cfg.topBarOpacity + "%",
                () -> { cfg.topBarOpacity = clamp(cfg.topBarOpacity - 5, 0, 100); commit(); },
                () -> { cfg.topBarOpacity = clamp(cfg.topBarOpacity + 5, 0, 100); commit(); }));
        bar.add(barSeparator());
        bar.add(Ui.pill("Grid", cfg.hudGridSnap, () -> { cfg.hudGridSnap = !cfg.hudGridSnap; commit(); })
                .size(Size.content(), Size.fixed(24)));
        // Fill only flips a HudManager preview flag, which is not written to the config; onClose
        // turns it off again.
        bar.add(Ui.pill("Fill", HudManager.isMaxPreview(), () -> {
            HudManager.setMaxPreview(!HudManager.isMaxPreview());
            Sounds.tick(); refreshUi();
        }).size(Size.content(), Size.fixed(24)));
        // The grow spacer pushes Reset all and Done to the right end.
        bar.add(Ui.grow());
        bar.add(Ui.neutralButton("Reset all", this::resetAll).size(Size.content(), Size.fixed(24)));
        bar.add(Ui.greenButton("Done", this::onClose).size(Size.content(), Size.fixed(24)));
        return bar;
    }

    private Widget<?> barSeparator() { return Ui.vline(0xFF2C2D32, 18); }

    /** Compact label + minus + value + plus, all in one toolbar row. */
    private Flow inlineStepper(String label, String value, Runnable minus, Runnable plus) {
        // The value box has a fixed width of 48 design px, so the row width does not depend on the
        // text.
        return Flow.row().cross(Flow.Cross.CENTER).gap(7)
                .add(Label.of(label, 0xFF9A9BA1).shadow(false))
                .add(miniBtn("-", minus))
                .add(Flow.row().size(Size.fixed(48), Size.fixed(20))
                        .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                        .add(Label.of(value, 0xFFE9EAEC).shadow(false)))
                .add(miniBtn("+", plus));
    }

    // ─────────────────────────────────────────────── element menu

    private void openMenu(int e) {
        // Opening a menu replaces any open one and selects the element.
        sel = e;
        menuElem = e;
        menuRoot = buildMenu(e);
        menuW = MENU_W;
        // The height is measured before placement so the flip logic below uses the real size.
        menuH = menuRoot.resolveHeight(menuW, canvasH);
        int[] b = bounds(e); // raw bounds -> design px for placement
        // Element bounds are raw px; dividing by editorScale converts them to the menu's design
        // space.
        int ex = Math.round(b[0] / editorScale), ey = Math.round(b[1] / editorScale);
        int ew = Math.round(b[2] / editorScale), eh = Math.round(b[3] / editorScale);
        int sbD = canvasH - TOOLBAR_DH; // design stage bottom
        // flip when there is no room below, instead of clamping over the element
        int my;
        // The menu's left edge lines up with the element and is clamped inside the canvas.
        int mx = clamp(ex, 0, canvasW - menuW);
        // Below is preferred, then above. Example: sbD 480, ey 400, eh 40, menuH 150: below ends
        // at 594 > 480, and above starts at 246 >= 0, so my = 246.
        if (ey + eh + GAP + menuH <= sbD) my = ey + eh + GAP;
        else if (ey - GAP - menuH >= 0) my = ey - GAP - menuH;
        else { // no vertical room: sit beside it (still clear of the element)
            my = clamp(ey, 0, Math.max(0, sbD - menuH));
            // Placed to the right if it fits, otherwise to the left, clamped to the canvas.
            mx = ex + ew + GAP + menuW <= canvasW ? ex + ew + GAP : clamp(ex - GAP - menuW, 0, canvasW - menuW);
        }
        menuX = mx; menuY = my;
        Sounds.tick();
    }

    private void closeMenu() { menuRoot = null; menuElem = -1; }

    /** Rebuild in place after a value change (labels reflect new values). */
    private void refreshMenu() {
        if (menuRoot == null) return;
        // Rebuilt from the current config; menuX and menuY stay unchanged.
        menuRoot = buildMenu(menuElem);
        menuH = menuRoot.resolveHeight(menuW, canvasH);
    }

    private Flow buildMenu(int e) {
        Flow col = Flow.column().size(Size.fixed(MENU_W), Size.content())
                .background(0xFF202125).border(0xFF34353A)
                .padding(Insets.of(10, 10, 10, 10)).gap(0);
        col.add(Label.of(name(e), 0xFFF0B429).shadow(false));
        col.add(Ui.gap(8));
        col.add(Label.of("Anchor", 0xFF9A9BA1).shadow(false));
        col.add(Ui.gap(6));
        col.add(Flow.row().size(Size.fill(), Size.content()).main(Flow.Main.CENTER)
                .add(anchorGrid()));
        col.add(Ui.gap(10));
        // Per-element scale in steps of 10; setScale clamps it to 50..250.
        col.add(stepper("Size", scaleOf(e) + "%",
                () -> { setScale(e, scaleOf(e) - 10); cfg.save(); refreshMenu(); refreshUi(); },
                () -> { setScale(e, scaleOf(e) + 10); cfg.save(); refreshMenu(); refreshUi(); }));
        col.add(Ui.gap(10));
        // The offset is shown as fixed text and refreshes only when the menu is rebuilt.
        col.add(Label.of("Offset  " + offX(e) + ", " + offY(e), 0xFF7E7F86).shadow(false));
        col.add(Ui.gap(10));
        col.add(Flow.row().size(Size.fill(), Size.content()).gap(6)
                .add(Ui.neutralButton("Hide", () -> {
                    setEnabled(e, false); Sounds.negative(); cfg.save(); closeMenu();
                }).size(Size.fill(1), Size.fixed(26)))
                .add(Ui.neutralButton("Reset", () -> {
                    // Same defaults as resetAll for this element, but setAnchor and setOffset mark
                    // the position custom, unlike resetAll, which clears those flags.
                    setAnchor(e, e == EVENTS ? 2 : 0);
                    setOffset(e, e == IDENTITY ? 26 : 0, e == NEARBY ? 20 : 0);
                    setScale(e, 100);
                    Sounds.negative(); cfg.save(); refreshMenu();
                }).size(Size.fill(1), Size.fixed(26))));
        return col;
    }

    private Flow anchorGrid() {
        Flow grid = Flow.column().size(Size.content(), Size.content()).gap(4);
        for (int row = 0; row < 3; row++) {
            Flow r = Flow.row().gap(4);
            // Cell indices run row-major, row * 3 + col, from 0 to 8, and are passed to
            // HudAnchor.byIndex.
            for (int coli = 0; coli < 3; coli++) r.add(anchorCell(row * 3 + coli));
            grid.add(r);
        }
        return grid;
    }

    private Flow anchorCell(int idx) {
        // The grid reflects the anchor of the menu's element, which a scroll over another element
        // does not change.
        boolean active = anchorOf(menuElem) == idx;
        Flow cell = Flow.row().size(Size.fixed(20), Size.fixed(20))
                .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER);
        if (active) cell.background(Theme.accent()).border(Theme.accent());
        else cell.background(0xFF222327).border(0xFF34353A).hover(0xFF222327, Theme.accent());
        cell.add(Ui.swatch(4, active ? 0xFF1B1C1F : 0xFF7E7F86));
        // The click reads menuElem when it fires, not when the cell is built.
        cell.onClick(() -> { applyAnchor(menuElem, idx); refreshMenu(); });
        return cell;
    }

    private Flow stepper(String label, String value, Runnable minus, Runnable plus) {
        return Flow.row().size(Size.fill(), Size.content()).cross(Flow.Cross.CENTER).gap(4)
                .add(Label.of(label, 0xFF9A9BA1).shadow(false))
                .add(Ui.grow())
                .add(miniBtn("-", minus))
                .add(Flow.row().size(Size.fixed(44), Size.fixed(18))
                        .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                        .add(Label.of(value, 0xFFE9EAEC).shadow(false)))
                .add(miniBtn("+", plus));
    }

    private Flow miniBtn(String label, Runnable onClick) {
        // A fixed 18x18 design px button used by both steppers.
        Flow b = Flow.row().size(Size.fixed(18), Size.fixed(18))
                .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER)
                .background(0xFF222327).border(0xFF34353A)
                .hover(0xFF222327, Theme.accent())
                .add(Label.of(label, 0xFFCFD0D6).shadow(false));
        b.onClick(onClick);
        return b;
    }

    /**
     * Shared tail for toolbar and anchor edits: sound, save, then rebuild the toolbar and any open
     * menu.
     */
    private void commit() { Sounds.tick(); cfg.save(); refreshUi(); }

    /**
     * Rebuilding is the only way labels pick up new values.
     */
    private void refreshUi() { toolbarRoot = buildToolbar(); if (menuRoot != null) refreshMenu(); }

    /**
     * Sets the anchor, then re-places the element at the new anchor's base under the same rules as
     * a drag.
     */
    private void applyAnchor(int e, int idx) {
        setAnchor(e, idx);
        int[] b = bounds(e);
        // An element not drawn this frame falls back to its nominal size.
        int w = b[2] > 0 ? b[2] : nominal(e)[0];
        int h = b[3] > 0 ? b[3] : nominal(e)[1];
        // The base is resolved against the full window height, as in mouseDragged, so offsets stay
        // comparable.
        int[] base = HudAnchor.byIndex(idx).resolve(width, height, w, h);
        // same placement guarantee as dragging: above the toolbar, off
        // every sibling
        int[] box = {base[0], base[1], w, h};
        box[1] = clamp(box[1], 0, stageBottom() - h);
        resolveNeighbors(box, e);
        // The offset stores only the displacement that clamping and collision added; it is 0,0
        // when the base was already clear.
        setOffset(e, box[0] - base[0], box[1] - base[1]);
        commit();
    }

    private void resetAll() {
        // Per-element defaults: Identity at x offset 26, Nearby at y offset 20, Events on anchor
        // 2, all at scale 100.
        cfg.topBarOffsetX = 26;  cfg.topBarOffsetY = 0;   cfg.identityScale = 100; cfg.identityAnchor = 0;
        cfg.playersHudOffsetX = 0;   cfg.playersHudOffsetY = 20;  cfg.nearbyScale = 100;   cfg.nearbyAnchor = 0;
        cfg.eventsHudOffsetX = 0;cfg.eventsHudOffsetY = 0; cfg.eventsScale = 100;cfg.eventsAnchor = 2;
        cfg.privacyHudOffsetX = 0;  cfg.privacyHudOffsetY = 0; cfg.privacyScale = 100; cfg.privacyAnchor = 0;
        // Also restores global scale and every element's visibility; opacity, grid snap and Fill
        // are left as they are.
        cfg.hudGlobalScale = 100; cfg.hudShowIdentity = true; cfg.showNearbySection = true; cfg.showEventSection = true;
        cfg.hudShowPrivacyChip = true;
        // Clearing the custom flags is the difference from the menu's per-element Reset.
        cfg.identityPosCustom = false; cfg.nearbyPosCustom = false; cfg.eventsPosCustom = false; cfg.privacyPosCustom = false;
        // refreshUi rebuilds the toolbar and any open menu so they show the reset values.
        Sounds.negative(); cfg.save(); refreshUi();
    }

    /** Cached box of an element this frame. */
    private int[] bounds(int e) {
        // Reads the static last-drawn box each HUD renderer keeps, returning a new array each
        // call; a width of zero or less means the element was not drawn.
        return switch (e) {
            case IDENTITY -> new int[]{TopBarHud.lastX, TopBarHud.lastY, TopBarHud.lastW, TopBarHud.lastH};
            case NEARBY -> new int[]{PlayersHud.lastX, PlayersHud.lastY, PlayersHud.lastW, PlayersHud.lastH};
            case PRIVACY -> new int[]{PrivacyHud.lastX, PrivacyHud.lastY, PrivacyHud.lastW, PrivacyHud.lastH};
            default -> new int[]{EventsHud.lastX, EventsHud.lastY, EventsHud.lastW, EventsHud.lastH};
        };
    }

    /** Nominal unscaled element size (ghost box, or when not yet measured). */
    private int[] nominal(int e) {
        // Fixed sizes in px, used for ghosts and as a fallback in applyAnchor.
        return switch (e) {
            case IDENTITY -> new int[]{110, 18};
            case NEARBY -> new int[]{120, 40};
            case PRIVACY -> new int[]{21, 18};
            default -> new int[]{130, 46};
        };
    }

    private String name(int e) { return switch (e) {
        case IDENTITY -> "Identity"; case NEARBY -> "Nearby";
        case PRIVACY -> "Privacy"; default -> "Events"; }; }

    /**
     * Visibility maps to a separate config flag per element.
     */
    private boolean enabled(int e) { return switch (e) {
        case IDENTITY -> cfg.hudShowIdentity; case NEARBY -> cfg.showNearbySection;
        case PRIVACY -> cfg.hudShowPrivacyChip; default -> cfg.showEventSection; }; }

    private void setEnabled(int e, boolean v) { switch (e) {
        case IDENTITY -> cfg.hudShowIdentity = v; case NEARBY -> cfg.showNearbySection = v;
        case PRIVACY -> cfg.hudShowPrivacyChip = v; default -> cfg.showEventSection = v; } }

    private int offX(int e) { return switch (e) {
        case IDENTITY -> cfg.topBarOffsetX; case NEARBY -> cfg.playersHudOffsetX;
        case PRIVACY -> cfg.privacyHudOffsetX; default -> cfg.eventsHudOffsetX; }; }

    private int offY(int e) { return switch (e) {
        case IDENTITY -> cfg.topBarOffsetY; case NEARBY -> cfg.playersHudOffsetY;
        case PRIVACY -> cfg.privacyHudOffsetY; default -> cfg.eventsHudOffsetY; }; }

    /**
     * Every offset write also marks the element's position as custom.
     */
    private void setOffset(int e, int x, int y) {
        switch (e) {
            case IDENTITY -> { cfg.topBarOffsetX = x; cfg.topBarOffsetY = y; }
            case NEARBY -> { cfg.playersHudOffsetX = x; cfg.playersHudOffsetY = y; }
            case PRIVACY -> { cfg.privacyHudOffsetX = x; cfg.privacyHudOffsetY = y; }
            default -> { cfg.eventsHudOffsetX = x; cfg.eventsHudOffsetY = y; }
        }
        markCustom(e);
    }

    private void markCustom(int e) { switch (e) {
        case IDENTITY -> cfg.identityPosCustom = true; case NEARBY -> cfg.nearbyPosCustom = true;
        case PRIVACY -> cfg.privacyPosCustom = true; default -> cfg.eventsPosCustom = true; } }

    private int anchorOf(int e) { return switch (e) {
        case IDENTITY -> cfg.identityAnchor; case NEARBY -> cfg.nearbyAnchor;
        case PRIVACY -> cfg.privacyAnchor; default -> cfg.eventsAnchor; }; }

    private void setAnchor(int e, int v) { switch (e) {
        case IDENTITY -> cfg.identityAnchor = v; case NEARBY -> cfg.nearbyAnchor = v;
        case PRIVACY -> cfg.privacyAnchor = v; default -> cfg.eventsAnchor = v; }; markCustom(e); }

    private int scaleOf(int e) { return switch (e) {
        case IDENTITY -> cfg.identityScale; case NEARBY -> cfg.nearbyScale;
        case PRIVACY -> cfg.privacyScale; default -> cfg.eventsScale; }; }

    /**
     * Scale is clamped to 50..250 and, unlike offset and anchor, does not mark the position
     * custom.
     */
    private void setScale(int e, int v) { v = clamp(v, 50, 250); switch (e) {
        case IDENTITY -> cfg.identityScale = v; case NEARBY -> cfg.nearbyScale = v;
        case PRIVACY -> cfg.privacyScale = v; default -> cfg.eventsScale = v; }; }

    /**
     * When hi < lo the result is lo; for example clamp(x, 0, width - w) gives 0 for an element
     * wider than the window.
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
