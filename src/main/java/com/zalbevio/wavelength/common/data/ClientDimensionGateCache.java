package com.zalbevio.wavelength.common.data;

import com.zalbevio.wavelength.common.network.SyncPacket;

/**
 * Client mirror of the server's dimension gates (see {@link DimensionGateManager}):
 * whether the Nether and the End are open, each portal's base state, and the
 * event a portal is linked to. Empty until the first sync.
 */
public final class ClientDimensionGateCache {

    private static final SyncPacket.Gate OPEN = new SyncPacket.Gate(true, true, "", "");

    /**
     * Needed because the default OPEN gates look the same as a real sync of two open gates.
     */
    private static boolean synced;
    private static SyncPacket.Gate nether = OPEN, end = OPEN;

    private ClientDimensionGateCache() {}

    /** Stores one gate sync. */
    public static void apply(SyncPacket.Gate netherGate, SyncPacket.Gate endGate) {
        // A null gate in a sync is treated as open.
        nether = netherGate != null ? netherGate : OPEN;
        end = endGate != null ? endGate : OPEN;
        synced = true;
    }

    public static void reset() {
        nether = OPEN;
        end = OPEN;
        synced = false;
    }

    public static boolean hasSynced() { return synced; }
    public static boolean isNetherOpen() { return nether.open(); }
    public static boolean isEndOpen() { return end.open(); }
    public static boolean getNetherBaseEnabled() { return nether.base(); }
    public static boolean getEndBaseEnabled() { return end.base(); }
    /** "" or null when not linked. */
    public static String getNetherLinkedEventId() { return nether.eventId(); }
    public static String getEndLinkedEventId() { return end.eventId(); }
    public static String getNetherLinkedEventName() { return nether.eventName(); }
    public static String getEndLinkedEventName() { return end.eventName(); }
}
