/*
 * Shows one content widget scrolled sideways, with a thin scroll bar along the bottom. The content
 * is arranged at its full width and shifted left by scrollX. reflow clamps scrollX and re-arranges
 * the content; it runs on arrange, on every render and after each scroll change, so the position
 * stays valid when sizes change. Wheel input, clicks on the bar and thumb drags all update the one
 * scrollX field.
 */
package com.zalbevio.wavelength.client.ui;

public final class HScroll extends Widget<HScroll> {

    private static final int BAR_H = 4;
    private static final int BAR_GAP = 3;

    public final Widget<?> content;
    public double scrollX = 0;
    /**
     * Width given to the content, never less than the viewport width, so content narrower than the
     * viewport needs no scrolling.
     */
    private int contentW = 0;

    private boolean dragging = false;
    private double dragStartX;
    private double dragStartScroll;

    public HScroll(Widget<?> content) {
        this.content = content;
        this.hsize = Size.fill();
        this.vsize = Size.content();
    }

    /**
     * Height left for the content after the bar and its gap are taken off, never negative.
     */
    private int viewportH() { return Math.max(0, h - BAR_H - BAR_GAP); }
    public int maxScroll() { return Math.max(0, contentW - w); }

    @Override
    public int contentWidth() { return content.contentWidth(); }
    /**
     * Asks for the content's height plus room for the bar, so the bar never covers content.
     */
    @Override
    public int contentHeight(int forWidth) { return content.contentHeight(forWidth) + BAR_H + BAR_GAP; }

    @Override
    public void arrange(int x, int y, int w, int h) {
        super.arrange(x, y, w, h);
        reflow();
    }

    /**
     * Clamping here keeps scrollX between 0 and maxScroll even when the content has shrunk since
     * the last frame.
     */
    private void reflow() {
        contentW = Math.max(content.contentWidth(), w);
        scrollX = Math.max(0, Math.min(scrollX, maxScroll()));
        content.arrange(x - (int) Math.round(scrollX), y, contentW, viewportH());
    }

    /**
     * The clip also covers BAR_GAP, and the bar is drawn outside it, only when there is something
     * to scroll.
     */
    @Override
    public void render(UiContext ctx) {
        reflow();
        ctx.clipPush(x, y, w, viewportH() + BAR_GAP);
        content.render(ctx);
        ctx.clipPop();
        if (maxScroll() > 0) {
            int by = y + h - BAR_H;
            int thumbW = thumbWidth();
            int thumbX = thumbX(thumbW);
            boolean hot = dragging || (ctx.mouseX >= x && ctx.mouseX < x + w && ctx.mouseY >= by - 2 && ctx.mouseY < by + BAR_H);
            ctx.rect(x, by, w, BAR_H, Theme.alpha(0xFF34353A, 0.4f));
            ctx.rect(thumbX, by, thumbW, BAR_H, hot ? 0xFF3F4046 : 0xFF34353A);
        }
    }

    /**
     * The thumb's share of the bar equals the share of the content in view, with a 24-pixel
     * minimum: a 200-pixel view of 800-pixel content gives a 50-pixel thumb.
     */
    private int thumbWidth() {
        if (contentW <= 0) return 0;
        return Math.max(24, (int) (w * (w / (float) contentW)));
    }
    /**
     * Maps scrollX onto the track left over beside the thumb: with w 200, thumb 50 and scrollX 300
     * of 600, the thumb sits 75 pixels in.
     */
    private int thumbX(int thumbW) {
        int max = maxScroll();
        return max <= 0 ? x : x + (int) Math.round((w - thumbW) * (scrollX / max));
    }

    /**
     * Nested scrollers get the wheel first; here each unit moves 24 pixels, and a positive amount
     * scrolls toward the start.
     */
    @Override
    public boolean scroll(double mx, double my, double amount) {
        if (!visible || !contains(mx, my)) return false;
        if (content.scroll(mx, my, amount)) return true;
        if (maxScroll() == 0) return false;
        scrollX = Math.max(0, Math.min(scrollX - amount * 24, maxScroll()));
        reflow();
        return true;
    }

    /**
     * Presses in the bottom BAR_H plus 4 pixels act on the bar. A press off the thumb first jumps
     * so the thumb centres on the pointer; any press there then starts a drag measured from the
     * new position.
     */
    @Override
    public boolean mouseDown(double mx, double my, int b) {
        if (!visible || !contains(mx, my)) return false;
        if (b == Keys.MOUSE_LEFT && maxScroll() > 0 && my >= y + h - BAR_H - 4) {
            int thumbW = thumbWidth();
            int tx = thumbX(thumbW);
            if (mx < tx || mx >= tx + thumbW) {
                double range = w - thumbW;
                if (range > 0) scrollX = Math.max(0, Math.min(maxScroll(), (mx - thumbW / 2.0 - x) / range * maxScroll()));
            }
            dragging = true;
            grabDrag(this);
            dragStartX = mx;
            dragStartScroll = scrollX;
            reflow();
            return true;
        }
        return content.mouseDown(mx, my, b);
    }

    /**
     * Always ends any drag and hands the release to the content, whether the release happened over
     * the bar or not.
     */
    @Override
    public void mouseUp(double mx, double my, int b) {
        dragging = false;
        releaseDrag();
        content.mouseUp(mx, my, b);
    }

    /**
     * Pointer motion over the free track maps onto the scroll range: with a 150-pixel track and
     * maxScroll 600, moving 15 pixels scrolls 60.
     */
    @Override
    public boolean mouseDrag(double mx, double my, int b, double dx, double dy) {
        if (dragging) {
            int thumbW = thumbWidth();
            double range = w - thumbW;
            if (range > 0) {
                scrollX = Math.max(0, Math.min(maxScroll(), dragStartScroll + (mx - dragStartX) / range * maxScroll()));
                reflow();
            }
            return true;
        }
        return content.mouseDrag(mx, my, b, dx, dy);
    }

    @Override
    public TextField focusAt(double mx, double my) {
        return visible && contains(mx, my) ? content.focusAt(mx, my) : null;
    }
}
