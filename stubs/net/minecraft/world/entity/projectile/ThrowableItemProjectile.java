// Stand-in for Minecraft's ThrowableItemProjectile: a thrown projectile that shows an item.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends ThrowableProjectile {
    /**
     * Starts empty and unsynced; Minecraft's starts as its default item in synched data.
     */
    private ItemStack item = ItemStack.EMPTY;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack.copyWithCount(1); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
}
