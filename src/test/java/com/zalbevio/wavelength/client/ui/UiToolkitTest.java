/*
 * Builds small widget trees inside a Screen subclass, draws them into a GuiGraphicsExtractor that
 * records each draw call, and compares the recorded fills and texts with expected geometry. Host
 * lays out and renders once when it is built, so hit tests have a layout, then sends clicks
 * through focus, mouseDown and mouseUp, and sends keys and characters only to the focused
 * TextField. Tests cover row layout with padding, gaps and fill sizing, button clicks, text
 * limits, multiline selection replacement, arrow colour and scroll clipping.
 */
package com.zalbevio.wavelength.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Draw;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The toolkit driven the way the mod's screens drive it: lay out, render into a recorded frame, route input. */
class UiToolkitTest {

    /** A screen hosting one widget tree, routing input like WavelengthScreen does. */
    static final class Host extends Screen {
        final Widget<?> root;
        /**
         * The TextField that took the last click, or null; typed characters and keys reach only
         * this field.
         */
        TextField focused;

        Host(Widget<?> root) {
            super(Component.literal("test"));
            this.root = root;
            // Gives the screen its 960 by 540 size before the first frame is laid out.
            init(960, 540);
            frame();   // input follows a drawn frame: hit tests use its layout
        }

        @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float pt) {
            UiContext ctx = new UiContext(g, font);
            ctx.mouseX = mouseX;
            ctx.mouseY = mouseY;
            // Height is resolved against the chosen width, so the width must come first; the root
            // is arranged again at the origin on every frame.
            int w = root.resolveWidth(width);
            root.arrange(0, 0, w, root.resolveHeight(w, height));
            root.render(ctx);
        }

        @Override public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
            // Focus moves to the field under the click, or to none, and the old field is unfocused
            // first so two fields are not left focused.
            TextField hit = root.focusAt(e.x(), e.y());
            if (focused != null && focused != hit) focused.setFocused(false);
            if ((focused = hit) != null) hit.setFocused(true);
            return root.mouseDown(e.x(), e.y(), e.button());
        }

        @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) { return root.scroll(mx, my, sy); }

        @Override public boolean charTyped(CharacterEvent e) { return focused != null && focused.charTyped(e.codepoint()); }

        @Override public boolean keyPressed(KeyEvent e) {
            // The focused field gets the key first; Screen's own handling runs only if it declines
            // or no field is focused, since && binds before ||.
            return focused != null && focused.keyPressed(e.key(), Keys.mods(e)) || super.keyPressed(e);
        }

        List<Draw> frame() {
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(width, height);
            // The mouse is placed at -1,-1, outside a tree laid out from 0,0.
            extractRenderState(g, -1, -1, 1f);
            return g.frame();
        }

        /**
         * Press then release at the same point, with Widget.releaseDrag called between them.
         */
        void click(int x, int y, int button) {
            mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0)), false);
            Widget.releaseDrag();
            root.mouseUp(x, y, button);
        }
    }

    @BeforeAll static void client() {
        // Creates a client only if none exists yet, so later tests in the same JVM reuse it.
        if (Minecraft.getInstance() == null) new Minecraft(GameProfile.offline("Tester"), Path.of("target"));
    }

    /**
     * A plain coloured column whose background appears as one fill in the frame.
     */
    private static Flow box(Size w, Size h, int color) { return Flow.column().size(w, h).background(color); }

    /**
     * Keeps only fill draws, so the expected lists name boxes and not text.
     */
    private static List<Draw> fills(Host host) {
        return host.frame().stream().filter(d -> d.kind().equals("fill")).toList();
    }

    /**
     * A fill in the recorded form, with both non-numeric fields null.
     */
    private static Draw fill(int x, int y, int w, int h, int color) { return new Draw("fill", null, x, y, w, h, color, null); }

    @Test void rowPlacesChildrenInsidePaddingWithGapFillAndCrossAlignment() {
        // Cross CENTER puts an 8-high child in the 26-high inner box at 1 + (26 - 8) / 2 = 10; the
        // second child starts at 4 + 10 + 5 = 19, the third at 19 + 54 + 5 = 78.
        Flow row = Flow.row().size(Size.fixed(100), Size.fixed(30)).padding(Insets.of(1, 2, 3, 4)).gap(5)
                .cross(Flow.Cross.CENTER)
                .add(box(Size.fixed(10), Size.fixed(8), 0xFF000001))
                .add(box(Size.fill(), Size.fill(), 0xFF000002))
                .add(box(Size.fixed(20), Size.fixed(8), 0xFF000003));
        // Inner box x 4..98, y 1..27: the fill child takes 94 - 10 - 20 - 2 gaps of 5 = 54.
        assertEquals(List.of(fill(4, 10, 10, 8, 0xFF000001), fill(19, 1, 54, 26, 0xFF000002),
                fill(78, 10, 20, 8, 0xFF000003)), fills(new Host(row)));
    }

    @Test void buttonRunsOnlyOnLeftClickInside() {
        int[] runs = { 0 };
        Host host = new Host(Flow.column().add(Ui.greenButton("Save", () -> runs[0]++)));
        // The label is drawn upper-cased, so the frame holds SAVE.
        assertTrue(host.frame().stream().anyMatch(d -> "SAVE".equals(d.text())));
        host.click(10, 10, Keys.MOUSE_LEFT);
        // Only the first click counts: x 200 misses the button and the right click is ignored.
        host.click(200, 10, Keys.MOUSE_LEFT);
        host.click(10, 10, Keys.MOUSE_RIGHT);
        assertEquals(1, runs[0]);
    }

    @Test void textFieldTakesTypedTextBackspaceAndLengthLimit() {
        TextField field = new TextField().maxLength(5);
        Host host = new Host(Flow.column().size(Size.fixed(200), Size.content()).add(field));
        host.charTyped(new CharacterEvent('x'));   // not focused yet
        host.click(20, 10, Keys.MOUSE_LEFT);
        "abcdefg".codePoints().forEach(c -> host.charTyped(new CharacterEvent(c)));
        // maxLength 5 keeps abcde of the seven letters typed.
        assertEquals("abcde", field.text());
        host.keyPressed(new KeyEvent(Keys.BACKSPACE, 0));
        // A single-line field does not take the newline, so only the backspace changes the text.
        host.charTyped(new CharacterEvent('\n'));
        assertEquals("abcd", field.text());
        assertTrue(host.frame().stream().anyMatch(d -> "ABCD".equals(d.text())));
    }

    @Test void multiLineEnterReplacesTheSelection() {
        TextField field = new TextField().multiline(true);
        Host host = new Host(Flow.column().size(Size.fixed(200), Size.content()).add(field));
        host.click(20, 10, Keys.MOUSE_LEFT);
        "hello world".codePoints().forEach(c -> host.charTyped(new CharacterEvent(c)));
        // Five shift-left presses select world; Enter replaces it with a newline and X follows.
        for (int i = 0; i < 5; i++) host.keyPressed(new KeyEvent(Keys.LEFT, Keys.MOD_SHIFT));
        host.keyPressed(new KeyEvent(Keys.ENTER, 0));
        host.charTyped(new CharacterEvent('X'));
        assertEquals("hello \nX", field.text());
    }

    @Test void directionArrowIsDrawnInItsColour() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(960, 540);
        DirArrow.drawNeedle(g, 50, 50, 11, 0f, 0xFFCFD0D6);
        assertEquals(0xFFCFD0D6, g.frame().get(0).color());
    }

    @Test void scrollMovesContentAndClipsItToTheViewport() {
        Flow rows = Flow.column().size(Size.fixed(100), Size.content());
        // Ten rows of 20 px, 200 px in all, each coloured 0xFF000000 | i so its index shows in the
        // fill colour.
        for (int i = 1; i <= 10; i++) rows.add(box(Size.fixed(100), Size.fixed(20), 0xFF000000 | i));
        Host host = new Host(Flow.column().add(new Scroll(rows).size(Size.fixed(100), Size.fixed(50))));
        // The 50 px viewport shows rows 1 and 2 whole and the top 10 px of row 3.
        List<Draw> before = fills(host);
        assertEquals(List.of(fill(0, 0, 100, 20, 0xFF000001), fill(0, 20, 100, 20, 0xFF000002),
                fill(0, 40, 100, 10, 0xFF000003)), before.subList(0, 3));
        assertTrue(host.mouseScrolled(50, 25, 0, -1));   // one wheel unit down: 24 px
        // After 24 px, row 2 shows 20 - 4 = 16 px, row 3 starts at 16, and row 4 fills the last 50
        // - 36 = 14 px.
        List<Draw> after = fills(host);
        assertEquals(List.of(fill(0, 0, 100, 16, 0xFF000002), fill(0, 16, 100, 20, 0xFF000003),
                fill(0, 36, 100, 14, 0xFF000004)), after.subList(0, 3));
        // Only the scrollbar thumb (9 px wide, right edge) follows the clipped rows.
        assertEquals(4, after.size());
        // 91 = 100 - 9, the thumb's left edge against the viewport's right side.
        assertEquals(91, after.get(3).x());
        assertFalse(host.mouseScrolled(500, 25, 0, -1));  // outside the viewport
    }
}
