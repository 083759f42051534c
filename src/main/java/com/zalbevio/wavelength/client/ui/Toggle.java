package com.zalbevio.wavelength.client.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** 48x24 on/off pill with a frame-animated knob + color fade. The widget flips nothing
 *  itself — {@link #onToggle} fires on click and the caller changes the bound state. */
public final class Toggle extends Widget<Toggle> {
    private static final int TRACK_W = 48, TRACK_H = 24, KNOB = 16;
    private static final int OFF_BORDER = 0xff4a4b52;

    public final BooleanSupplier state;
    public Runnable onToggle;
    public int onColor = Theme.accent();

    // Knob position eases toward the on/off target each frame; track and border colors
    // blend toward onColor. The eased value lives in this instance, or in ANIM when an
    // animKey is set.
    private Object animKey;
    private float anim = -1f, lastT = -1f;

    public Toggle(BooleanSupplier state, Runnable onToggle) {
        this.state = state;
        this.onToggle = onToggle;
        this.hsize = Size.fixed(TRACK_W);
        this.vsize = Size.fixed(TRACK_H);
    }

    public Toggle onColor(int c) { this.onColor = c; return this; }
    /** Keep the animation state under {@code k}, shared across Toggle instances, so a
     *  Toggle rebuilt from scratch continues its animation instead of snapping. */
    public Toggle animKey(Object k) { this.animKey = k; return this; }

    @Override public int contentWidth() { return TRACK_W; }
    @Override public int contentHeight(int forWidth) { return TRACK_H; }

    @Override
    public void render(UiContext ctx) {
        float target = state.getAsBoolean() ? 1f : 0f;
        // With no stored state the knob starts at the target, so a first render shows no slide.
        float cur = animKey != null ? ANIM.getOrDefault(animKey, target) : (anim < 0 ? target : anim);
        float t = ctx.time;
        // dt is 0 on an instance's first frame and capped at 0.05s, so after a pause the knob
        // covers at most 80% (0.05 × 16) of the gap in one step.
        float dt = (lastT < 0) ? 0f : Math.max(0f, Math.min(0.05f, t - lastT));
        lastT = t;
        // Exponential ease: at 60 fps, dt ≈ 0.0167 closes about 27% of the gap per frame. cur
        // stays between its old value and target, so it never leaves 0..1.
        cur += (target - cur) * Math.min(1f, dt * 16f);
        // Snaps once within 0.003 so the value settles exactly on 0 or 1.
        if (Math.abs(cur - target) < 0.003f) cur = target;
        if (animKey != null) ANIM.put(animKey, cur); else anim = cur;
        ctx.rect(x, y, w, h, lerpColor(Theme.TRACK_OFF, onColor, cur));
        ctx.border(x, y, w, h, lerpColor(OFF_BORDER, onColor, cur));
        // 3px inset on each side; with w = 48 the knob travels 26px, from x+3 to x+29.
        int offX = x + 3, onX = x + w - KNOB - 3;
        int knobX = Math.round(offX + (onX - offX) * cur);
        ctx.rect(knobX, y + (h - KNOB) / 2, KNOB, KNOB, Theme.KNOB);
    }
    // Per-key animation state, shared across all Toggle instances. Keyed by the
    // caller-provided object.
    private static final Map<Object, Float> ANIM = new HashMap<>();

    private static int lerpColor(int a, int b, float t) {
        int aa = (a >>> 24) & 0xff, ar = (a >> 16) & 0xff, ag = (a >> 8) & 0xff, ab = a & 0xff;
        int ba = (b >>> 24) & 0xff, br = (b >> 16) & 0xff, bg = (b >> 8) & 0xff, bb = b & 0xff;
        return Math.round(aa + (ba - aa) * t) << 24
                | Math.round(ar + (br - ar) * t) << 16
                | Math.round(ag + (bg - ag) * t) << 8
                | Math.round(ab + (bb - ab) * t);
    }

    @Override
    public boolean mouseDown(double mx, double my, int button) {
        // Only button 1 toggles; other buttons are passed on.
        if (!visible || button != Keys.MOUSE_LEFT || !contains(mx, my)) return false;
        Sounds.tick();
        if (onToggle != null) onToggle.run();
        return true;
    }
}
