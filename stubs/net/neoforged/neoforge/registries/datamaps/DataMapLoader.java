// Stand-in for NeoForge's DataMapLoader: reads data/<ns>/data_maps/<registry>/<name>.json for every registered data map type and sets the values on the registry.
package net.neoforged.neoforge.registries.datamaps;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

/**
 * Loads only when loadAll is called, whereas NeoForge's loader runs as a reload listener on every
 * data pack reload.
 */
public final class DataMapLoader {
    private DataMapLoader() {}

    /** Loads the files of every data map type registered in RegisterDataMapTypesEvent. */
    public static void loadAll() {
        for (DataMapType<?, ?> type : RegisterDataMapTypesEvent.registered()) load(type);
    }

    @SuppressWarnings("unchecked")
    private static <R, T> void load(DataMapType<R, T> type) {
        Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.get(type.registryKey().location());
        if (registry == null) return;
        String file = type.id().getPath();
        TagLoader.eachFile("data_maps/" + TagLoader.folderOf(type.registryKey().location()), (id, json) -> {
            if (!id.getNamespace().equals(type.id().getNamespace()) || !id.getPath().equals(file)) return;
            // Only the values object is read; NeoForge also honours replace and remove, which this
            // stub ignores.
            JsonObject values = json.getAsJsonObject().getAsJsonObject("values");
            if (values == null) return;
            for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                JsonElement raw = entry.getValue().isJsonObject() && entry.getValue().getAsJsonObject().has("value")
                        ? entry.getValue().getAsJsonObject().get("value") : entry.getValue();
                T value = type.codec().parse(JsonOps.INSTANCE, raw).getOrThrow(message -> new IllegalStateException(
                        "data map " + type.id() + " entry " + entry.getKey() + ": " + message));
                if (entry.getKey().startsWith("#")) {
                    registry.getTag(TagKey.create(type.registryKey(), ResourceLocation.parse(entry.getKey().substring(1))))
                            .ifPresent(set -> set.forEach(h -> h.unwrapKey().ifPresent(k -> registry.setData(type, k, value))));
                } else {
                    ResourceLocation at = ResourceLocation.parse(entry.getKey());
                    if (registry.containsKey(at)) registry.setData(type, ResourceKey.create(type.registryKey(), at), value);
                }
            }
        });
    }
}
