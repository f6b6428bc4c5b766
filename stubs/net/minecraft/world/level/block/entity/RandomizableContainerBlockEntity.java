// Stand-in for Minecraft's RandomizableContainerBlockEntity: a container block entity with a loot table key and seed; stacks saved as NBT.
package net.minecraft.world.level.block.entity;

import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class RandomizableContainerBlockEntity extends BlockEntity {
    @Nullable
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;
    protected NonNullList<ItemStack> items;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    @Nullable
    public ResourceKey<LootTable> getLootTable() { return lootTable; }

    public void setLootTable(@Nullable ResourceKey<LootTable> lootTable) { this.lootTable = lootTable; }

    public void setLootTable(@Nullable ResourceKey<LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    public long getLootTableSeed() { return lootTableSeed; }

    /** Rolls the loot table into the container once, for the player opening it (tables roll nothing here). */
    public void unpackLootTable(@Nullable net.minecraft.world.entity.player.Player player) {
        if (lootTable == null || level == null || level.isClientSide) return;
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer)
            net.minecraft.advancements.CriteriaTriggers.GENERATE_LOOT.trigger(serverPlayer, lootTable);
        lootTable = null;
        setChanged();
    }

    public int getContainerSize() { return items.size(); }

    /**
     * A pending loot table is not unpacked before the slot is read, unlike Minecraft, which
     * unpacks it first.
     */
    public ItemStack getItem(int slot) { return items.get(slot); }

    /**
     * No pending loot table is unpacked before the write, unlike Minecraft, which unpacks it
     * first.
     */
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    public void clearContent() { items.clear(); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(items.size(), ItemStack.EMPTY);
        if (tag.contains("LootTable")) {
            lootTable = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(tag.getString("LootTable")));
            lootTableSeed = tag.getLong("LootTableSeed");
        } else {
            ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                int slot = entry.getByte("Slot") & 255;
                if (slot < items.size()) items.set(slot, ItemStack.parse(registries, entry).orElse(ItemStack.EMPTY));
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (lootTable != null) {
            tag.putString("LootTable", lootTable.location().toString());
            if (lootTableSeed != 0L) tag.putLong("LootTableSeed", lootTableSeed);
        } else {
            ListTag list = new ListTag();
            for (int i = 0; i < items.size(); i++) {
                ItemStack stack = items.get(i);
                if (stack.isEmpty()) continue;
                CompoundTag entry = new CompoundTag();
                entry.putByte("Slot", (byte) i);
                list.add(stack.save(registries, entry));
            }
            tag.put("Items", list);
        }
    }
}
