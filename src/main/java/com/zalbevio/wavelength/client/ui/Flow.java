/*
 * Lays out visible child widgets in a single row or column, then paints them and routes mouse
 * input to them. Layout runs in two stages: contentWidth and contentHeight report how much space
 * the flow wants, and arrange hands out the space it actually got. In arrange, distributeMain
 * sizes each child along the axis, the main alignment places the run, and the cross alignment
 * places each child across it. Children are drawn in list order, while clicks, drags, scrolls and
 * focus lookups visit them from last to first, so the widget drawn on top answers first.
 */
package com.zalbevio.wavelength.client.ui;

import java.util.ArrayList;
import java.util.List;

public final class Flow extends Widget<Flow> {

    public enum Axis { VERTICAL, HORIZONTAL }
    public enum Main { START, CENTER, END, BETWEEN }
    public enum Cross { START, CENTER, END, STRETCH }

    /**
     * Set once in the constructor and never changed, so a column stays a column.
     */
    public final Axis axis;
    /**
     * List order is paint order, and input checks it in reverse; hidden children stay in the list
     * but are ignored by layout and painting.
     */
    public final List<Widget<?>> children = new ArrayList<>();

    /**
     * Added only between visible children, so n children add gap times (n - 1) pixels and a single
     * child adds none.
     */
    public int gap = 0;
    public Insets padding = Insets.ZERO;
    public Main main = Main.START;
    public Cross cross = Cross.START;

    /**
     * An ARGB colour where 0 means nothing is drawn; a non-zero background or border also makes
     * the flow swallow unhandled clicks.
     */
    public int background = 0;
    public int border = 0;
    /**
     * Number of nested one-pixel rings drawn, each inset one pixel further than the last.
     */
    public int borderWidth = 1;

    public int edgeLeftColor = 0, edgeLeftWidth = 0;
    public int edgeTopColor = 0, edgeTopWidth = 0;

    /**
     * Zero values fall back to the normal background or border while hovered.
     */
    public int hoverBackground = 0;
    public int hoverBorder = 0;

    public Runnable onClick = null;
    public String tooltip = null;
    /**
     * When set, a painted but unclickable flow lets unhandled clicks fall through instead of
     * consuming them.
     */
    public boolean clickThrough = false;
    public boolean playSound = true;

    public Flow(Axis axis) { this.axis = axis; }

    public static Flow column() { return new Flow(Axis.VERTICAL); }
    public static Flow row() { return new Flow(Axis.HORIZONTAL); }

    public Flow gap(int g) { this.gap = g; return this; }
    public Flow padding(Insets i) { this.padding = i; return this; }
    public Flow pad(int all) { this.padding = Insets.of(all); return this; }
    public Flow main(Main m) { this.main = m; return this; }
    public Flow cross(Cross c) { this.cross = c; return this; }
    /**
     * Has an effect only when a background colour is also being drawn.
     */
    public boolean dropShadow = false;
    public Flow shadow() { this.dropShadow = true; return this; }

    public Flow background(int argb) { this.background = argb; return this; }
    public Flow border(int argb) { this.border = argb; return this; }
    public Flow border(int argb, int width) { this.border = argb; this.borderWidth = width; return this; }

    public Flow accentLeft(int argb, int width) { this.edgeLeftColor = argb; this.edgeLeftWidth = width; return this; }
    public Flow accentTop(int argb, int width) { this.edgeTopColor = argb; this.edgeTopWidth = width; return this; }

    public Flow hover(int bg, int border) { this.hoverBackground = bg; this.hoverBorder = border; return this; }

    public Flow onClick(Runnable r) { this.onClick = r; return this; }
    public Flow tooltip(String t) { this.tooltip = t; return this; }
    public Flow clickThrough() { this.clickThrough = true; return this; }
    public Flow silent() { this.playSound = false; return this; }

    /**
     * Null children are dropped silently, so conditional builder chains can pass null.
     */
    public Flow add(Widget<?> child) { if (child != null) children.add(child); return this; }
    public Flow addAll(List<? extends Widget<?>> cs) { for (Widget<?> c : cs) add(c); return this; }
    public void clear() { children.clear(); }

    /**
     * Builds a fresh list on each call, so layout never sees children whose visibility changes
     * partway through.
     */
    private List<Widget<?>> vis() {
        List<Widget<?>> v = new ArrayList<>();
        for (Widget<?> c : children) if (c.visible) v.add(c);
        return v;
    }

    private boolean vertical() { return axis == Axis.VERTICAL; }

    /**
     * A column reports its widest child; a row reports the sum of its children's widths plus gaps,
     * all plus horizontal padding. Fill and percent children count as 0 here because they have no
     * width of their own.
     */
    @Override
    public int contentWidth() {
        List<Widget<?>> v = vis();
        int padH = padding.horizontal();
        if (vertical()) {
            int max = 0;
            for (Widget<?> c : v) max = Math.max(max, intrinsicCross(c, false));
            return padH + max;
        } else {
            int sum = 0;
            for (Widget<?> c : v) sum += intrinsicMain(c, true);
            return padH + sum + gap * Math.max(0, v.size() - 1);
        }
    }

    /**
     * The width left after padding is used to size children. In a column, each child's height
     * comes from its cross width and the heights are summed with gaps. In a row, widths are shared
     * out as in arrange and the tallest resulting height wins.
     */
    @Override
    public int contentHeight(int forWidth) {
        List<Widget<?>> v = vis();
        int innerW = forWidth - padding.horizontal();
        if (vertical()) {
            int sum = 0;
            for (Widget<?> c : v) {
                int cw = crossSizeFor(c, innerW);
                sum += c.resolveHeight(cw, 0);
            }
            return padding.vertical() + sum + gap * Math.max(0, v.size() - 1);
        } else {
            int[] mains = distributeMain(v, innerW, 0);
            int max = 0;
            for (int i = 0; i < v.size(); i++) {
                max = Math.max(max, v.get(i).resolveHeight(mains[i], 0));
            }
            return padding.vertical() + max;
        }
    }

    /**
     * Only fixed and content sizes have an intrinsic length; fill and percent sizes depend on the
     * parent and count as zero.
     */
    private int intrinsicMain(Widget<?> c, boolean horizontal) {
        Size s = horizontal ? c.hsize : c.vsize;
        return switch (s.mode) {
            case FIXED -> Math.round(s.value);
            case CONTENT -> horizontal ? c.contentWidth() : c.contentHeight(c.contentWidth());
            default -> 0;
        };
    }

    /**
     * Same as intrinsicMain, but it reads the size on the other axis, so a content child in a row
     * asks for its height at its natural width.
     */
    private int intrinsicCross(Widget<?> c, boolean horizontalMain) {
        Size s = horizontalMain ? c.vsize : c.hsize;
        return switch (s.mode) {
            case FIXED -> Math.round(s.value);
            case CONTENT -> horizontalMain ? c.contentHeight(c.contentWidth()) : c.contentWidth();
            default -> 0;
        };
    }

    /**
     * Fixed, content and percent children are resolved first. Fill children then share whatever is
     * left after those sizes and the gaps, in proportion to their weights.
     */
    private int[] distributeMain(List<Widget<?>> v, int innerMain, int innerCross) {
        int n = v.size();
        int[] mains = new int[n];
        int fixedSum = 0;
        float fillWeight = 0;
        boolean horizontal = !vertical();
        for (int i = 0; i < n; i++) {
            Widget<?> c = v.get(i);
            Size ms = horizontal ? c.hsize : c.vsize;
            if (ms.isFill()) {
                // -1 marks a fill slot that will be filled in by the second pass.
                mains[i] = -1;
                fillWeight += ms.value;
            } else {
                mains[i] = horizontal ? c.resolveWidth(innerMain) : c.resolveHeight(crossSizeFor(c, innerCross), innerMain);
                fixedSum += mains[i];
            }
        }
        int gaps = gap * Math.max(0, n - 1);
        // Clamped at zero, so when fixed children overflow the space, fill children get nothing
        // rather than a negative size.
        int leftover = Math.max(0, innerMain - fixedSum - gaps);
        if (fillWeight > 0) {
            // Each fill child's share is found by rounding the running total, not each share
            // alone, so the shares always add up to exactly leftover. With leftover 100 and three
            // weights of 1, the running totals are 33, 67 and 100, giving 33, 34 and 33.
            float wAcc = 0; int pAcc = 0;
            for (int i = 0; i < n; i++) {
                if (mains[i] == -1) {
                    wAcc += horizontal ? v.get(i).hsize.value : v.get(i).vsize.value;
                    int cum = Math.round(leftover * wAcc / fillWeight);
                    mains[i] = cum - pAcc; pAcc = cum;
                }
            }
        } else {
            // Fill children whose weights add up to zero get no space.
            for (int i = 0; i < n; i++) if (mains[i] == -1) mains[i] = 0;
        }
        return mains;
    }

    /**
     * Finds a child's size across the axis: the full inner cross size when it is stretched (and
     * not fixed) or set to fill, otherwise its own resolved width in a column or height in a row.
     */
    private int crossSizeFor(Widget<?> c, int innerCross) {
        Size cs = vertical() ? c.hsize : c.vsize;
        if (cross == Cross.STRETCH && cs.mode != Size.Mode.FIXED) return innerCross;
        if (cs.isFill()) return innerCross;
        return vertical() ? c.resolveWidth(innerCross) : c.resolveHeight(crossContentWidth(c, innerCross), innerCross);
    }

    /**
     * Finds the width used to work out a row child's height: its fixed width, its percentage of
     * innerCross, or its content width.
     */
    private int crossContentWidth(Widget<?> c, int innerCross) {
        return switch (c.hsize.mode) {
            case FIXED -> Math.round(c.hsize.value);
            case PERCENT -> Math.round(innerCross * c.hsize.value / 100f);
            default -> c.contentWidth();
        };
    }

    /**
     * Works in inner coordinates once padding is removed. Main and cross are mapped onto height
     * and width, or the other way round, so the placement loop serves both axes.
     */
    @Override
    public void arrange(int x, int y, int w, int h) {
        super.arrange(x, y, w, h);
        List<Widget<?>> v = vis();
        // The bounds are still recorded before this early return, so an empty flow keeps its
        // position and size.
        if (v.isEmpty()) return;

        int innerX = x + padding.left;
        int innerY = y + padding.top;
        int innerW = w - padding.horizontal();
        int innerH = h - padding.vertical();
        boolean vert = vertical();
        int innerMain = vert ? innerH : innerW;
        int innerCross = vert ? innerW : innerH;

        int[] mains = distributeMain(v, innerMain, innerCross);

        int n = v.size();
        int used = gap * Math.max(0, n - 1);
        for (int m : mains) used += m;
        // Space along the axis that no child or gap uses; zero when the children overflow.
        int free = Math.max(0, innerMain - used);

        int cursor = (vert ? innerY : innerX);
        int mainOffset = switch (main) {
            case START, BETWEEN -> 0;
            case CENTER -> free / 2;
            case END -> free;
        };
        cursor += mainOffset;
        // BETWEEN puts all free space between children. With 100 pixels of space, two 30-pixel
        // children and a gap of 0, free is 40, so the second child starts at 70 and ends flush
        // with the far edge.
        int betweenGap = (main == Main.BETWEEN && n > 1) ? (free / (n - 1)) : 0;

        for (int idx = 0; idx < n; idx++) {
            Widget<?> c = v.get(idx);
            int cm = mains[idx];
            int cc;
            if (vert) {
                cc = crossSizeFor(c, innerCross);
            } else {
                // In a row, a child's height is resolved from the width it was just given, not
                // from crossContentWidth as crossSizeFor would do.
                if (cross == Cross.STRETCH && c.vsize.mode != Size.Mode.FIXED) cc = innerCross;
                else if (c.vsize.isFill()) cc = innerCross;
                else cc = c.resolveHeight(cm, innerCross);
            }

            int crossStart = vert ? innerX : innerY;
            int crossOffset = switch (cross) {
                case START, STRETCH -> 0;
                // Goes negative when the child is larger than the cross space, centring the
                // overflow on both sides.
                case CENTER -> (innerCross - cc) / 2;
                case END -> innerCross - cc;
            };
            int crossPos = crossStart + crossOffset;

            if (vert) c.arrange(crossPos, cursor, cc, cm);
            else c.arrange(cursor, crossPos, cm, cc);

            // betweenGap is also added after the last child, but nothing is placed after it.
            cursor += cm + gap + betweenGap;
        }
    }

    /**
     * Turns off the press and hover scale animation; it only applies when onClick is set.
     */
    public boolean animate = true;
    public Flow noAnim() { this.animate = false; return this; }

    /**
     * Hover is tested only when some hover colour or a click handler makes it matter. The scale
     * pushed at the start is popped at the end, so the background, border, accents and all
     * children scale together.
     */
    @Override
    public void render(UiContext ctx) {
        boolean interactive = onClick != null;
        boolean hov = (hoverBackground != 0 || hoverBorder != 0 || interactive) && hovered(ctx);
        float s = (interactive && animate) ? animScale(ctx, hov) : 1f;
        boolean scaled = s != 1f;
        if (scaled) pushScale(ctx, s);

        int bg = hov && hoverBackground != 0 ? hoverBackground : background;
        int bd = hov && hoverBorder != 0 ? hoverBorder : border;

        if (dropShadow && (bg != 0)) ctx.dropShadow(x, y, w, h);
        if (bg != 0) ctx.rect(x, y, w, h, bg);
        if (bd != 0) {
            // Ring i is inset by i on each side, so its width shrinks by 2i; a width of 3 draws
            // rings at insets 0, 1 and 2.
            for (int i = 0; i < borderWidth; i++) {
                ctx.border(x + i, y + i, w - 2 * i, h - 2 * i, bd);
            }
        }
        if (edgeLeftWidth > 0) ctx.edgeLeft(x, y, h, edgeLeftWidth, edgeLeftColor);
        if (edgeTopWidth > 0) ctx.edgeTop(x, y, w, edgeTopWidth, edgeTopColor);

        // Painted after the panel's own decoration, so children appear on top of it.
        for (Widget<?> c : children) if (c.visible) c.render(ctx);

        // Asked for after the children are drawn, and uses this flow's own hover test even when a
        // child is under the cursor.
        if (tooltip != null && !tooltip.isEmpty() && hovered(ctx)) {
            ctx.requestTooltip(tooltip, ctx.mouseX, ctx.mouseY);
        }
        if (scaled) popScale(ctx);
    }

    /**
     * Children get the first chance; after that, only a left click runs onClick, with a press
     * effect and an optional sound. Any other click is consumed only when the flow paints a
     * background or border and is not clickThrough, so visible panels block clicks to whatever
     * lies beneath.
     */
    @Override
    public boolean mouseDown(double mx, double my, int button) {
        if (!visible || !contains(mx, my)) return false;
        // Children in reverse paint order (last painted = topmost), so a
        // widget added last gets clicks first.
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget<?> c = children.get(i);
            if (c.visible && c.mouseDown(mx, my, button)) return true;
        }
        if (onClick != null && button == Keys.MOUSE_LEFT) {
            triggerPress();
            if (playSound) Sounds.click();
            onClick.run();
            return true;
        }
        return !clickThrough && (background != 0 || border != 0);
    }

    /**
     * Sent to every visible child with no bounds check, so a press that starts inside can finish
     * after the pointer has left.
     */
    @Override
    public void mouseUp(double mx, double my, int button) {
        for (Widget<?> c : children) if (c.visible) c.mouseUp(mx, my, button);
    }

    /**
     * No bounds check either, so a child that is being dragged keeps getting moves outside this
     * flow.
     */
    @Override
    public boolean mouseDrag(double mx, double my, int button, double dx, double dy) {
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget<?> c = children.get(i);
            if (c.visible && c.mouseDrag(mx, my, button, dx, dy)) return true;
        }
        return false;
    }

    /**
     * Scroll only reaches children when the pointer is inside this flow; the topmost child that
     * handles it stops the search.
     */
    @Override
    public boolean scroll(double mx, double my, double amount) {
        if (!visible || !contains(mx, my)) return false;
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget<?> c = children.get(i);
            if (c.visible && c.scroll(mx, my, amount)) return true;
        }
        return false;
    }

    /**
     * Returns the first text field found at the point, searching the topmost child first, or null
     * when there is none.
     */
    @Override
    public TextField focusAt(double mx, double my) {
        if (!visible || !contains(mx, my)) return null;
        for (int i = children.size() - 1; i >= 0; i--) {
            TextField f = children.get(i).focusAt(mx, my);
            if (f != null) return f;
        }
        return null;
    }
}
