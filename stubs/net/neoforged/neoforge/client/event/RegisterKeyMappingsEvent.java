// Stand-in for NeoForge's RegisterKeyMappingsEvent: fired on the mod bus; adds key mappings to the options.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    /** The mappings the mods registered, in order. */
    public static List<KeyMapping> registered() {
        return List.copyOf(REGISTERED);
    }

    /** Joins the mapping to the options' key mappings, as every one the game knows. */
    public void register(KeyMapping key) {
        REGISTERED.add(key);
        options.addKeyMappings(key);
    }
}
