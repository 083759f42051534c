// Stand-in for the loader: sends payloads from the client to the server it is joined to.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn == null) throw new IllegalStateException("Not connected to a server");
        conn.send(payload);
    }
}
