/*
 * Reports contents changes in Curios ring slots to CuriosRings for the slot's player. Both
 * overrides run the normal slot logic first and report only when CuriosRings.isRingSlot accepts
 * this slot. A removal passes along the stack that was taken, since the slot no longer holds it,
 * while setChanged reports the player alone.
 */
package io.github.priteto.createlanterns.mixin.curios;

import io.github.priteto.createlanterns.compat.CuriosRings;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import top.theillusivec4.curios.common.inventory.CurioSlot;

/** Notifies {@link io.github.priteto.createlanterns.compat.CuriosRings} of ring
 *  slot changes. */
@Mixin(CurioSlot.class)
abstract class CurioSlotMixin extends SlotItemHandler {

    /**
     * Shadowed from CurioSlot; it is the owner named in every report to CuriosRings.
     */
    @Shadow
    @Final
    private Player player;

    /**
     * A mixin's constructor is never merged into the target; it exists only because
     * SlotItemHandler has no no-argument constructor.
     */
    private CurioSlotMixin(IItemHandler handler, int index, int x, int y) {
        super(handler, index, x, y);
    }

    /** The worn ring leaves via this method; the taken stack is reported along with it. */
    @Override
    public ItemStack remove(int amount) {
        ItemStack taken = super.remove(amount);
        if (CuriosRings.isRingSlot(this)) {
            CuriosRings.changed(player, taken);
        }
        return taken;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        if (CuriosRings.isRingSlot(this)) {
            CuriosRings.changed(player);
        }
    }
}
