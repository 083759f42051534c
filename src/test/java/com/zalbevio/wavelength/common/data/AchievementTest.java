/*
 * Checks Achievement's per-category thresholds: forCount switches tier exactly at each one,
 * progressToNext gives 0 at a tier, about 0.5 halfway to the next and 1 at DIAMOND, which has no
 * next tier, and exploring badges compare distance with thresholds times 1000.
 */
package com.zalbevio.wavelength.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AchievementTest {

    @Test
    void tierChangesExactlyAtEachThreshold() {
        for (String cat : NameplateDesign.CATEGORIES) {
            for (Achievement a : Achievement.values()) {
                if (a == Achievement.NONE) continue;
                int t = a.thresholdFor(cat);
                // One below a threshold must give the constant just before, so tiers must be
                // declared in rising order right after NONE.
                assertEquals(Achievement.values()[a.ordinal() - 1], Achievement.forCount(t - 1, cat), cat);
                assertEquals(a, Achievement.forCount(t, cat), cat);
            }
        }
    }

    @Test
    void progressRunsFromThisTierToTheNext() {
        int bronze = Achievement.BRONZE.thresholdFor("combat"), silver = Achievement.SILVER.thresholdFor("combat");
        assertEquals(0f, Achievement.BRONZE.progressToNext(bronze, "combat"));
        assertEquals(0.5f, Achievement.BRONZE.progressToNext(bronze + (silver - bronze) / 2, "combat"), 0.01f);
        assertEquals(-1, Achievement.DIAMOND.nextThresholdFor("combat"));
        assertEquals(1f, Achievement.DIAMOND.progressToNext(0, "combat"));
    }

    @Test
    void exploringCountsDistanceInThousands() {
        StatData s = new StatData();
        // E.g. a threshold of 5 means 4999 still gives NONE and 5000 gives BRONZE.
        s.distanceTraveled = Achievement.BRONZE.thresholdFor("exploring") * 1000L - 1;
        assertEquals(Achievement.NONE, s.badgeForCategory("exploring"));
        s.distanceTraveled++;
        assertEquals(Achievement.BRONZE, s.badgeForCategory("exploring"));
    }
}
