// Stand-in for Minecraft's ItemTags: the Item tag keys the game defines (members come from tag data).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Only a few of Minecraft's item tag keys are declared here; others come from create.
 */
public final class ItemTags {
    public static final TagKey<Item> FLOWERS = create("flowers");
    public static final TagKey<Item> CANDLES = create("candles");
    public static final TagKey<Item> LOGS = create("logs");
    public static final TagKey<Item> PLANKS = create("planks");
    public static final TagKey<Item> WOOL = create("wool");
    public static final TagKey<Item> ARROWS = create("arrows");

    private ItemTags() {
    }

    private static TagKey<Item> create(String name) { return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name)); }

    public static TagKey<Item> create(ResourceLocation id) { return TagKey.create(Registries.ITEM, id); }
}
