package com.zalbevio.wavelength.common.network;

/**
 * Client side: whether the connected server runs Wavelength. The server proves
 * it by registering the mod's channels when the client joins; with no
 * connection (title screen, after a disconnect) the answer is no.
 */
public final class ServerModDetector {

    private ServerModDetector() {}

    public static boolean isPresent() {
        // The client-data push channel stands for the whole mod. If the server has not registered
        // it, the answer is no even when other channels exist.
        return WlNet.canSendC2S(SyncPacket.CLIENT_DATA_PUSH_ID);
    }
}
