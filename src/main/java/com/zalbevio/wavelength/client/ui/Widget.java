package com.zalbevio.wavelength.client.ui;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix3x2fStack;

/**
 * The single base node of the UI tree. A widget has a {@link Size} on each axis (which the
 * {@link Flow} parents read to lay it out), an absolute rect assigned during
 * {@link #arrange(int, int, int, int)}, and two passes:
 *
 * <ol>
 *   <li><b>arrange</b> — receive the final rect; containers position their children here.</li>
 *   <li><b>render</b> — paint into {@link UiContext}.</li>
 * </ol>
 *
 * <p>Hit-testing uses the laid-out rect, so rendering and input share coordinates.
 *
 * <p>Fluent setters return {@code S} (self-typed) so chains stay on the concrete type.
 */
public abstract class Widget<S extends Widget<S>> {
	// ---- layout ----
	public Size hsize = Size.content();
	public Size vsize = Size.content();

	// ---- geometry, set during arrange ----
	public int x, y, w, h;
	public boolean visible = true;

	/** The widget currently armed for a captured mouse drag, or null. */
	private static Widget<?> dragOwner;

	@SuppressWarnings("unchecked")
	protected S self() {
		return (S) this;
	}

	public S size(Size hh, Size vv) {
		this.hsize = hh;
		this.vsize = vv;
		return self();
	}

	public S width(Size s) {
		this.hsize = s;
		return self();
	}

	public S height(Size s) {
		this.vsize = s;
		return self();
	}

	public S widthFixed(int px) {
		return width(Size.fixed(px));
	}

	public S heightFixed(int px) {
		return height(Size.fixed(px));
	}

	public S widthFill() {
		return width(Size.fill());
	}

	public S heightFill() {
		return height(Size.fill());
	}

	public S fillWidth() {
		return width(Size.fill());
	}

	// =================================================================
	// Layout protocol
	// =================================================================

	/** Width this widget wants given {@code avail}. */
	public int resolveWidth(int avail) {
		return switch (hsize.mode) {
			// FIXED and PERCENT values are floats, rounded to whole pixels; for example 33% of 250
			// gives 82.5, which rounds to 83.
			case FIXED -> Math.round(hsize.value);
			case PERCENT -> Math.round(avail * hsize.value / 100f);
			case FILL -> avail;
			case CONTENT -> contentWidth();
		};
	}

	/** Height this widget wants given the resolved {@code width}. Needs width for wrapping text. */
	public int resolveHeight(int width, int avail) {
		return switch (vsize.mode) {
			case FIXED -> Math.round(vsize.value);
			case PERCENT -> Math.round(avail * vsize.value / 100f);
			case FILL -> avail;
			// Width is resolved first and passed in, so content such as wrapped text can report a
			// height that depends on it.
			case CONTENT -> contentHeight(width);
		};
	}

	/** Natural width if sized {@code CONTENT} horizontally. */
	public abstract int contentWidth();

	/** Natural height if sized {@code CONTENT} vertically, given the resolved {@code width}. */
	public abstract int contentHeight(int width);

	/** Receive the final absolute rect. Containers position children here. */
	public void arrange(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	// =================================================================
	// Render + input
	// =================================================================

	/** Paint into the context. */
	public abstract void render(UiContext ctx);

	public boolean contains(double mx, double my) {
		// The right and bottom edges are exclusive, so adjacent widgets never both claim the same
		// pixel.
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	/** Arm a widget for a captured mouse drag. */
	public static void grabDrag(Widget<?> w) {
		dragOwner = w;
	}

	/** Release any captured drag. */
	public static void releaseDrag() {
		dragOwner = null;
	}

	/** The widget that currently has a captured drag, or null. */
	public static Widget<?> dragOwner() {
		return dragOwner;
	}

	/**
	 * Whether this widget should be treated as hovered this frame: visible, not clipped out of view
	 * ({@link UiContext#mouseInClip()}), and the mouse inside its laid-out rect.
	 */
	public boolean hovered(UiContext ctx) {
		// Checking the clip first keeps widgets scrolled out of view from reacting to a mouse that
		// lies over their off-screen rect.
		return visible && ctx.mouseInClip() && contains(ctx.mouseX, ctx.mouseY);
	}

	public boolean mouseDown(double mx, double my, int button) {
		return false;
	}

	public void mouseUp(double mx, double my, int button) {
	}

	/** Handle a mouse drag; override to react (e.g. a scrollbar thumb). */
	public boolean mouseDrag(double mx, double my, int button, double dx, double dy) {
		return false;
	}

	public boolean scroll(double mx, double my, double amountY) {
		return false;
	}

	public boolean keyPressed(int keyCode, int modifiers) {
		return false;
	}

	public boolean charTyped(int codePoint) {
		return false;
	}

	/** The text field to focus at the given point, or null. */
	public TextField focusAt(double mx, double my) {
		return null;
	}

	// ---------- live animations: hover scale-up + a press bounce ----------

	// Hover-grow + press-bounce, rendered by scaling the whole subtree around its centre — so
	// every subclass inherits the motion without touching its own render code.
	private float animHover = 0f;    // eased 0..1
	/**
	 * The first frame has no time delta, so hover snaps to its settled value instead of animating
	 * in from zero.
	 */
	private float animLastT = -1f;   // <0 → first frame, snap to settled
	/**
	 * Starting far in the past puts the press bounce outside its 0.32s window, so no bounce plays
	 * until triggerPress.
	 */
	private float animPressT = -100f;

	// Optional key into the shared animation state map below.
	public Object animId = null;
	private static final Map<Object, float[]> ANIM = new HashMap<>();

	/** Shared animation state: [hoverEase, lastT, pressT]. Only used when the widget has an
	 *  {@link #animId}; returns null when there's no id (callers fall back to the instance fields). */
	private float[] animState() {
		// Widgets sharing an animId share one state array, so a widget rebuilt each frame keeps
		// its animation if it reuses the same id.
		return animId == null ? null : ANIM.computeIfAbsent(animId, k -> new float[] { 0f, -1f, -100f });
	}

	/** Key this widget's animation state in the shared map; fluent. */
	public S animId(Object id) {
		this.animId = id;
		return self();
	}

	/** Wipe the shared animation map. */
	public static void clearAnim() {
		ANIM.clear();
	}

	// When true, scale-up hover motion is disabled app-wide. Press bounce stays.
	public static boolean suppressHoverScale = false;

	/** Advance hover/press springs and return the scale factor for the current frame. */
	protected float animScale(UiContext ctx, boolean hovered) {
		float[] st = animState();
		float hv = st != null ? st[0] : animHover;
		float lt = st != null ? st[1] : animLastT;
		float pt = st != null ? st[2] : animPressT;
		float t = ctx.time;
		if (lt < 0f) hv = hovered ? 1f : 0f;            // first frame: no entrance pop
		// dt is capped at 0.05s so a stalled frame cannot jump the ease; a clock running backwards
		// gives dt 0.
		float dt = lt < 0f ? 0f : Math.max(0f, Math.min(0.05f, t - lt));
		lt = t;
		// Framerate-independent exponential ease toward 1.0 (hover) / 0.0 (rest).
		float k = Math.min(1f, dt * 14f);
		hv += ((hovered ? 1f : 0f) - hv) * k;
		// Press bounce: a damped oscillation starting 3.2% smaller at the press and
		// settling within 0.32s. Absolute elapsed time keeps the motion identical at
		// any frame rate.
		float e = t - pt;
		float bounce;
		if (e < 0.32f) {
			// At e=0 the result is -0.032, a 3.2% shrink; by 0.32s the envelope exp(-4.48) has
			// decayed to about 1%.
			double env = Math.exp(-e * 14f);
			bounce = (float) (-env * Math.cos(e * 30f) * 0.032);
		} else {
			bounce = 0f;
		}
		// State is written back before the scale is computed so that the next frame continues from
		// it.
		if (st != null) { st[0] = hv; st[1] = lt; st[2] = pt; }
		else { animHover = hv; animLastT = lt; animPressT = pt; }
		// At full hover this gives 1.03, a 3% grow; suppressHoverScale removes only this term and
		// leaves the bounce.
		float hoverGrow = suppressHoverScale ? 0f : hv * 0.03f;
		return 1f + hoverGrow + bounce;
	}

	/** Start this widget's press bounce at the last rendered time. */
	public void triggerPress() {
		float[] st = animState();
		// If no frame has been rendered yet, the press time is set to 0 rather than the -1
		// sentinel.
		if (st != null) { st[2] = st[1] < 0f ? 0f : st[1]; }
		else { animPressT = animLastT < 0f ? 0f : animLastT; }
	}

	protected void pushScale(UiContext ctx, float s) {
		Matrix3x2fStack m = ctx.dc.pose();
		m.pushMatrix();
		// Translating to the centre, scaling and translating back scales the subtree about its
		// middle; every pushScale must be matched by popScale.
		float cx = x + w / 2f, cy = y + h / 2f;
		m.translate(cx, cy);
		m.scale(s, s);
		m.translate(-cx, -cy);
	}

	protected void popScale(UiContext ctx) {
		ctx.dc.pose().popMatrix();
	}
}
