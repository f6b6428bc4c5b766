// Stand-in for NeoForge's RegisterKeyMappingsEvent: fired on the mod bus; adds key mappings to the options.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    private final List<KeyMapping> mappings;

    /** Registered mappings go to the shared list that registered() gives back. */
    public RegisterKeyMappingsEvent() {
        this(REGISTERED);
    }

    public static List<KeyMapping> registered() {
        return List.copyOf(REGISTERED);
    }

    /** The list given is where registered mappings go (the options' key list). */
    public RegisterKeyMappingsEvent(List<KeyMapping> mappings) {
        this.mappings = mappings;
    }

    public void register(KeyMapping key) {
        mappings.add(key);
    }

    public List<KeyMapping> getMappings() {
        return mappings;
    }
}
