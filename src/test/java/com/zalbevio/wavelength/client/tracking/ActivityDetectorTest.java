/*
 * Drives the static ActivityDetector along one timeline of growing stat counts, checking that a
 * fresh action outranks movement and that movement alone counts as exploring only once the actions
 * are ACTIVE_MS old.
 */
package com.zalbevio.wavelength.client.tracking;

import com.zalbevio.wavelength.common.data.ActivityType;
import com.zalbevio.wavelength.common.data.StatData;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ActivityDetectorTest {

    @Test
    void latestActionWinsOverMovingThenIdleOrAfk() {
        // Detector state is static, so it is cleared first to keep earlier detections out of this
        // timeline.
        ActivityDetector.clear();
        StatData s = new StatData();
        long t = 1_000_000L;
        assertEquals(ActivityType.IDLE, ActivityDetector.detect(s, t, false));
        // Mining while walking shows mining, not exploring.
        s.blocksMined++; s.distanceTraveled += 300;
        assertEquals(ActivityType.MINING, ActivityDetector.detect(s, t + 50, false));
        s.mobsKilled++;
        assertEquals(ActivityType.FIGHTING, ActivityDetector.detect(s, t + 100, false));
        // Once the actions are older than the window, walking alone is exploring.
        s.distanceTraveled += 300;
        assertEquals(ActivityType.EXPLORING, ActivityDetector.detect(s, t + 100 + ActivityDetector.ACTIVE_MS, false));
        assertEquals(ActivityType.AFK, ActivityDetector.detect(s, t + 100 + 2 * ActivityDetector.ACTIVE_MS, true));
    }
}
