// Stand-in for NeoForge's LivingSwapItemsEvent: a living entity swaps its hand items; cancellable.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class LivingSwapItemsEvent extends LivingEvent {
    protected LivingSwapItemsEvent(LivingEntity entity) {
        super(entity);
    }

    public static class Hands extends LivingSwapItemsEvent implements ICancellableEvent {
        private ItemStack toMainHand;
        private ItemStack toOffHand;

        public Hands(LivingEntity entity) {
            super(entity);
            this.toMainHand = entity.getOffhandItem();
            this.toOffHand = entity.getMainHandItem();
        }

        public ItemStack getItemSwappedToMainHand() {
            return toMainHand;
        }

        public ItemStack getItemSwappedToOffHand() {
            return toOffHand;
        }

        public void setItemSwappedToMainHand(ItemStack stack) {
            this.toMainHand = stack;
        }

        public void setItemSwappedToOffHand(ItemStack stack) {
            this.toOffHand = stack;
        }
    }
}
