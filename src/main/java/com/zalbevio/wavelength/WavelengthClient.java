package com.zalbevio.wavelength;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/**
 * Wavelength's client entry point: key mappings, and the local player's data pushed to the server.
 */
@Mod(value = "wavelength", dist = Dist.CLIENT)
public class WavelengthClient {

    public static KeyMapping menuKey, quickProjectKey, pvpKey;

    public WavelengthClient(IEventBus modBus) {}

    public static void pushLocalPlayerData() {}
}
