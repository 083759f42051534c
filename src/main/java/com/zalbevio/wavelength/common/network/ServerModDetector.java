package com.zalbevio.wavelength.common.network;

/**
 * Client side: whether the connected server runs Wavelength. Set once the
 * server sends one of its payloads (it only does so when it has the mod);
 * reset on disconnect.
 */
public final class ServerModDetector {

    /** Volatile: set from the network handler, read on the render thread. */
    private static volatile boolean present;

    private ServerModDetector() {}

    public static boolean isPresent() { return present; }

    /** The server proved it has the mod. */
    public static void markPresent() { present = true; }

    public static void reset() { present = false; }
}
