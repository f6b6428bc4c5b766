// Stand-in for FML's ModList: the ids of the mods present (minecraft, neoforge, create, sable, simulated, createlanterns) and their files.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new LinkedHashSet<>(List.of("minecraft", "neoforge", "create", "sable", "simulated", "createlanterns"));
    private final Map<String, ModFileInfo> files = new LinkedHashMap<>();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    public ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    public Collection<ModFileInfo> getModFiles() {
        return new ArrayList<>(files.values());
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public int size() {
        return loaded.size();
    }

    /** The constructed mods, for the loader's events. */
    Collection<ModContainer> containers() {
        return new ArrayList<>(containers.values());
    }

    /** Called by ModContainer: records a constructed mod and its file. */
    void add(ModContainer container, ModFileInfo file) {
        loaded.add(container.getModId());
        containers.put(container.getModId(), container);
        files.put(container.getModId(), file);
    }
}
