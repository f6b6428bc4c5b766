// Stand-in for FML's ModContainer: one mod's id, its mod bus, its configs and extension points.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Holds one mod's id (also its namespace), its mod bus, and the configs and extension points
 * registered on it. Constructing it builds a ModInfo with the fixed version "0" and a ModFileInfo
 * for the root, then adds itself to ModList. Real FML takes the version from the mod's metadata.
 */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final ModInfo info;
    private final Map<Class<?>, Supplier<?>> extensions = new HashMap<>();
    private final List<ModConfig> configs = new ArrayList<>();

    /** The launcher makes one per mod: its id, its mod bus and the folder its resources sit in. */
    public ModContainer(String modId, IEventBus eventBus, Path root) {
        this.modId = modId;
        this.eventBus = eventBus;
        this.info = new ModInfo(modId, modId, "0");
        ModFileInfo file = new ModFileInfo(root, List.of(info));
        info.setOwningFile(file);
        ModList.get().add(this, file);
    }

    public String getModId() {
        return modId;
    }

    public String getNamespace() {
        return modId;
    }

    public IModInfo getModInfo() {
        return info;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(type, spec, this, fileName);
        configs.add(config);
        ConfigTracker.INSTANCE.trackConfig(config);
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensions.put(point, extension);
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, () -> extension);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getCustomExtension(Class<T> point) {
        Supplier<?> found = extensions.get(point);
        return found == null ? Optional.empty() : Optional.of((T) found.get());
    }
}
