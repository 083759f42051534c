// Stand-in for the loader: one loaded mod (its info from neoforge.mods.toml and its mod event bus).
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

public class ModContainer {
    private final ModInfo info;
    private final IEventBus bus;

    public ModContainer(ModInfo info, IEventBus bus) {
        this.info = info;
        this.bus = bus;
    }

    public String getModId() { return info.modId(); }

    public ModInfo getModInfo() { return info; }

    public IEventBus getEventBus() { return bus; }

    public record ModInfo(String modId, String version) {
        public String getVersion() { return version; }
    }
}
