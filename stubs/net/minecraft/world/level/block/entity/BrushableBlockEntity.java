// Stand-in for Minecraft's BrushableBlockEntity: suspicious sand/gravel holding a buried item or a loot table key.
package net.minecraft.world.level.block.entity;

import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Keeps only the buried item and the loot table key and seed; Minecraft's class also handles
 * brushing and rolls the table.
 */
public class BrushableBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;
    @Nullable
    private ResourceKey<LootTable> lootTable;
    private long lootTableSeed;

    public BrushableBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BRUSHABLE_BLOCK, pos, state); }

    public ItemStack getItem() { return item; }

    public void setLootTable(@Nullable ResourceKey<LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }
}
