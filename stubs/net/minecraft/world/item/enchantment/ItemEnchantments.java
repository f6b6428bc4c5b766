// Stand-in for Minecraft's ItemEnchantments component: enchantment ids with their levels.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(ResourceLocation.CODEC, Codec.intRange(1, 255))
            .xmap(ItemEnchantments::new, e -> e.levels);

    /**
     * Keyed by id; Minecraft keys levels by enchantment holder and also keeps a show-in-tooltip
     * flag, which is absent here.
     */
    private final Map<ResourceLocation, Integer> levels;

    public ItemEnchantments(Map<ResourceLocation, Integer> levels) { this.levels = Map.copyOf(new LinkedHashMap<>(levels)); }

    public int getLevel(ResourceLocation enchantment) { return levels.getOrDefault(enchantment, 0); }

    public java.util.Set<ResourceLocation> keySet() { return levels.keySet(); }

    public int size() { return levels.size(); }

    public boolean isEmpty() { return levels.isEmpty(); }

    @Override
    public boolean equals(Object o) { return o == this || o instanceof ItemEnchantments e && levels.equals(e.levels); }

    @Override
    public int hashCode() { return levels.hashCode(); }
}
