package com.zalbevio.wavelength.client.ui;

import com.zalbevio.wavelength.common.data.NameplateAnim;
import com.zalbevio.wavelength.common.data.NameplateFrame;
import com.zalbevio.wavelength.common.data.PrivacyMode;

import java.util.function.IntUnaryOperator;

import net.minecraft.resources.Identifier;

/**
 * Preview of the nameplate: the name (with an optional privacy badge), an
 * optional rank row above and an optional activity row below, on an opaque
 * backdrop inside the configured frame. The frame animation only plays while
 * the preview is live (forced, or its hover host / itself is hovered).
 */
public final class NameplatePreview extends Widget<NameplatePreview> {

    private static final int PAD_X = 6, PAD_Y = 4;
    private static final int FONT_H = 9;
    private static final int NAME_PAD_Y = 3;
    private static final int NP_ICON = 8;
    /** Gap between a plate row and its icon. */
    private static final int ICON_GAP = 2;
    private static final int PANEL_GAP = 2;
    /** Sub-line geometry. The rank row renders at {@link #SUB_SCALE} of full size. */
    private static final int SUB_PAD_Y = 1;
    private static final float SUB_SCALE = 0.80f;
    /** Rank line: the chevron icon size, in plate px. */
    private static final int RANK_ICON = 5;
    /** Rank line: the rank name is truncated to this many raw pixels. */
    private static final int RANK_MAX_W = 150;
    /** Rank line: static soft gold. Activity line: fixed muted grey. */
    private static final int RANK_TEXT_COLOR = 0xFFDDBB55;
    private static final int ACT_TEXT_COLOR = 0xFFB8B9C0;

    private final NameplateFrame frame;
    private final NameplateAnim anim;
    /**
     * The colours come in as ARGB; bg and text are forced opaque when drawn, and border is forced
     * opaque only for the still frame.
     */
    private final int bg, border, text;
    /** Configured accent colour — used to bias animator highlights so each
     *  effect reads as the configured colour. */
    private final int accent;

    private float scale = 2f;
    /** Max on-screen width (px); {@code 0} = uncapped. The effective render scale
     *  shrinks so the plate's bounding box never exceeds it. */
    private int maxWidth = 0;
    private String name = "Player";
    /** Rank sub-line text. Blank = no rank. */
    private String rank = "";
    private Identifier privIcon;
    private int privColor = -1;
    /** Activity icon (null = no activity) and its sub-line text, pushed via
     *  {@link #activity}. */
    private Identifier actIcon;
    private String actText = "";
    /** Force the animator live regardless of hover. */
    private boolean forceLive = false;
    /** When set, the animator runs iff the cursor is over the host widget,
     *  rather than over the preview itself. {@code null} = use self-hover. */
    private Widget<?> hoverHost = null;
    /** Cached {x0,y0,x1,y1} bounding box from {@link #computeBounds}, so the
     *  reported size and the render share one measurement. Invalidated via
     *  {@link #invalidate} when any content input changes. */
    private float[] boundsCache;

    public NameplatePreview(NameplateFrame frame, NameplateAnim anim, int bg, int border, int text,
                            int accent) {
        // Null frame and anim fall back to SOLID and NONE so drawFrame and animator always have a
        // case to switch on.
        this.frame = frame == null ? NameplateFrame.SOLID : frame;
        this.anim = anim == null ? NameplateAnim.NONE : anim;
        this.bg = bg;
        this.border = border;
        this.text = text;
        this.accent = accent;
        this.hsize = Size.content();
        this.vsize = Size.content();
    }

    /** Preview scale (×), at least 0.5. The widget sizes to the plate at this scale. */
    public NameplatePreview scale(float s) {
        this.scale = Math.max(0.5f, s);
        return this;
    }

    /** Force the animator live (true) regardless of hover. With false (the
     *  default) it animates iff hovered. */
    public NameplatePreview live(boolean live) {
        this.forceLive = live;
        return this;
    }

    /** Drive the animator off hovering {@code host} instead of this preview.
     *  {@code live(true)} wins over this; unset / {@code null} = self-hover. */
    public NameplatePreview hoverHost(Widget<?> host) {
        this.hoverHost = host;
        return this;
    }

    /** Whether the animator should play this frame. {@code live(true)} forces it
     *  on; otherwise it plays iff the designated {@link #hoverHost} (or, unset,
     *  this preview) is hovered. */
    private boolean isLive(UiContext ctx) {
        if (forceLive) return true;
        // hovered is asked of the host when one is set, so the animation can follow a larger row
        // that contains the preview.
        return hoverHost != null ? hoverHost.hovered(ctx) : hovered(ctx);
    }

    /** Cap the on-screen width (px); the plate shrinks to fit (aspect kept).
     *  {@code 0} = uncapped (render at {@link #scale scale}). */
    public NameplatePreview maxWidth(int px) {
        this.maxWidth = Math.max(0, px);
        return this;
    }

    private void invalidate() {
        boundsCache = null;
    }

    /** Render scale, shrunk so the plate fits {@link #maxWidth}; never above
     *  the configured scale and never below 0.5. */
    private float effScale() {
        if (maxWidth <= 0) return scale;
        float[] b = bounds();
        float natural = b[2] - b[0];
        if (natural <= 0) return scale;
        // Example: a 120px plate at scale 2 under maxWidth 180 renders at 1.5; under maxWidth 40
        // it would be 0.33 but is held at 0.5, so the width can still exceed the cap.
        return Math.max(0.5f, Math.min(scale, maxWidth / natural));
    }

    public NameplatePreview name(String n) {
        // Null or empty names show "Player", so the name row is never zero-width.
        this.name = (n == null || n.isEmpty()) ? "Player" : n;
        invalidate();
        return this;
    }

    public NameplatePreview rank(String r) {
        this.rank = r == null ? "" : r;
        invalidate();
        return this;
    }

    public NameplatePreview privacy(Identifier tex, int color) {
        this.privIcon = tex;
        this.privColor = color;
        invalidate();
        return this;
    }

    /** Set the privacy badge from a {@link PrivacyMode} (null modes, or modes
     *  without an icon, change nothing). */
    public NameplatePreview privacy(PrivacyMode mode) {
        if (mode == null) return this;
        Identifier tex = WlIcons.privacy(mode);
        if (tex == null) return this;
        // The mode colour's alpha is replaced with 0xFF, so only its RGB is used.
        return privacy(tex, 0xFF000000 | mode.dotColor & 0xFFFFFF);
    }

    public NameplatePreview activity(Identifier tex, String text) {
        this.actIcon = tex;
        this.actText = text == null ? "" : text;
        invalidate();
        return this;
    }

    /** Whether a rank is configured — the rank row's show gate. */
    private boolean hasRank() {
        return !rank.isBlank();
    }

    /** Whether an activity is set — the activity row's show gate: it needs
     *  both an icon and non-blank text. */
    private boolean hasActivity() {
        return actIcon != null && !actText.isBlank();
    }

    /** The rank name, truncated to {@link #RANK_MAX_W}. */
    private String rankShown() {
        return truncate(rank, RANK_MAX_W);
    }

    /** Truncate {@code s} with an ellipsis to fit {@code maxW} raw px.
     *  Returns {@code s} unchanged when it already fits. */
    private static String truncate(String s, int maxW) {
        if (s == null || s.isEmpty()) return "";
        if (Text2.rawWidth(s) <= maxW) return s;
        final String ell = "\u2026";
        int ellW = Text2.rawWidth(ell);
        StringBuilder sb = new StringBuilder();
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            // Widths are measured one char at a time, so a surrogate pair is measured and appended
            // as two separate halves.
            int cw = Text2.rawWidth(s.substring(i, i + 1));
            // The ellipsis width is reserved on every step, so the result plus "…" stays within
            // maxW whenever the ellipsis alone fits.
            if (w + cw + ellW > maxW) break;
            sb.append(s.charAt(i));
            w += cw;
        }
        return sb.append(ell).toString();
    }

    /**
     * Axis-aligned bounding box {@code {x0,y0,x1,y1}} of the plate's full
     * content, in plate-pixel coords with the name row centred horizontally on
     * the origin — the name, the rank line, the activity row, the padding and
     * the frame (which reaches {@link NameplateFrame#inset()} beyond the panel).
     * Both the reported size and the render derive from it. Cached in
     * {@link #boundsCache} until a content input changes ({@link #invalidate}).
     */
    private float[] bounds() {
        if (boundsCache == null) boundsCache = computeBounds();
        return boundsCache;
    }

    private float[] computeBounds() {
        int nameW = Text2.rawWidth(name);
        int privAdv = privIcon != null ? (NP_ICON + ICON_GAP) : 0;
        int nameRowW = nameW + privAdv;
        // Half-height of the name band; the rank row sits above -half and the activity row below
        // +half, and render uses the same 7.
        int half = 7;
        int nameTop = -half + NAME_PAD_Y;
        // Content bbox, seeded with the name row.
        float pL = -nameRowW / 2f;
        float pR =  nameRowW / 2f;
        float pT =  nameTop;
        float pB =  nameTop + FONT_H;
        // Rank line above: chevron + gap + scaled rank text + gap + chevron.
        if (hasRank()) {
            int rankVW = Math.round(Text2.rawWidth(rankShown()) * SUB_SCALE);
            int subFontH = Math.round(FONT_H * SUB_SCALE);
            // Two chevrons, two gaps and the scaled text; render lays the row out from the same
            // sum, so the two must change together.
            float rowW = 2 * RANK_ICON + 2 * ICON_GAP + rankVW;
            float rankTop = -half - 2 - subFontH;
            pL = Math.min(pL, -rowW / 2f);
            pR = Math.max(pR,  rowW / 2f);
            pT = Math.min(pT, rankTop);
        }
        // Activity row below: icon + gap + centred text.
        if (hasActivity()) {
            float rowW = NP_ICON + ICON_GAP + Text2.rawWidth(actText);
            // Two px of spacing plus one more put the activity row below +half; render repeats
            // this offset.
            float actTop = half + 2 + 1;
            pL = Math.min(pL, -rowW / 2f);
            pR = Math.max(pR,  rowW / 2f);
            pB = Math.max(pB, actTop + FONT_H);
        }
        // Inflate by the padding, the frame inset and a 1px margin.
        int fp = frame.inset();
        int gm = 1;
        // Box is {x0,y0,x1,y1}; callers take width as b[2]-b[0] and height as b[3]-b[1].
        return new float[] {
                pL - PAD_X - fp - gm, pT - PAD_Y - fp - gm,
                pR + PAD_X + fp + gm, pB + PAD_Y + fp + gm
        };
    }

    @Override
    public int contentWidth() {
        float[] b = bounds();
        return Math.round((b[2] - b[0]) * effScale());
    }

    @Override
    public int contentHeight(int forWidth) {
        float[] b = bounds();
        return Math.round((b[3] - b[1]) * effScale());
    }

    @Override
    public void render(UiContext ctx) {
        float[] b = bounds();
        float pL = b[0], pT = b[1];
        float s = effScale();
        // Integer scale for the frame ring so it stays on the pixel grid.
        int si = Math.max(1, Math.round(s));
        int g = si;
        // The ring is inset one frame unit from the widget edge on each side.
        int rx = x + g, ry = y + g;
        int rw = w - 2 * g, rh = h - 2 * g;

        // Backdrop (flat, opaque).
        ctx.rect(x, y, w, h, opaque(bg));

        // Frame, then the text rows on top.
        drawFrame(ctx, si, rx, ry, rw, rh, isLive(ctx));
        int half = 7;
        // The privacy badge follows the name inline: the name+badge group is
        // centred, with the badge right of the name text.
        int nameW = Text2.rawWidth(name);
        int privAdv = privIcon != null ? (NP_ICON + ICON_GAP) : 0;
        int nameRowW = nameW + privAdv;
        // The name plus badge group is centred, so the text starts half the combined width left of
        // the origin.
        float nameTextX = -nameRowW / 2f;
        int nameTop = -half + NAME_PAD_Y;
        // Rank line above the name: scaled rank text flanked by two chevrons.
        if (hasRank()) {
            String rankStr = rankShown();
            int rankVW = Math.round(Text2.rawWidth(rankStr) * SUB_SCALE);
            int subFontH = Math.round(FONT_H * SUB_SCALE);
            float rowW = 2 * RANK_ICON + 2 * ICON_GAP + rankVW;
            float leftX = -rowW / 2f;
            float textX = leftX + RANK_ICON + ICON_GAP;
            float rightX = textX + rankVW + ICON_GAP;
            float rankTop = -half - 2 - subFontH;
            // The chevron vertically centred on the (smaller) rank text.
            float iconY = rankTop + (subFontH - RANK_ICON) / 2f;
            int cs = Math.max(1, Math.round(RANK_ICON * s));
            // wx and wy measure from the box's top-left, so every row lands in widget space from x
            // and y.
            ctx.icon(WlIcons.RANK, wx(leftX, pL, s), wy(iconY, pT, s), cs, RANK_TEXT_COLOR);
            ctx.icon(WlIcons.RANK, wx(rightX, pL, s), wy(iconY, pT, s), cs, RANK_TEXT_COLOR);
            ctx.rawTextScaled(rankStr, wx(textX, pL, s), wy(rankTop, pT, s),
                    RANK_TEXT_COLOR, s * SUB_SCALE, true);
        }
        ctx.rawTextScaled(name, wx(nameTextX, pL, s), wy(nameTop, pT, s), opaque(text), s, true);
        // Privacy badge: an inline glyph right of the name text, in the mode's colour.
        if (privIcon != null) {
            float ix = nameTextX + nameW + ICON_GAP;
            float iy = nameTop + 0.5f;
            ctx.icon(privIcon, wx(ix, pL, s), wy(iy, pT, s),
                    Math.max(1, Math.round(NP_ICON * s)), privColor);
        }
        // Activity row below the name: [icon]{text}, fixed muted colour, static.
        if (hasActivity()) {
            float rowW = NP_ICON + ICON_GAP + Text2.rawWidth(actText);
            float iconX = -rowW / 2f;
            float textX = iconX + NP_ICON + ICON_GAP;
            float top = half + 2 + 1;
            float iconY = top + 0.5f;
            ctx.icon(actIcon, wx(iconX, pL, s), wy(iconY, pT, s),
                    Math.max(1, Math.round(NP_ICON * s)), ACT_TEXT_COLOR);
            ctx.rawTextScaled(actText, wx(textX, pL, s), wy(top, pT, s),
                    ACT_TEXT_COLOR, s, true);
        }
    }

    /** Plate-local X → screen X, relative to the bounding box's left edge, scaled. */
    private int wx(float plate, float pL, float s) {
        return x + Math.round((plate - pL) * s);
    }

    /** Plate-local Y → screen Y (see {@link #wx}). */
    private int wy(float plate, float pT, float s) {
        return y + Math.round((plate - pT) * s);
    }

    /** Frame geometry per {@link NameplateFrame}, coloured by the animator (see {@link ColorFn}/{@link Mask}). */
    private void drawFrame(UiContext ctx, int s, int x, int y, int w, int h, boolean live) {
        ColorFn fn = animator(ctx.time, live);
        int t = Math.max(1, Math.round(frame.thickness() * s));
        switch (frame) {
            case SOLID, HEAVY -> ring(ctx, x, y, w, h, t, all(), fn);
            case DOUBLE -> {
                ring(ctx, x, y, w, h, t, all(), fn);
                int g = 2 * s;
                // The inner ring is drawn only when the box is over four gaps wide and tall, so it
                // cannot cross the outer one.
                if (w > 4 * g && h > 4 * g) {
                    ring(ctx, x + g, y + g, w - 2 * g, h - 2 * g, t, all(), fn);
                }
            }
            case NOTCHED -> {
                Mask notch = corners(3 * s);
                ring(ctx, x, y, w, h, t, not(notch), fn);
                int tickRgb = lerp(accent, 0xFFFFFF, 0.35f);
                // The notch corners keep the animator's alpha but take a fixed colour 35% of the
                // way from the accent to white.
                ring(ctx, x, y, w, h, t, notch, u -> withAlphaOf(fn.at(u), tickRgb));
            }
            case CORNERS -> ring(ctx, x, y, w, h, t, corners(6 * s), fn);
            case DASHED  -> ring(ctx, x, y, w, h, t, dash(s), fn);
            case UNDERLINE -> ring(ctx, x, y, w, h, t, bottom(), fn);
            case INSET -> {
                ring(ctx, x, y, w, h, t, topLeft(), u -> mapRgb(fn.at(u), c -> lerp(c, 0xFFFFFF, 0.35f)));
                ring(ctx, x, y, w, h, t, bottomRight(), u -> mapRgb(fn.at(u), c -> scaleRgb(c, 0.55f)));
            }
            case ORNATE -> {
                // A halo one unit outside the main ring, in the accent at 30% of the animator's
                // alpha.
                ring(ctx, x - s, y - s, w + 2 * s, h + 2 * s, s, all(), u -> argb(alpha01(fn.at(u)) * 0.3f, accent));
                ring(ctx, x, y, w, h, s, all(), fn);
                int g = 3 * s;
                if (w > 4 * g && h > 4 * g) {
                    ring(ctx, x + g, y + g, w - 2 * g, h - 2 * g, s, all(), fn);
                }
                int gemRgb = lerp(accent, 0xFFFFFF, 0.4f);
                int gs = 2 * s;
                // Gem colours sample the animator at each corner's perimeter fraction: 0, w/per,
                // (w+h)/per and (2w+h)/per, with per = 2(w+h).
                float per = 2f * (w + h);
                ctx.rect(x + s,         y + s,         gs, gs, withAlphaOf(fn.at(0f), gemRgb));
                ctx.rect(x + w - s - gs, y + s,         gs, gs, withAlphaOf(fn.at(w / per), gemRgb));
                ctx.rect(x + w - s - gs, y + h - s - gs, gs, gs, withAlphaOf(fn.at((w + h) / per), gemRgb));
                ctx.rect(x + s,         y + h - s - gs, gs, gs, withAlphaOf(fn.at((2f * w + h) / per), gemRgb));
            }
        }
    }

    /** Per-animation colour function for the preview. {@code u} is the path
     *  position in [0,1); {@code time} is the shared editor clock; {@code live}
     *  is whether this frame should animate — when false the animator is the
     *  static border at full alpha, so the plate stays still.
     *
     *  <p>The highlight effects lerp the configured {@code border} toward a
     *  {@code bright} tint derived from the configured {@code accent}, keeping
     *  the alpha near-opaque. */
    private ColorFn animator(float time, boolean live) {
        // The configured accent's highlight tint, shared by the animated states.
        int bright = lerp(accent, 0xFFFFFF, 0.55f);
        if (!live) {
            // Not live: every u gives one fixed colour, so the frame is drawn as single runs.
            return u -> opaque(border); // still frame at the true border colour
        }
        switch (anim) {
            // Fade of the whole border between the configured border and its
            // accent highlight, with alpha following the same phase.
            case PULSE -> {
                // p runs 0..1 at 3 rad/s, about one cycle every 2.1s; alpha swings between 0.35
                // and 1.
                float p = 0.5f + 0.5f * (float) Math.sin(time * 3.0f);
                int c = lerp(border, bright, p);
                float a = 0.35f + 0.65f * p;
                return u -> argb(a, c);
            }
            // Hue cycle sweeping the hue wheel at full alpha.
            case RAINBOW -> {
                // Shifting the hue by time*0.1 turns the wheel once every 10s.
                return u -> opaque(hue(frac(u + time * 0.1f)));
            }
            // A bright accent flash that sweeps the ring.
            case GLINT -> {
                float head = frac(time * 0.18f);
                // Distance is circular, so the glint passes the u=0/1 seam without a break.
                return u -> highlight(bright, gauss(circDist(u, head), 0.055f));
            }
            // Faster glint with a trailing fade.
            case COMET -> {
                float head = frac(time * 0.42f);
                // tailDist measures only behind the head, so the head's front edge is sharp and a
                // tail of sigma 0.13 trails it.
                return u -> highlight(bright, gauss(tailDist(u, head), 0.13f));
            }
            // A bounded sine ripple: bright crests travelling around the ring.
            case SHIMMER -> {
                return u -> {
                    // Three crests per lap; squaring the wave narrows them, and the 0.85 scale
                    // caps the glow short of full bright.
                    float sv = 0.5f + 0.5f * (float) Math.sin(6.2831855f * (u * 3.0f - time * 0.5f));
                    return highlight(bright, sv * sv * 0.85f);
                };
            }
            // Twinkling bright flecks at fixed positions over the configured border.
            case SPARKLE -> {
                return u -> {
                    float best = 0f;
                    for (int i = 0; i < 7; i++) {
                        // Positions are steps of about 0.618 wrapped by frac, spreading the seven
                        // flecks round the ring without clumps.
                        float ph = i * 1.9f, pos = i * 0.6180339f;
                        float tw = (float) Math.sin(time * 2.2f + ph);
                        // Only the positive half of each sine lights its fleck, so each one is
                        // dark half the time.
                        if (tw <= 0f) continue;
                        float g = tw * gauss(circDist(u, frac(pos)), 0.03f);
                        if (g > best) best = g;
                    }
                    return highlight(bright, best);
                };
            }
            default -> {
                return u -> opaque(border);
            }
        }
    }

    /** The shared "lit" colour: the configured {@code border} lerped toward the
     *  {@code bright} accent highlight by {@code glow} (0..1), at near-opaque alpha. */
    private int highlight(int bright, float glow) {
        glow = clamp01(glow);
        // Alpha only runs 0.94 to 1, so the highlight effects keep the frame near-opaque.
        return argb(0.94f + 0.06f * glow, lerp(border, bright, glow));
    }

    // ---- animator helpers ----
    private static float gauss(float d, float sigma) {
        return (float) Math.exp(-(d * d) / (2f * sigma * sigma));
    }

    private static float circDist(float u, float head) {
        float d = Math.abs(u - head);
        // Wraparound distance on the unit loop: u 0.95 and head 0.05 give 0.1, not 0.9.
        return Math.min(d, 1f - d);
    }

    /** Distance behind {@code head} going forward round the ring (comet tail). */
    private static float tailDist(float u, float head) {
        float d = head - u;
        // Ring positions ahead of the head wrap to the far end: u 0.9 with head 0.1 is 0.2 behind.
        return d < 0 ? d + 1f : d;
    }

    // ---- geometry masks (arc in px along the perimeter of a w×h box) ----
    private static Mask all() {
        return (arc, w, h) -> true;
    }

    private static Mask bottom() {
        // The bottom edge spans arc w+h to 2w+h, in the clockwise order ring walks.
        return (arc, w, h) -> arc >= (w + h) && arc <= (2f * w + h);
    }

    private static Mask dash(int s) {
        float period = 7f * s, on = 4f * s;
        return (arc, w, h) -> {
            // The dash phase restarts at each edge's start, so every side begins with a drawn
            // dash.
            float t = arc < w ? arc
                    : arc < w + h ? arc - w
                    : arc < 2 * w + h ? arc - (w + h) : arc - (2 * w + h);
            // Per unit of scale: 4px on, 3px off.
            return t % period < on;
        };
    }

    private static Mask not(Mask m) {
        return (arc, w, h) -> !m.covers(arc, w, h);
    }

    private static Mask topLeft() {
        return (arc, w, h) -> arc < w || arc >= 2 * w + h;
    }

    private static Mask bottomRight() {
        // The complement of topLeft: right and bottom edges.
        return (arc, w, h) -> !(arc < w) && !(arc >= 2 * w + h);
    }

    private static Mask corners(int len) {
        return (arc, w, h) -> {
            float per = 2f * (w + h);
            float[] cs = {0f, w, w + h, 2f * w + h};
            for (float c : cs) {
                float d = Math.abs(arc - c);
                // Distance wraps round the perimeter so the corner at arc 0 also covers the end of
                // the left edge.
                d = Math.min(d, per - d);
                if (d < len) return true;
            }
            return false;
        };
    }

    // ---- perimeter renderer (merges equal-colour runs into single rects) ----
    private static void edge(int n, Mask m, ColorFn fn, float arcBase, float per,
                             int w, int h, Span out) {
        int runStart = -1, runColor = 0;
        for (int i = 0; i < n; i++) {
            // Pixel centres are sampled, and the colour is looked up at arc/per in [0,1).
            float arc = arcBase + i + 0.5f;
            boolean on = m.covers(arc, w, h);
            int c = on ? fn.at(arc / per) : 0;
            // A run ends when coverage stops or the colour changes, so a still frame needs only
            // one rect per edge.
            if (!on || runStart < 0 || c != runColor) {
                if (runStart >= 0) out.emit(runStart, i - runStart, runColor);
                if (on) { runStart = i; runColor = c; } else runStart = -1;
            }
        }
        if (runStart >= 0) out.emit(runStart, n - runStart, runColor);
    }

    private static void ring(UiContext ctx, int x, int y, int w, int h, int t, Mask m, ColorFn fn) {
        int vh = h - 2 * t;
        // Too small to fit two thicknesses: nothing is drawn, which also keeps vh positive.
        if (w <= 2 * t || h <= 2 * t) return;
        float per = 2f * (w + h);
        // top
        edge(w, m, fn, 0f, per, w, h, (s, n, c) -> ctx.rect(x + s, y, n, t, c));
        // right
        edge(vh, m, fn, w + t, per, w, h, (s, n, c) -> ctx.rect(x + w - t, y + t + s, t, n, c));
        // bottom
        edge(w, m, fn, w + h, per, w, h, (s, n, c) -> ctx.rect(x + w - s - n, y + h - t, n, t, c));
        // left
        edge(vh, m, fn, 2 * w + h + t, per, w, h, (s, n, c) -> ctx.rect(x, y + h - t - s - n, t, n, c));
    }

    // ---- colour helpers ----
    private static int opaque(int rgb) {
        return 0xFF000000 | rgb & 0xFFFFFF;
    }

    private static int argb(float alpha, int rgb) {
        int a = Math.max(0, Math.min(255, Math.round(255f * alpha)));
        return a << 24 | rgb & 0xFFFFFF;
    }

    /** Normalised 0..1 alpha of a packed {@code 0xAARRGGBB}. */
    private static float alpha01(int argb) {
        return ((argb >>> 24) & 0xFF) / 255f;
    }

    /** Keep {@code animArgb}'s alpha, take {@code rgb} as the colour. */
    private static int withAlphaOf(int animArgb, int rgb) {
        return animArgb & 0xFF000000 | rgb & 0xFFFFFF;
    }

    /** Transform the colour of a packed {@code 0xAARRGGBB}, keeping its alpha. */
    private static int mapRgb(int argb, IntUnaryOperator f) {
        int a = (argb >>> 24) & 0xFF;
        return a << 24 | f.applyAsInt(argb & 0xFFFFFF) & 0xFFFFFF;
    }

    private static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    private static int hue(float h) {
        int r = (int) (clamp01(Math.abs(h * 6f - 3f) - 1f) * 0xFF);
        int g = (int) (clamp01(2f - Math.abs(h * 6f - 2f)) * 0xFF);
        int b = (int) (clamp01(2f - Math.abs(h * 6f - 4f)) * 0xFF);
        return r << 16 | g << 8 | b;
    }

    private static int lerp(int a, int b, float t) {
        t = clamp01(t);
        int ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF;
        int br = b >> 16 & 0xFF, bg = b >> 8 & 0xFF, bb = b & 0xFF;
        // Each channel is truncated toward zero, so t near 1 can stop one step short of b.
        return (int) (ar + (br - ar) * t) << 16
                | (int) (ag + (bg - ag) * t) << 8
                | (int) (ab + (bb - ab) * t);
    }

    /** Scale a 0xRRGGBB colour by {@code f}, clamping each channel. */
    private static int scaleRgb(int c, float f) {
        // Only the upper end is clamped; f is expected to be non-negative.
        int r = Math.min(255, (int) ((c >> 16 & 0xFF) * f));
        int g = Math.min(255, (int) ((c >> 8 & 0xFF) * f));
        int b = Math.min(255, (int) ((c & 0xFF) * f));
        return r << 16 | g << 8 | b;
    }

    /** Maps a perimeter position to a packed ARGB colour. */
    @FunctionalInterface
    private interface ColorFn {
        int at(float u);
    }

    /** Which perimeter pixels a geometry draws. */
    @FunctionalInterface
    private interface Mask {
        boolean covers(float arc, int w, int h);
    }

    /** Per-segment callback: draw a span of {@code len} px at edge offset
     *  {@code start} in colour {@code color}; the caller projects it onto its edge. */
    @FunctionalInterface
    private interface Span { void emit(int start, int len, int color); }
}
