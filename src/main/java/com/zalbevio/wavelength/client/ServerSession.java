/*
 * Reports a shared game: true when connected without an integrated server, or when the integrated
 * server has been published to the network.
 */
package com.zalbevio.wavelength.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

public final class ServerSession {

    private ServerSession() { }

    public static boolean isMultiplayer() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return false;
        if (!mc.hasSingleplayerServer()) return true;
        IntegratedServer srv = mc.getSingleplayerServer();
        return srv != null && srv.isPublished();
    }
}
