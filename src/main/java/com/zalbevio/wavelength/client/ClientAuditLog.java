/*
 * Keeps a client-side snapshot of audit entries in a static immutable list. apply replaces the
 * list wholesale, reset empties it, and recent hands out a mutable copy. ago formats an entry's
 * millisecond timestamp as a coarse relative age.
 */
package com.zalbevio.wavelength.client;

import java.util.ArrayList;
import java.util.List;

public final class ClientAuditLog {

    public record Entry(long at, String actor, String action) { }

    private static List<Entry> entries = List.of();

    private ClientAuditLog() { }

    public static void apply(List<Entry> list) {
        entries = list == null ? List.of() : List.copyOf(list);
    }

    public static List<Entry> recent() {
        return new ArrayList<>(entries);
    }

    public static boolean isEmpty() {
        return entries.isEmpty();
    }

    public static void reset() {
        entries = List.of();
    }

    public static String ago(long at) {
        // Clamped at zero, so future timestamps read "0s ago". Each unit truncates, so 90,000 ms
        // back gives 90 s, which becomes "1m ago".
        long s = Math.max(0, (System.currentTimeMillis() - at) / 1000L);
        if (s < 60) return s + "s ago";
        long m = s / 60;
        if (m < 60) return m + "m ago";
        long h = m / 60;
        if (h < 24) return h + "h ago";
        return (h / 24) + "d ago";
    }
}
