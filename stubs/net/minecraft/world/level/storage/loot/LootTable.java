// Stand-in for Minecraft's LootTable: a loot table; tables are data not loaded here, so a table has no pools and rolls nothing.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) { return new ObjectArrayList<>(); }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) { return new ObjectArrayList<>(); }
}
