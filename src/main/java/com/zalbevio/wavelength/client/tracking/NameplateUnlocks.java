package com.zalbevio.wavelength.client.tracking;

import com.zalbevio.wavelength.common.data.Achievement;
import com.zalbevio.wavelength.common.data.NameplateDesign;
import com.zalbevio.wavelength.common.data.StatData;

/** Client-side evaluation of gating nameplate unlocks. */
public final class NameplateUnlocks {

    private NameplateUnlocks() {}

    /**
     * Best achievement in a stat category -- the badge to wear when a design
     * locks that category. Evaluated against the local tracker directly.
     */
    public static Achievement badgeOf(String category) {
        return StatTracker.getData().badgeForCategory(category);
    }

    /**
     * Passes badgeOf so the design judges its lock against the best achievement in each category,
     * read live from the local tracker.
     */
    public static boolean isUnlocked(NameplateDesign d) {
        return d.isUnlocked(NameplateUnlocks::badgeOf);
    }

    public static int gatingUnlocked() {
        int n = 0;
        for (NameplateDesign d : NameplateDesign.gatingCustom()) {
            if (isUnlocked(d)) n++;
        }
        return n;
    }

    /** 0..1 fraction of the design's gating requirement already met (1 if it is free or already unlocked). */
    public static float progress(NameplateDesign d) {
        if (d.isFree() || isUnlocked(d)) return 1f;
        StatData sd = StatTracker.getData();
        // "@all" progress is the share of gating designs already unlocked, for example 3 of 4
        // gives 0.75; with no gating designs it counts as done.
        if ("@all".equals(d.reqCategory)) {
            int total = NameplateDesign.gatingCustom().size();
            return total == 0 ? 1f : (gatingUnlocked() / (float) total);
        }
        // "@any" takes the best fraction over all categories, each measured against the tier
        // threshold for that category.
        if ("@any".equals(d.reqCategory)) {
            float best = 0f;
            for (String cat : NameplateDesign.CATEGORIES) {
                best = Math.max(best, frac(sd.countForCategory(cat), d.reqTier.thresholdFor(cat)));
            }
            return best;
        }
        return frac(sd.countForCategory(d.reqCategory), d.reqTier.thresholdFor(d.reqCategory));
    }

    /**
     * Clamped to 0..1; a zero or negative threshold counts as met, which also avoids dividing by
     * zero.
     */
    private static float frac(long count, int threshold) {
        if (threshold <= 0) return 1f;
        float f = (float) count / threshold;
        return f < 0f ? 0f : f > 1f ? 1f : f;
    }
}
