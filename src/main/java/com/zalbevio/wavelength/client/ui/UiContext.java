package com.zalbevio.wavelength.client.ui;

import java.util.ArrayDeque;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Per-frame drawing context handed to every {@link Widget}. Wraps vanilla's
 * {@link GuiGraphicsExtractor} and {@link Font}, and carries the per-frame mouse coords,
 * animation time and a single shared tooltip slot.
 *
 * <p>Shapes are drawn with the integer {@code fill} path.
 */
public final class UiContext {

	/** The live vanilla graphics object. Widgets reach in here for anything not covered below. */
	public final GuiGraphicsExtractor dc;
	/** The font used for text. */
	public final Font tr;
	/** Current mouse position. */
	public int mouseX;
	public int mouseY;
	/** Animation clock that drives hover/press animations. */
	public float time;

	// Tooltip slot — the last request wins.
	public String tooltip;
	/**
	 * Requests overwrite each other, so only the last widget to ask in a frame gets its tooltip
	 * shown.
	 */
	public int tooltipX;
	public int tooltipY;

	public UiContext(GuiGraphicsExtractor dc, Font tr) {
		this.dc = dc;
		this.tr = tr;
	}

	public void requestTooltip(String text, int mx, int my) {
		this.tooltip = text;
		this.tooltipX = mx;
		this.tooltipY = my;
	}

	// ---------- shapes ----------

	public void rect(int x, int y, int w, int h, int argb) {
		// Empty sizes and a zero alpha byte skip the draw entirely; a fully transparent fill would
		// paint nothing anyway.
		if (w <= 0 || h <= 0 || (argb >>> 24) == 0) {
			return;
		}
		dc.fill(x, y, x + w, y + h, argb);
	}

	/**
	 * Draws a square 32x32 icon texture scaled to {@code size} and tinted with {@code argb}
	 * (pass {@code 0xFFFFFFFF} for untinted).
	 */
	public void icon(Identifier tex, int x, int y, int size, int argb) {
		if (size <= 0 || (argb >>> 24) == 0) {
			return;
		}
		// The whole 32x32 texture is used as the UV region and scaled to size, so icons must be
		// exactly 32x32 to map one-to-one.
		dc.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0, 0, size, size, 32, 32, 32, 32, argb);
	}

	// ---------- boxes ----------

	/** Feathered drop shadow just outside the rect — integer {@code fill} only. */
	public void dropShadow(int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// The outer 1px ring is lighter (0x33) and the inner ring darker (0x55); both are offset
		// right and down, so the shadow falls to the bottom-right only.
		dc.fill(x + 2, y + h + 1, x + w + 2, y + h + 2, 0x33000000);
		dc.fill(x + w + 1, y + 2, x + w + 2, y + h + 2, 0x33000000);
		dc.fill(x + 1, y + h, x + w + 1, y + h + 1, 0x55000000);
		dc.fill(x + w, y + 1, x + w + 1, y + h + 1, 0x55000000);
	}

	/** 1px rectangle outline using plain fills. */
	public void border(int x, int y, int w, int h, int argb) {
		if (w <= 0 || h <= 0) {
			return;
		}
		dc.fill(x, y, x + w, y + 1, argb);
		dc.fill(x, y + h - 1, x + w, y + h, argb);
		// The side strips run from y+1 to y+h-1, so the corners are not painted twice, which would
		// double the alpha on translucent colours.
		dc.fill(x, y + 1, x + 1, y + h - 1, argb);
		dc.fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
	}

	/** An accent stripe of {@code thickness} px down the left edge of a box. */
	public void edgeLeft(int x, int y, int h, int thickness, int argb) {
		dc.fill(x, y, x + thickness, y + h, argb);
	}

	/** An accent line of {@code thickness} px along the top edge of a box. */
	public void edgeTop(int x, int y, int w, int thickness, int argb) {
		dc.fill(x, y, x + w, y + thickness, argb);
	}

	// ---------- text (caller always passes a fully-resolved ARGB) ----------

	public void text(String s, int x, int y, int argb) {
		text(s, x, y, argb, true);
	}

	/** Text drawn via {@link Glyphs}. */
	public void text(String s, int x, int y, int argb, boolean shadow) {
		Glyphs.draw(dc, tr, s, x, y, argb, shadow, 1f);
	}

	public void textRight(String s, int rightX, int y, int argb) {
		text(s, rightX - textWidth(s), y, argb);
	}

	public void textCenter(String s, int x, int w, int y, int argb) {
		// Odd leftover space is truncated by integer division, so the text sits up to half a pixel
		// left of true centre; a string wider than w starts left of x.
		text(s, x + (w - textWidth(s)) / 2, y, argb);
	}

	/** Trim {@code s} with an ellipsis so it fits {@code maxW}. */
	public String trim(String s, int maxW) {
		if (s == null) {
			return "";
		}
		// The width check uses Glyphs at scale 1, so it agrees with text() but not with the raw
		// vanilla calls.
		if (Glyphs.width(tr, s, 1f) <= maxW) {
			return s;
		}
		int ell = Glyphs.width(tr, "…", 1f);
		// At least one character is always kept, so a very narrow maxW still returns one character
		// plus the ellipsis and can overflow.
		while (s.length() > 1 && Glyphs.width(tr, s, 1f) > maxW - ell) {
			s = s.substring(0, s.length() - 1);
		}
		return s + "…";
	}

	public int textWidth(String s) {
		return Glyphs.width(tr, s, 1f);
	}

	public int fontHeight() {
		return tr.lineHeight;
	}

	// ---------- raw vanilla text (vanilla renderer instead of Glyphs) ----------

	public void rawText(String s, int x, int y, int argb, boolean shadow) {
		dc.text(tr, s, x, y, argb, shadow);
	}

	public void rawTextCenter(String s, int x, int w, int y, int argb, boolean shadow) {
		rawText(s, x + (w - rawTextWidth(s)) / 2, y, argb, shadow);
	}

	/** Raw vanilla text scaled by {@code factor} about its top-left {@code (x, y)}. */
	public void rawTextScaled(String s, int x, int y, int argb, float factor, boolean shadow) {
		if (s == null || s.isEmpty()) return;
		Matrix3x2fStack m = dc.pose();
		m.pushMatrix();
		// The text is drawn at the origin after translating, so scaling grows it from (x, y)
		// rather than from the screen origin.
		m.translate(x, y);
		m.scale(factor, factor);
		dc.text(tr, s, 0, 0, argb, shadow);
		m.popMatrix();
	}

	public int rawTextWidth(String s) {
		return tr.width(s);
	}

	public int rawFontHeight() {
		return tr.lineHeight;
	}

	/** Draw text scaled by {@code factor} (same scale both axes) at {@code (x, y)} in screen space. */
	public void textScaled(String s, int x, int y, int argb, float factor, boolean shadow) {
		Glyphs.draw(dc, tr, s, x, y, argb, shadow, factor);
	}

	/** Width {@code s} occupies when {@link #textScaled} at {@code factor}. */
	public int scaledWidth(String s, float factor) {
		return Glyphs.width(tr, s, factor);
	}

	/** Height a scaled line of text occupies at {@code factor}. */
	public int scaledHeight(float factor) {
		return Math.round(tr.lineHeight * factor);
	}

	// ---------- clipping ----------

	public void clipPush(int x, int y, int w, int h) {
		int[] top = clips.peek();
		// The pushed rect is intersected with the current top, so nested clips only shrink; a
		// child larger than its parent is still cut to the parent.
		int x0 = x, y0 = y, x1 = x + w, y1 = y + h;
		if (top != null) {
			x0 = Math.max(x0, top[0]);
			y0 = Math.max(y0, top[1]);
			x1 = Math.min(x1, top[2]);
			y1 = Math.min(y1, top[3]);
		}
		clips.push(new int[] { x0, y0, x1, y1 });
		// The stack keeps the intersected clip for input hit-testing; the scissor gets the raw rect.
		dc.enableScissor(x, y, x + w, y + h);
	}

	public void clipPop() {
		// Every pop must match a push: the deque and the scissor stack are popped together, and
		// poll() on an empty deque returns null.
		clips.poll();
		dc.disableScissor();
	}

	private final ArrayDeque<int[]> clips = new ArrayDeque<>();

	/** Whether the mouse is inside every active clip. */
	public boolean mouseInClip() {
		int[] c = clips.peek();
		// Only the top entry is checked because it is already the intersection of every clip
		// beneath it; with no clip, the mouse counts as inside.
		return c == null || (mouseX >= c[0] && mouseX < c[2] && mouseY >= c[1] && mouseY < c[3]);
	}
}
