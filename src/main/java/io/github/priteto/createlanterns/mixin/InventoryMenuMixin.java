package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.compat.Curios;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingSlot;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds two {@link RingSlot}s to the player's inventory menu, unless Curios is
 * installed, and handles Shift-clicks into and out of them.
 */
@Mixin(InventoryMenu.class)
abstract class InventoryMenuMixin extends RecipeBookMenu<CraftingInput, CraftingRecipe> {

    /** Menu index range that counts as the player's inventory. */
    private static final int INVENTORY_START = 9;
    /**
     * This is an inclusive bound, so the offhand at 45 also counts as inventory here.
     */
    private static final int HOTBAR_END = 45;
    /** The offhand's menu index. */
    private static final int OFFHAND = 45;

    /**
     * This exists only so the class compiles against RecipeBookMenu. Mixin does not merge it into
     * InventoryMenu.
     */
    private InventoryMenuMixin(MenuType<?> type, int id) {
        super(type, id);
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void createlanterns$addRingSlot(Inventory inventory, boolean active, Player owner,
                                            CallbackInfo ci) {
        // With Curios present no ring slot is added. quickMoveRing then finds none and leaves
        // Shift-clicks to vanilla.
        if (Curios.installed()) return;
        // These are added after every vanilla slot, so vanilla indices are unchanged and the ring
        // slots come last.
        this.addSlot(new RingSlot(owner));
        this.addSlot(new RingSlot(owner, true));
    }

    /**
     * Shift-click handling for the ring slots; does nothing when the menu has
     * no ring slot.
     */
    @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
    private void createlanterns$quickMoveRing(Player player, int index,
                                              CallbackInfoReturnable<ItemStack> cir) {
        int ring = RingSlot.indexIn(this), shield = RingSlot.otherIndexIn(this);
        // A bad index, or a menu without ring slots, falls through to vanilla's handling.
        if (ring < 0 || index < 0 || index >= this.slots.size()) return;
        Slot source = this.slots.get(index);

        // Out of a ring slot: one item back into the inventory.
        if (index == ring || index == shield) {
            // A free inventory slot is required first, so an item is never taken out with nowhere
            // to go.
            if (source.hasItem() && source.mayPickup(player)
                && player.getInventory().getFreeSlot() >= 0) {
                // Only one item moves per click.
                ItemStack stack = source.remove(1);
                // An empty result ends the click with nothing moved.
                if (stack.isEmpty()) { cir.setReturnValue(ItemStack.EMPTY); return; }
                ItemStack result = stack.copy();
                // The end index 45 is exclusive, so the item goes to slots 9 to 44 and never into
                // the offhand.
                this.moveItemStackTo(stack, INVENTORY_START, OFFHAND, false);
                source.onTake(player, result);
                cir.setReturnValue(result);
            } else {
                cir.setReturnValue(ItemStack.EMPTY);
            }
            return;
        }

        // From the inventory: a ring goes into the first ring slot, or the second if that is taken.
        boolean inventory = index >= INVENTORY_START && index <= HOTBAR_END;
        // Say the first ring slot is full and a second exists: the target is the second. If the
        // second is missing or also full, door.hasItem() below stops the move.
        int into = this.slots.get(ring).hasItem() && shield >= 0 ? shield : ring;
        Slot door = this.slots.get(into);
        ItemStack stack = source.getItem();
        // Any of these returns without setting a value, so vanilla's own Shift-click handling
        // runs.
        if (!inventory || !(stack.getItem() instanceof RingItem) || door.hasItem()
            || !door.mayPlace(stack)) return;
        ItemStack result = stack.copy();
        // If nothing moved, no value is set and vanilla handles the click.
        if (this.moveItemStackTo(stack, into, into + 1, false)) {
            // A stack moved whole empties the source slot. A partial move only marks the slot
            // changed.
            if (stack.isEmpty()) source.setByPlayer(ItemStack.EMPTY); else source.setChanged();
            cir.setReturnValue(result);
        }
    }
}
