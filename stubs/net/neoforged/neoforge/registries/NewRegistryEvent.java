// Stand-in for NeoForge's NewRegistryEvent: the mod hands over the registries it made; they become known by key.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class NewRegistryEvent extends Event implements IModBusEvent {
    private final List<Registry<?>> registries = new ArrayList<>();

    public NewRegistryEvent() {
    }

    public <T> void register(Registry<T> registry) {
        registries.add(registry);
    }

    public <T> Registry<T> create(RegistryBuilder<T> builder) {
        Registry<T> registry = builder.create();
        register(registry);
        return registry;
    }

    void fill() {
        registries.forEach(RegistryManager::addOwn);
    }
}
