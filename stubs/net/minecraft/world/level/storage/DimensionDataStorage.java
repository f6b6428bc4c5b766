// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by name; saving writes dirty data to NBT kept in memory.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) { this.registries = registries; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        T fresh = factory.constructor().get();
        set(name, fresh);
        return fresh;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && saved.containsKey(name)) {
            CompoundTag tag = saved.get(name);
            data = factory.deserializer().apply(tag.getCompound("data"), registries);
            cache.put(name, data);
        }
        return (T) data;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            SavedData data = e.getValue();
            if (!data.isDirty() && saved.containsKey(e.getKey())) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            saved.put(e.getKey(), root);
            data.setDirty(false);
        }
    }

    /** What the last save wrote for a name, or null. */
    @Nullable
    public CompoundTag savedTag(String name) { return saved.get(name); }

    /** Drops the live objects so the next get reads them back from what was saved. */
    public void reloadFromSaved() { cache.clear(); }
}
