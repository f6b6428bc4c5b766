// Stand-in for Minecraft's ItemFrame: a hanging frame holding one stack and a rotation.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.EMPTY;
    private int rotation;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack.copyWithCount(Math.min(1, stack.getCount())); }
    public int getRotation() { return rotation; }
    public void setRotation(int r) { rotation = Math.floorMod(r, 8); }

    @Override
    public void dropItem(@Nullable Entity breaker) {
        if (level().isClientSide) return;
        spawnAtLocation(new ItemStack(Items.ITEM_FRAME));
        if (!item.isEmpty()) {
            spawnAtLocation(item.copy());
            item = ItemStack.EMPTY;
        }
    }

    private void spawnAtLocation(ItemStack stack) {
        net.minecraft.world.entity.item.ItemEntity e = new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getY(), getZ(), stack);
        e.setDefaultPickUpDelay();
        level().addFreshEntity(e);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (!item.isEmpty()) tag.put("Item", item.save(level().registryAccess()));
        tag.putByte("ItemRotation", (byte) rotation);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Item")) item = ItemStack.parse(level().registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY);
        rotation = tag.getByte("ItemRotation");
    }
}
