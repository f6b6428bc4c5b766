// Stand-in for Minecraft's ItemProperties: keeps item property functions by item and name.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import org.jetbrains.annotations.Nullable;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static ItemPropertyFunction register(Item item, ResourceLocation name, ClampedItemPropertyFunction function) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, function);
        return function;
    }

    @Nullable
    public static ItemPropertyFunction getProperty(Item item, ResourceLocation name) {
        // Only per-item properties are found; Minecraft first checks generic ones such as damaged
        // and cooldown.
        Map<ResourceLocation, ItemPropertyFunction> map = PROPERTIES.get(item);
        return map == null ? null : map.get(name);
    }
}
