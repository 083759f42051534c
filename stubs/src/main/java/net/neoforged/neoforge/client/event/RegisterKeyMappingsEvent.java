// Stand-in for the loader: posted on a client's mod bus once the mod is loaded, for its key mappings.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    /** The stand-in's mappings join the key table when made; the saved bindings are read after this event. */
    public void register(KeyMapping key) {}
}
