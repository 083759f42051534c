package com.zalbevio.wavelength.client.ui;

import net.minecraft.resources.Identifier;

/**
 * Achievement medal icon tinted by tier. Gold and diamond get two twinkling
 * sparkles along the top edge, timed off {@code ctx.time}. LOCKED is drawn
 * as a faded grey tint.
 *
 * <p>Optionally bobs gently up and down; off by default.
 */
public final class Badge extends Widget<Badge> {

    public enum Tier { BRONZE, SILVER, GOLD, DIAMOND, LOCKED }

    /** The tint color used for each tier. */
    public static int tierColor(Tier tier) {
        return switch (tier) {
            case BRONZE  -> 0xFFD98A4E;
            case SILVER  -> 0xFFCDD6E0;
            case GOLD    -> 0xFFF0B429;
            case DIAMOND -> 0xFF5AD7E6;
            case LOCKED  -> 0xFF6E6F76;
        };
    }

    private final Tier tier;
    private final int size;
    private Identifier face = WlIcons.BADGE;
    private boolean bob = false;
    // Offset per tier so several badges never animate in lockstep.
    private float phase;

    /** Inset of the two sparkles from the medal's sides, as a fraction of
     *  the medal's size. */
    private static final float MARGIN = 0.0625f;

    public Badge(Tier tier, int size) {
        this.tier = tier;
        this.size = size;
        // Ordinal times 1.3 gives BRONZE 0, SILVER 1.3, GOLD 2.6, so different tiers start at
        // different points of the sine.
        this.phase = tier.ordinal() * 1.3f;
        this.hsize = Size.fixed(size);
        this.vsize = Size.fixed(size);
    }

    /** Swap the default face (WlIcons.BADGE) for the medal icon (WlIcons.MEDAL). */
    public Badge medal() { this.face = WlIcons.MEDAL; return this; }

    /** Opt into the gentle bob. */
    public Badge bob() { this.bob = true; return this; }

    /** Override this badge's animation phase (defaults to a per-tier offset) —
     *  only matters when several badges animate at once and shouldn't be
     *  identically timed. */
    public Badge phase(float phase) { this.phase = phase; return this; }

    @Override public int contentWidth()                   { return size; }
    @Override public int contentHeight(int forWidth)      { return size; }

    @Override
    public void render(UiContext ctx) {
        // Center the largest square that fits in the laid-out bounds.
        int s = Math.min(w, h);
        if (s <= 0) return;
        // The bob moves 2px for medals 60px or larger and 1px below that. Math.round turns the
        // sine into a whole-pixel step.
        int dy = bob ? Math.round((float) Math.sin(ctx.time * 1.7f + phase)
                * (s >= 60 ? 2f : 1f)) : 0;
        int ox = x + (w - s) / 2, oy = y + (h - s) / 2 + dy;
        ctx.icon(face, ox, oy, s,
                tier == Tier.LOCKED ? Theme.withAlpha(tierColor(Tier.LOCKED), 130)
                                    : tierColor(tier));
        // Only GOLD and DIAMOND reach the sparkle code.
        if (tier != Tier.GOLD && tier != Tier.DIAMOND) return;
        int sparkle = Theme.lerp(tierColor(tier), 0xFFFFFFFF, 0.60f);
        // Sparkle units scale with the medal, e.g. s=48 gives unit 2, and never drop below 1px.
        int unit = Math.max(1, Math.round(s / 24f));
        int m = Math.round(s * MARGIN);
        // Alpha swings between 0.25 and 1.0, so the sparkle dims but never disappears.
        float a1 = 0.25f + 0.75f * (0.5f + 0.5f * (float) Math.sin(ctx.time * 2.3f + phase));
        twinkle(ctx, ox + m, oy, unit, Theme.withAlpha(sparkle, Math.round(a1 * 255)));
        // A different speed and a 1.7 offset keep the second sparkle out of step with the first.
        float a2 = 0.25f + 0.75f * (0.5f + 0.5f * (float) Math.sin(ctx.time * 2.0f + phase + 1.7f));
        // This subtracts the sparkle's 3-unit width so the right sparkle sits the same margin m in
        // from the right edge.
        twinkle(ctx, ox + s - m - 3 * unit, oy, unit, Theme.withAlpha(sparkle, Math.round(a2 * 255)));
    }

    /** A small plus-shaped sparkle, three units wide and tall. */
    private static void twinkle(UiContext ctx, int x, int y, int unit, int color) {
        ctx.rect(x, y + unit, 3 * unit, unit, color);
        ctx.rect(x + unit, y, unit, 3 * unit, color);
    }
}
