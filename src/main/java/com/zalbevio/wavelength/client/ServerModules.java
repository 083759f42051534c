/*
 * Tracks which modules the server has enabled, defaulting to all of them until told otherwise.
 * After the first call, apply replaces the set and returns the modules whose state flipped. reset
 * restores the all-enabled, unprimed state.
 */
package com.zalbevio.wavelength.client;

import com.zalbevio.wavelength.common.data.WlModule;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class ServerModules {

    private static EnumSet<WlModule> enabled = EnumSet.allOf(WlModule.class);

    private static boolean primed = false;

    private ServerModules() { }

    public static boolean isEnabled(WlModule m) {
        // A null module counts as enabled.
        return m == null || enabled.contains(m);
    }

    public static List<WlModule> apply(EnumSet<WlModule> set) {
        // A null set means every module is on.
        EnumSet<WlModule> next = set == null ? EnumSet.allOf(WlModule.class) : EnumSet.copyOf(set);
        List<WlModule> changed = new ArrayList<>();
        if (primed) {
            for (WlModule m : WlModule.values()) {
                if (enabled.contains(m) != next.contains(m)) changed.add(m);
            }
        }
        enabled = next;
        primed = true;
        return changed;
    }

    public static void reset() {
        enabled = EnumSet.allOf(WlModule.class);
        primed = false;
    }
}
