// Stand-in for NeoForge's RegisterDataMapTypesEvent: fired on the mod bus; collects the data map types.
package net.neoforged.neoforge.registries.datamaps;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterDataMapTypesEvent extends Event implements IModBusEvent {
    /**
     * This list is static, so types registered through any instance of this event add up here, and
     * registering one again counts as a duplicate.
     */
    private static final List<DataMapType<?, ?>> REGISTERED = new ArrayList<>();

    public RegisterDataMapTypesEvent() {
    }

    public <T, R> void register(DataMapType<R, T> type) {
        for (DataMapType<?, ?> known : REGISTERED) {
            if (known.id().equals(type.id()) && known.registryKey().equals(type.registryKey())) {
                throw new IllegalArgumentException("Tried to register data map type " + type.id() + " twice");
            }
        }
        REGISTERED.add(type);
    }

    public static List<DataMapType<?, ?>> registered() {
        return List.copyOf(REGISTERED);
    }
}
