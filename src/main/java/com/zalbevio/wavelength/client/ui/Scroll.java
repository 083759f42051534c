package com.zalbevio.wavelength.client.ui;

/**
 * A vertically scrollable viewport.
 * Holds ONE content widget and renders only the visible window of it,
 * shifted by {@link #scrollY}.
 *
 * <p>The content is arranged at its full height. Scroll position clamps when
 * the content shrinks, so a stale offset can't leave blank space.
 */
public final class Scroll extends Widget<Scroll> {

    public final Widget<?> content;
    public double scrollY = 0;

    private int contentH = 0;

    private static final int BAR_W = 9;

    public Scroll(Widget<?> content) {
        this.content = content;
        hsize = Size.fill();
        vsize = Size.fill();
    }

    public int maxScroll() {
        return Math.max(0, contentH - h);
    }

    @Override public int contentWidth() {
        return content.contentWidth();
    }

    @Override public int contentHeight(int forWidth) {
        return content.contentHeight(forWidth);
    }

    @Override public void arrange(int x, int y, int w, int h) {
        super.arrange(x, y, w, h);
        reflow();
    }

    /** Lay the content at full natural size, then place the window shifted
     *  by the scroll offset. Anything outside [y, y+h] is clipped at render. */
    private void reflow() {
        // The content is offered at least the viewport height, so a FILL child still covers the
        // whole window when it is shorter than the viewport.
        contentH = content.resolveHeight(w, Math.max(h, content.contentHeight(w)));
        // A CONTENT-sized child takes exactly its measured height, so no scroll range appears
        // beyond what it needs.
        if (content.vsize.isContent()) contentH = content.contentHeight(w);
        // Re-clamp on every reflow: when the content shrinks, an old offset past the new maxScroll
        // would leave blank space below the content.
        scrollY = Math.max(0, Math.min(scrollY, maxScroll()));
        // The content is shifted up by the rounded offset; anything outside the viewport is cut by
        // the clip in render.
        content.arrange(x, y - (int) Math.round(scrollY), w, contentH);
    }

    @Override public void render(UiContext ctx) {
        // Reflow again here because the content may have been measured again since the last
        // arrange.
        reflow(); // content may have been (re)measured since last frame
        ctx.clipPush(x, y, w, h);
        content.render(ctx);
        ctx.clipPop();
        if (maxScroll() > 0) {
            int thumbH = thumbHeight();
            int thumbY = thumbY(thumbH);
            // The thumb stays highlighted for the whole drag, even after the pointer leaves the
            // track.
            boolean hot = draggingBar || (ctx.mouseX >= x + w - BAR_W
                    && ctx.mouseX < x + w && ctx.mouseY >= y && ctx.mouseY < y + h);
            ctx.rect(x + w - BAR_W, thumbY, BAR_W, thumbH,
                    hot ? 0xFF3F4046 : 0xFF34353A);
        }
    }

    private int thumbHeight() {
        if (contentH <= 0) return 0;
        // The thumb is sized by the share of content that is visible, with a 24 px floor. For
        // example, h=200 and contentH=800 gives 50 px.
        return Math.max(24, (int) (h * ((float) h / contentH)));
    }

    private int thumbY(int thumbH) {
        int max = maxScroll();
        // The thumb travels over h - thumbH. For example, h=200, thumbH=50 and scrollY at half of
        // max gives y+75.
        return max <= 0 ? y : y + (int) Math.round(
                (h - thumbH) * (scrollY / max));
    }

    /** True if a press at this x lands on the scrollbar (vs the content). */
    private boolean overBar(double mx) {
        return mx >= x + w - BAR_W && mx < x + w;
    }

    @Override public boolean scroll(double mx, double my, double amount) {
        if (!visible || !contains(mx, my)) return false;
        // Inner scrollers get the wheel first; this one only takes it when
        // it has room to scroll.
        if (content.scroll(mx, my, amount)) return true;
        // Returning false when there is nothing to scroll lets an outer container take the wheel.
        if (maxScroll() == 0) return false;
        // Each wheel unit moves 24 px; a positive amount scrolls toward the top.
        scrollY = Math.max(0, Math.min(scrollY - amount * 24.0, maxScroll()));
        reflow();
        return true;
    }

    private boolean draggingBar = false;
    private double dragStartY = 0, dragStartScroll = 0;

    @Override public boolean mouseDown(double mx, double my, int button) {
        if (!visible || !contains(mx, my)) return false;
        // Press on the scrollbar: grab the thumb, or first center it on the
        // press if that was on the bare track. Claims the press (input grab)
        // for the whole drag.
        if (button == Keys.MOUSE_LEFT && maxScroll() > 0 && overBar(mx)) {
            int thumbH = thumbHeight();
            int ty = thumbY(thumbH);
            // A press on the bare track first centres the thumb on the pointer, so the drag that
            // follows starts from there.
            if (my < ty || my >= ty + thumbH) jumpThumbTo(my - thumbH / 2.0, thumbH);
            draggingBar = true;
            // Grabbing the drag keeps move and release events coming here while the pointer is
            // outside the bar.
            grabDrag(this);
            dragStartY = my;
            dragStartScroll = scrollY;
            return true;
        }
        return content.mouseDown(mx, my, button);
    }

    @Override public void mouseUp(double mx, double my, int button) {
        draggingBar = false;
        releaseDrag();
        content.mouseUp(mx, my, button);
    }

    @Override public boolean mouseDrag(double mx, double my, int button, double dx, double dy) {
        if (draggingBar) {
            int thumbH = thumbHeight();
            int max = maxScroll();
            double range = h - thumbH; // thumb travel, in px
            if (range > 0) {
                scrollY = Math.max(0, Math.min(max,
                        dragStartScroll + (my - dragStartY) / range * max));
                reflow();
            }
            return true;
        }
        return content.mouseDrag(mx, my, button, dx, dy);
    }

    /** Place the thumb's top at {@code thumbTop} and scroll to match. */
    private void jumpThumbTo(double thumbTop, int thumbH) {
        int max = maxScroll();
        double range = h - thumbH;
        // With no room for the thumb to travel, the division is skipped and the view snaps to the
        // top.
        if (range <= 0) { scrollY = 0; return; }
        scrollY = Math.max(0, Math.min(max, (thumbTop - y) / range * max));
        reflow();
    }

    @Override public TextField focusAt(double mx, double my) {
        if (!visible || !contains(mx, my)) return null;
        return content.focusAt(mx, my);
    }
}
