// Stand-in for Minecraft's Stats: the statistic types the game counts.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Stats {
    /**
     * Unlike Minecraft, these stat types are not registered in a stat-type registry; each is a
     * bare object.
     */
    public static final StatType<Block> BLOCK_MINED = new StatType<>("mined");
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>("crafted");
    public static final StatType<Item> ITEM_USED = new StatType<>("used");
    public static final StatType<Item> ITEM_BROKEN = new StatType<>("broken");
    public static final StatType<Item> ITEM_PICKED_UP = new StatType<>("picked_up");
    public static final StatType<Item> ITEM_DROPPED = new StatType<>("dropped");
    public static final StatType<EntityType<?>> ENTITY_KILLED = new StatType<>("killed");
    public static final StatType<EntityType<?>> ENTITY_KILLED_BY = new StatType<>("killed_by");
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>("custom");

    private Stats() {}
}
