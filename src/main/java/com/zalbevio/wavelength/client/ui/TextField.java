package com.zalbevio.wavelength.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/** Editable text field with selection + caret navigation, baked into the
 *  {@link Widget} tree. Single-line by default; {@link #multiline(boolean)} enables a
 *  word-wrapping, vertically scrolling text area with a taller fixed height. Keys and
 *  typed characters are only handled while focused. */
public final class TextField extends Widget<TextField> {
    /**
     * Holds the raw text, including '\n' in multi-line mode. cursor always stays within 0..length,
     * and sel is either -1 or an index into this buffer.
     */
    private final StringBuilder buf = new StringBuilder();
    public String placeholder = "";
    public int textColor = Theme.TEXT;
    public int maxLength = 256;
    /** Multi-line mode: Enter adds a newline, wraps at the width, fixed taller height. */
    public boolean multiline = false;

    /** Flat, chrome-less field: no filled/ringed border box (just the text, no padding). */
    public boolean chrome = true;
    /** Render with the raw vanilla font instead of {@link Text2}'s sizing. */
    public boolean rawFont = false;
    public Consumer<String> onChange;

    private int cursor = 0;          // insertion point (index into buf)
    private int sel = -1;            // selection anchor; -1 = none
    private boolean focused = false;
    private boolean dragging = false; // left-drag selection in progress
    private int scrollPx = 0;        // horizontal scroll so the caret stays visible (single-line)
    private int scrollYPx = 0;       // vertical scroll (multi-line)
    /**
     * This is 100 until the first render, so vertical moves, Home/End and clicks before then wrap
     * at that width.
     */
    private int lastInnerW = 100;    // last laid-out inner width (for wrap-aware up/down)
    private long lastActMs = 0;      // last edit/cursor/drag activity (keeps caret solid + visible right after)
    private void touch() { lastActMs = System.currentTimeMillis(); } // call on anything that should show a solid caret

    public TextField() {
        hsize = Size.fill();
        vsize = Size.fixed(36f);
    }

    /**
     * Replaces the content and puts the caret at the end. maxLength is not applied, onChange is
     * not fired, and the scroll offsets are kept.
     */
    public TextField text(String s) {
        buf.setLength(0);
        if (s != null) buf.append(s);
        cursor = buf.length();
        sel = -1;
        return this;
    }

    public String text() { return buf.toString(); }
    public TextField placeholder(String p) { this.placeholder = p == null ? "" : p; return this; }
    public TextField maxLength(int n) { this.maxLength = n; return this; }
    public TextField color(int c) { this.textColor = c; return this; }

    /** Multi-line: Enter inserts a newline, text wraps at the field width and scrolls
     *  vertically, and the preferred height grows to a few lines. Single-line otherwise. */
    public TextField multiline(boolean m) {
        this.multiline = m;
        if (m) this.vsize = Size.fixed(88f);
        return this;
    }

    /** Drop the filled/ringed border box — flush, chrome-less text (no frame, no padding). */
    public TextField bare() { this.chrome = false; return this; }
    /** Draw with the raw vanilla font. */
    public TextField rawFont(boolean b) { this.rawFont = b; return this; }
    public TextField onChange(Consumer<String> c) { this.onChange = c; return this; }

    /** Width of {@code s} in the field's font (raw vanilla for {@link #rawFont} fields,
     *  {@link Text2} otherwise). */
    private int measure(String s) { return rawFont ? Minecraft.getInstance().font.width(s) : Text2.width(s); }
    /** Draw {@code s} at ({@code x},{@code y}) with the matching font. */
    private void drawText(UiContext ctx, String s, int x, int y, int color) {
        if (rawFont) ctx.dc.text(ctx.tr, s, x, y, color, true);
        else ctx.text(s, x, y - 2, color);
    }

    public boolean isFocused() { return focused; }
    /**
     * Returns early when unchanged, so the text-input manager is only told about real focus
     * changes. Losing focus also drops the selection.
     */
    public void setFocused(boolean f) { if (focused == f) return; focused = f; if (!f) sel = -1; Minecraft.getInstance().textInputManager().onTextInputFocusChange(this, f); }

    @Override public int contentWidth() { return 120; }
    @Override public int contentHeight(int forWidth) { return multiline ? 88 : 36; }

    private int padX() { return chrome ? 11 : 0; }

    private boolean hasSel() { return sel >= 0 && sel != cursor; }
    private int selLo() { return Math.min(sel, cursor); }
    private int selHi() { return Math.max(sel, cursor); }

    @Override
    public void render(UiContext ctx) {
        // Border box (skipped when bare).
        if (chrome) {
            ctx.rect(x, y, w, h, Theme.INPUT_BG);
            ctx.border(x, y, w, h, focused ? Theme.accent() : Theme.PANEL_BORDER);
        }
        int padX = padX();
        // Multi-line text starts 9px down, the same offset posFromXY uses for hit-testing.
        // Single-line text is centred plus 2px; e.g. h 36 with a 9px font gives 13 + 2 = 15.
        int padY = multiline ? 9 : Math.max(0, (h - ctx.fontHeight()) / 2 + 2);
        int innerW = w - padX * 2;
        this.lastInnerW = innerW;
        // The placeholder shows only when the field is empty and unfocused. This returns before
        // the scroll and caret updates, so those wait for a frame with text or focus.
        if (buf.length() == 0 && !focused && !placeholder.isEmpty()) {
            drawText(ctx, placeholder, x + padX, y + padY, Theme.PLACEHOLDER);
            return;
        }
        int lineH = lineHeight(ctx);
        int caretTop = y + padY - 1;

        if (multiline) {
            int rowH = lineH + 2;
            List<Ln> lines = layout(innerW);
            int[] caret = rowColOf(lines, cursor);
            // Vertical scroll: keep the caret row visible.
            int innerH = h - padY * 2 + 4;
            int caretY = caret[0] * rowH;
            // Scroll up if the caret row is above the view, then down if its bottom is below it.
            // The non-negative clamp runs last.
            if (caretY - scrollYPx < 0) scrollYPx = caretY;
            if (caretY + rowH - scrollYPx > innerH) scrollYPx = caretY + rowH - innerH;
            if (scrollYPx < 0) scrollYPx = 0;
            ctx.clipPush(x, y, w, h); // clip to the field; scrolled rows + caret stay inside the border
            int oy = y + padY - scrollYPx;

            // Selection rects, one per affected visual row.
            if (focused && hasSel()) {
                int lo = selLo();
                int hi = selHi();
                int selCol = Theme.alpha(Theme.accent(), 0.42f);
                for (int r = 0; r < lines.size(); r++) {
                    Ln ln = lines.get(r);
                    // Skips rows wholly outside [lo, hi). Using lo > end() rather than >= keeps a
                    // row whose trailing newline is the first selected char.
                    if (hi <= ln.start || lo > ln.end()) continue;
                    int aCol = Math.min(ln.text.length(), Math.max(0, lo - ln.start));
                    int bCol = Math.min(ln.text.length(), hi - ln.start);
                    boolean contPast = hi > ln.end(); // selection continues past this line's end
                    int sx = x + padX + measure(ln.text.substring(0, aCol));
                    int ex = x + padX + measure(ln.text.substring(0, bCol));
                    int trail = contPast ? 3 : 0; // tiny tint so the end-of-line newline reads as selected
                    // At least 1px wide, so a row where only the newline is selected still shows a
                    // mark.
                    ctx.rect(sx, oy + r * rowH - 1, Math.max(1, ex - sx) + trail, lineH, selCol);
                }
            }
            int ly = oy;
            for (Ln ln : lines) {
                // In the field's font, as wrap, caret and hit-testing measure it; drawText lifts
                // Text2 by 2 px, which the rows here do not.
                drawText(ctx, ln.text, x + padX, rawFont ? ly : ly + 2, textColor);
                ly += rowH;
            }
            if (focused && caretVisible(ctx)) {
                Ln ln = lines.get(caret[0]);
                int cx = x + padX + measure(ln.text.substring(0, caret[1]));
                ctx.rect(cx, oy + caret[0] * rowH - 1, 1, lineH, textColor);
            }
            ctx.clipPop();
            return;
        }

        String s = buf.toString();
        int caretX = measure(s.substring(0, cursor));
        // Keep the caret inside the visible viewport by scrolling the text horizontally.
        if (caretX - scrollPx > innerW) scrollPx = caretX - innerW;
        if (caretX - scrollPx < 0) scrollPx = caretX;
        // Clips to the padded inner area, so scrolled text never draws over the padding or border.
        ctx.clipPush(x + padX, y, innerW, h);
        int baseX = x + padX - scrollPx;

        if (hasSel()) {
            int sx = baseX + measure(s.substring(0, selLo()));
            int ex = baseX + measure(s.substring(0, selHi()));
            ctx.rect(sx, caretTop, ex - sx, lineH, Theme.alpha(Theme.accent(), 0.42f));
        }
        drawText(ctx, s, baseX, y + padY, textColor);
        if (focused && caretVisible(ctx)) {
            ctx.rect(baseX + caretX, caretTop, 1, lineH, textColor);
        }
        ctx.clipPop();
    }

    /** Rendered line height in px, used for the caret / selection bars. */
    private int lineHeight(UiContext ctx) { return ctx.fontHeight() + 1; }

    /** Caret blink phase: solid while a selection exists or mid-drag, and for 0.5s after
     *  any activity; otherwise blinks with the UI clock. */
    private boolean caretVisible(UiContext ctx) {
        if (dragging || hasSel()) return true;
        if (System.currentTimeMillis() - lastActMs < 500) return true;
        // The phase flips each time ctx.time grows by 2/3, giving equal on and off spans.
        return ((int) (ctx.time * 1.5f) % 2) == 0;
    }

    /** One visual line of the wrapped layout. {@code nl} = this line ends a hard '\n'. */
    private record Ln(int start, String text, boolean nl) {
        int end() { return start + text.length(); }
    }

    private int rowH() { return Text2.fontHeight() + 1 + 2; }

    // ---------------- layout / hit-testing ---------------------------------------------

    /** Word-wrapped layout of {@code buf} into lines for the given inner width. Breaks at
     *  spaces when possible, hard-breaks mid-word, and ends a line at '\n'. */
    private List<Ln> layout(int maxW) {
        String s = buf.toString();
        List<Ln> out = new ArrayList<>();
        int n = s.length();
        int lineStart = 0;
        int lastSpace = -1;
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (c == '\n') {
                // The newline belongs to no line's text; the next line starts just after it.
                out.add(new Ln(lineStart, s.substring(lineStart, i), true));
                lineStart = i + 1;
                lastSpace = -1;
                i++;
                continue;
            }
            if (c == ' ') lastSpace = i;
            // The i > lineStart check makes each line take at least one char, so a single glyph
            // wider than maxW cannot loop forever.
            if (i > lineStart && measure(s.substring(lineStart, i + 1)) > maxW) {
                // Break after the last space on this line, so the space stays at its end; with no
                // space, char i moves down. E.g. if "hello worl" is too wide, the line is "hello "
                // and the next starts at the 'w'.
                int brk = lastSpace >= lineStart ? lastSpace + 1 : i;
                out.add(new Ln(lineStart, s.substring(lineStart, brk), false));
                lineStart = brk;
                lastSpace = -1;
                // Resume at brk so the carried-over chars are measured again on the new line.
                i = brk;
                continue;
            }
            i++;
        }
        // Always adds a last line, so the list is never empty. An empty buffer or a trailing '\n'
        // yields an empty row the caret can sit on.
        out.add(new Ln(lineStart, s.substring(lineStart, n), false));
        return out;
    }

    /** Visual (row, column) of absolute index {@code k}: the row whose range up to the next
     *  row's start contains {@code k}, with the column clamped to that row's text. */
    private int[] rowColOf(List<Ln> lines, int k) {
        for (int r = 0; r < lines.size(); r++) {
            Ln ln = lines.get(r);
            // The last row reaches length + 1 so the end-of-text index lands in it. An index equal
            // to a soft-wrapped row's end maps to the next row at column 0. A newline's index
            // stays on its own row, at its end.
            int nextStart = (r + 1 < lines.size()) ? lines.get(r + 1).start : buf.length() + 1;
            if (k >= ln.start && k < nextStart) return new int[]{r, Math.min(k - ln.start, ln.text.length())};
        }
        // Reached only when k lies outside 0..length.
        int last = lines.size() - 1;
        return new int[]{last, lines.get(last).text.length()};
    }

    /** Character index under the click point — row by Y (honoring vertical scroll), column
     *  by nearest caret slot in that row. */
    private int posFromXY(double mx, double my) {
        List<Ln> lines = layout(lastInnerW);
        // 9 is the multi-line padY from render. Clicks above the first row or below the last clamp
        // to those rows.
        int row = (int) Math.floor((my - (y + 9 - scrollYPx)) / rowH());
        row = Math.max(0, Math.min(lines.size() - 1, row));
        Ln ln = lines.get(row);
        return ln.start + colFromX(ln.text, mx);
    }

    /** Nearest caret column within a row's text for the click X (same nearest-slot metric
     *  as the single-line {@link #posFromX}). */
    private int colFromX(String lineText, double mx) {
        int target = (int) mx - (x + padX());
        int best = 0, bestD = Integer.MAX_VALUE;
        for (int c = 0; c <= lineText.length(); c++) {
            int d = Math.abs(measure(lineText.substring(0, c)) - target);
            // The strict < keeps the earlier column on ties.
            if (d < bestD) { bestD = d; best = c; }
        }
        return best;
    }

    /** Move the caret one visual line ({@code dir}: -1 up / +1 down), preserving the char
     *  column; extends the selection when {@code extend}. Past the top/bottom visual line
     *  the caret goes to the start/end of the text. */
    private void moveVertical(int dir, boolean extend) {
        // Single-line: Up and Down act like Home and End. In multi-line mode the column kept is a
        // char count, not a pixel x.
        if (!multiline) { moveTo(dir < 0 ? 0 : buf.length(), extend); return; }
        List<Ln> lines = layout(lastInnerW);
        int[] rc = rowColOf(lines, cursor);
        int r = rc[0] + dir;
        if (r < 0 || r >= lines.size()) {
            // Top row + Up → text start; bottom row + Down → text end.
            moveTo(dir < 0 ? 0 : buf.length(), extend);
            return;
        }
        Ln ln = lines.get(r);
        moveTo(ln.start + Math.min(rc[1], ln.text.length()), extend);
    }

    /** Start index of the visual line the caret is on (Home). */
    private int lineStartIndex() {
        List<Ln> l = layout(lastInnerW);
        return l.get(rowColOf(l, cursor)[0]).start;
    }

    /** End index of the visual line the caret is on (End). For an end-of-text line this is
     *  buf.length() (no newline); for a soft-wrapped line it's the break position. */
    private int lineEndIndex() {
        List<Ln> l = layout(lastInnerW);
        return l.get(rowColOf(l, cursor)[0]).end();
    }

    @Override public TextField focusAt(double mx, double my) { return (visible && contains(mx, my)) ? this : null; }

    @Override
    public boolean mouseDown(double mx, double my, int button) {
        if (!visible || !contains(mx, my)) return false;
        int pos = multiline ? posFromXY(mx, my) : posFromX(mx);
        cursor = pos;
        sel = pos;          // anchor = click point; a drag extends from here
        dragging = true;
        grabDrag(this);
        touch();
        return true;
    }

    @Override
    public boolean mouseDrag(double mx, double my, int button, double dx, double dy) {
        if (!dragging) return false;
        // The anchor set in mouseDown stays put; only the caret follows the pointer.
        cursor = multiline ? posFromXY(mx, my) : posFromX(mx);
        touch();
        return true;
    }

    @Override
    public void mouseUp(double mx, double my, int button) {
        dragging = false;
        releaseDrag();
        if (sel == cursor) sel = -1; // click without drag → collapse to a caret, no selection
    }

    private int posFromX(double mx) {
        // Adding scrollPx maps the click into unscrolled text coordinates.
        int target = (int) mx - (x + padX()) + scrollPx;
        String s = buf.toString();
        int best = 0, bestDist = Integer.MAX_VALUE;
        for (int i = 0; i <= s.length(); i++) {
            int d = Math.abs(measure(s.substring(0, i)) - target);
            if (d < bestDist) { bestDist = d; best = i; }
        }
        return best;
    }

    @Override
    public boolean charTyped(int codepoint) {
        if (!focused) return false;
        // Rejects C0 control chars and DEL, so newlines only enter through keyPressed or paste.
        if (codepoint < 32 || codepoint == 127) return false;
        // Deleting first frees room, so typing over a selection works even at maxLength. That path
        // fires onChange twice: once for the delete, once for the insert.
        if (hasSel()) deleteSelection();
        // Returns true so the keystroke is consumed even though nothing is inserted.
        if (buf.length() >= maxLength) return true;   // swallow but don't grow
        buf.insert(cursor, Character.toChars(codepoint));
        cursor += Character.charCount(codepoint);
        sel = -1;
        touch();
        fireChange();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int modifiers) {
        if (!focused) return false;
        // Modifier bits: 1 = ctrl, 2 = shift. Keys arrive as scancodes.
        boolean ctrl = (modifiers & Keys.MOD_CTRL) != 0;
        boolean shift = (modifiers & Keys.MOD_SHIFT) != 0;
        // Runs before dispatch, so every key, even an unhandled one, keeps the caret solid for
        // 0.5s.
        touch();
        if (ctrl) {
            switch (key) {
                // On an empty buffer sel == cursor == 0, so no selection results.
                case Keys.A: sel = 0; cursor = buf.length(); return true;   // select all
                case Keys.V: paste(); return true;
                case Keys.C: if (hasSel()) copy(); return true;
                case Keys.X: if (hasSel()) { copy(); deleteSelection(); } return true;
                default: break;
            }
        }
        // Other Ctrl combinations fall through, so Ctrl+arrows move like plain arrows.
        switch (key) {
            case Keys.LEFT:
                // Without Shift, Left/Right with a selection only collapse it to one edge and do
                // not move further.
                if (!shift && hasSel()) collapse(true);
                else moveTo(cursor - 1, shift);
                break;
            case Keys.RIGHT:
                if (!shift && hasSel()) collapse(false);
                else moveTo(cursor + 1, shift);
                break;
            case Keys.UP: moveVertical(-1, shift); break;
            case Keys.DOWN: moveVertical(1, shift); break;
            case Keys.HOME: moveTo(multiline ? lineStartIndex() : 0, shift); break;
            case Keys.END: moveTo(multiline ? lineEndIndex() : buf.length(), shift); break;
            case Keys.BACKSPACE:
                // onChange fires only when something was actually removed.
                if (hasSel()) deleteSelection();
                else if (cursor > 0) { buf.deleteCharAt(cursor - 1); cursor--; fireChange(); }
                break;
            case Keys.DELETE:
                if (hasSel()) deleteSelection();
                else if (cursor < buf.length()) { buf.deleteCharAt(cursor); fireChange(); }
                break;
            case Keys.ENTER:
            case Keys.NUMPAD_ENTER:
                // Multi-line: Enter inserts a newline, replacing any selection.
                if (!multiline) return false;
                if (hasSel()) deleteSelection();
                if (buf.length() >= maxLength) return false;
                buf.insert(cursor, '\n'); cursor++; fireChange(); break;
            default:
                // Unhandled keys return false so parent widgets can act on them.
                return false;
        }
        return true;
    }

    /** Move the caret to {@code pos} (clamped); if {@code extend}, grow the selection from
     *  the existing anchor (or start one), else drop any selection. Collapses when a shift
     *  move lands back on the anchor (avoids a stale zero-length selection). */
    private void moveTo(int pos, boolean extend) {
        pos = Math.max(0, Math.min(buf.length(), pos));
        // Extending keeps an existing anchor or sets one at the old caret; a plain move clears it.
        if (extend) { if (sel < 0) sel = cursor; } else sel = -1;
        cursor = pos;
        if (extend && sel == cursor) sel = -1;
    }

    /** Collapse the selection to one edge: left → its start, right → its end. */
    private void collapse(boolean toStart) {
        cursor = toStart ? selLo() : selHi();
        sel = -1;
    }

    // ---------------- editing ----------------------------------------------------------

    /** Delete the selected range. Caret lands at the range start; fires onChange. */
    private void deleteSelection() {
        int lo = selLo();
        int hi = selHi();
        buf.delete(lo, hi);
        cursor = lo;
        sel = -1;
        fireChange();
    }

    /** Copy the selection to the OS clipboard. */
    private void copy() {
        Minecraft.getInstance().keyboardHandler.setClipboard(buf.substring(selLo(), selHi()));
    }

    /** Insert clipboard text at the caret, replacing any selection. In single-line mode
     *  newlines become spaces; multi-line keeps them. Honors maxLength; fires onChange
     *  once. Does nothing on an empty or absent clipboard. */
    private void paste() {
        String clip = Minecraft.getInstance().keyboardHandler.getClipboard();
        if (clip == null || clip.isEmpty()) return;
        // Replacing a selection fires onChange here as well as at the end.
        if (hasSel()) deleteSelection();
        // The loop then drops '\r', tabs and other control chars, so CRLF becomes a space in
        // single-line mode and '\n' in multi-line.
        String s = multiline ? clip : clip.replace("\n", " ");
        for (char ch : s.toCharArray()) {
            // Stops at maxLength; the rest of the clipboard is discarded.
            if (buf.length() >= maxLength) break;
            if (ch >= 32 || (multiline && ch == '\n')) { buf.insert(cursor, ch); cursor++; }
        }
        sel = -1;
        // Fires even when nothing was inserted, e.g. at maxLength.
        fireChange();
    }

    /**
     * Passes a fresh String of the text; nothing is called when no listener is set.
     */
    private void fireChange() { if (onChange != null) onChange.accept(buf.toString()); }
}
