package com.zalbevio.wavelength.client.ui;

/**
 * Small fluent helpers on top of the engine. Kept deliberately thin — compose
 * {@link Flow}/{@link Button} directly for anything non-trivial.
 */
public final class Ui {

	private Ui() {
	}

	// ---------- spacers & dividers ----------

	/** A fixed-height spacer. */
	public static Widget<?> gap(int px) {
		// The column has no children, so its fixed height is all it contributes to a parent's
		// layout.
		return Flow.column().size(Size.fill(), Size.fixed(px));
	}

	/** A spacer that absorbs leftover space in its parent column. */
	public static Widget<?> grow() {
		// Filling both axes lets this empty column take whatever height the parent column has left
		// over.
		return Flow.column().size(Size.fill(), Size.fill());
	}

	/** 1px horizontal rule. */
	public static Widget<?> hline(int color) {
		return Flow.row().size(Size.fill(), Size.fixed(1)).background(color);
	}

	/** 1px vertical rule of a fixed height. */
	public static Widget<?> vline(int color, int h) {
		return Flow.column().size(Size.fixed(1), Size.fixed(h)).background(color);
	}

	/** "—— LABEL ——" section divider. */
	public static Flow sectionDivider(String label) {
		// The two fill-width rules split the row space either side of the label, and CENTER lines
		// them up with the text's middle.
		return Flow.row().size(Size.fill(), Size.content()).gap(14).cross(Flow.Cross.CENTER)
			.add(hline(Theme.DIVIDER))
			.add(Label.of(label, Theme.TEXT_SECTION))
			.add(hline(Theme.DIVIDER));
	}

	// ---------- containers ----------

	/** Neutral panel column. */
	public static Flow panel() {
		return Flow.column().size(Size.fill(), Size.content())
			.background(Theme.PANEL_BG).border(Theme.PANEL_BORDER);
	}

	/** Neutral card column with a darker border. */
	public static Flow card() {
		return Flow.column().size(Size.fill(), Size.content())
			.background(Theme.PANEL_BG).border(Theme.PANEL_BORDER_2);
	}

	// ---------- buttons (colour sets as named factories) ----------

	/** Success / green button. */
	public static Button greenButton(String label, Runnable onClick) {
		return new Button(label)
			.colors(Theme.BTN_GREEN_BG, Theme.BTN_GREEN_BORDER, Theme.BTN_GREEN_TEXT)
			.hover(Theme.BTN_GREEN_HOVER, Theme.BTN_GREEN_BORDER, Theme.BTN_GREEN_TEXT)
			.onClick(onClick).size(Size.content(), Size.fixed(34));
	}

	/** Danger / red button. */
	public static Button redButton(String label, Runnable onClick) {
		return new Button(label)
			.colors(Theme.BTN_RED_BG, Theme.BTN_RED_BORDER, Theme.BTN_RED_TEXT)
			.hover(Theme.BTN_RED_HOVER, Theme.BTN_RED_BORDER, Theme.BTN_RED_TEXT)
			.onClick(onClick).size(Size.content(), Size.fixed(34));
	}

	/** Neutral dark — the default action button. */
	public static Button neutralButton(String label, Runnable onClick) {
		return new Button(label)
			.colors(Theme.CONTROL_BG, Theme.PANEL_BORDER, Theme.TEXT_2)
			.hover(Theme.CONTROL_BG, Theme.accent(), Theme.TEXT)
			.onClick(onClick).size(Size.content(), Size.fixed(34));
	}

	/** Pill button, accent-coloured when active. */
	public static Button pill(String label, boolean active, Runnable onClick) {
		// The padding and fixed 34px height are set before the colours so both branches share the
		// same geometry.
		Button b = new Button(label).onClick(onClick).pad(15, 8).size(Size.content(), Size.fixed(34));
		if (active) {
			// The active state sets no hover colours, so hovering an active pill looks no
			// different.
			b.colors(Theme.alpha(Theme.accent(), 0.16F), Theme.accent(), Theme.accent());
		} else {
			b.colors(Theme.CONTROL_BG, Theme.PANEL_BORDER, Theme.TEXT_MUTED)
				.hover(Theme.CONTROL_BG, Theme.accent(), Theme.TEXT_2);
		}
		return b;
	}

	// ---------- tiny primitives ----------

	/** A solid colour square that lets clicks pass through. */
	public static Widget<?> swatch(int px, int color) {
		return Flow.column().size(Size.fixed(px), Size.fixed(px)).background(color).clickThrough();
	}

	/** A small coloured dot. */
	public static Widget<?> dot(int color) {
		// An 8px swatch, so dots also let clicks pass through to what lies beneath.
		return swatch(8, color);
	}

	/** Segmented progress bar. */
	public static SegmentBar segmentBar(int pct, int fillColor) {
		return new SegmentBar(pct, fillColor);
	}

	/** Slim non-segmented progress bar; {@code pct} is clamped to 0..100. */
	public static ProgressBar slimBar(int pct, int fillColor) {
		// The value is clamped once here and captured by the supplier, so the bar stays fixed at
		// that percentage and never re-reads pct.
		int p = Math.max(0, Math.min(100, pct));
		return new ProgressBar(() -> p).fill(fillColor).track(Theme.TRACK_BG).heightFixed(5);
	}
}
