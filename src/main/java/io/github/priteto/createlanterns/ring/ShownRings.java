package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.registry.GLDataComponents;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Show copies of worn rings: marked copies the player can carry, which turn back into the real
 * ring (or vanish) when they would otherwise exist on their own.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class ShownRings {

    private ShownRings() {
    }

    /** Whether {@code stack} is a show copy rather than a real ring. */
    public static boolean shown(ItemStack stack) {
        return stack.has(GLDataComponents.SHOWN.get());
    }

    /**
     * The display copy of {@code worn}: an exact copy plus the show marker.
     */
    public static ItemStack toShow(ItemStack worn) {
        ItemStack copy = worn.copy();
        copy.set(GLDataComponents.SHOWN.get(), Unit.INSTANCE);
        return copy;
    }

    /**
     * Whether {@code copy} is still exactly the display of {@code worn}.
     */
    public static boolean shows(ItemStack copy, ItemStack worn) {
        // The copy is compared with a fresh display of the worn ring. Any component difference,
        // such as a changed charge, fails the match, and the marker is also required.
        return shown(copy) && ItemStack.matches(copy, toShow(worn));
    }

    /**
     * Turns a show copy back into a carryable ring: the marker goes, and the worn ring's stored
     * charge is copied over when there is one.
     */
    public static void makeReal(ItemStack copy, ItemStack worn) {
        // With an empty worn stack, only the marker is removed.
        copy.remove(GLDataComponents.SHOWN.get());
        if (!worn.isEmpty()) {
            RingItem.setStoredCharge(copy, RingItem.storedCharge(worn));
        }
    }

    /**
     * The player's show copy of {@code ring} if present (menu cursor, then inventory and offhand),
     * else null.
     */
    public static @Nullable ItemStack loose(ServerPlayer player, ItemStack ring) {
        ItemStack carried = player.containerMenu.getCarried();
        // The menu cursor is checked first, so a copy held there wins over one in the inventory.
        if (shown(carried) && RingSlot.isSameRing(carried, ring)) {
            return carried;
        }
        Inventory inventory = player.getInventory();
        for (NonNullList<ItemStack> part : List.of(inventory.items, inventory.offhand)) {
            for (ItemStack stack : part) {
                if (shown(stack) && RingSlot.isSameRing(stack, ring)) {
                    return stack;
                }
            }
        }
        return null;
    }

    /**
     * The real, carryable form of {@code stack}: the stack itself if it is no show copy, the worn
     * ring pulled off if it may come off, or empty otherwise.
     */
    public static ItemStack real(ServerPlayer player, ItemStack stack) {
        if (!shown(stack)) {
            return stack;
        }
        RingState state = RingService.worn(player);
        if (state == null || !state.isWorn()) {
            return ItemStack.EMPTY;
        }
        // The other ring is chosen only when the main ring does not match. If both match, the main
        // ring is used.
        boolean other = !RingSlot.isSameRing(state.ring(), stack) && RingSlot.isSameRing(state.other(), stack);
        ItemStack worn = other ? state.other() : state.ring();
        // A ring that must stay on yields empty, so the copy simply vanishes.
        if (RingSlot.isSameRing(worn, stack) && !RingService.staysOn(player, worn)) {
            ItemStack off = other ? RingService.pullOffOther(player, true) : RingService.pullOff(player, true);
            // The marker is removed here too, so the returned stack is always unmarked.
            off.remove(GLDataComponents.SHOWN.get());
            return off;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Swaps the stack at inventory slot {@code slot} for its real form, if that slot still holds
     * {@code old} itself, marking the inventory changed. Main items and offhand are both checked.
     */
    static void settleInInventory(ServerPlayer player, ItemStack old, int slot) {
        Inventory inventory = player.getInventory();
        for (NonNullList<ItemStack> part : List.of(inventory.items, inventory.offhand)) {
            // The slot must still hold the very same stack object. The index is tried on main
            // items, then on the offhand, which only matches when the main slot did not.
            if (slot >= 0 && slot < part.size() && part.get(slot) == old) {
                part.set(slot, real(player, old));
                inventory.setChanged();
                return;
            }
        }
    }

    /** A show copy joining the world as an item entity becomes the real ring or is cancelled. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void onJoin(EntityJoinLevelEvent event) {
        // High priority lets this run before normal listeners, so they see only the real ring or
        // no entity at all.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ItemEntity item) || !shown(item.getItem())) {
            return;
        }
        RingBond bond = RingItem.bond(item.getItem());
        // If the copy has no bond, or its owner is not online, real stays empty and the entity is
        // cancelled.
        ServerPlayer bearer = bond == null ? null : level.getServer().getPlayerList().getPlayer(bond.owner());
        ItemStack real = bearer == null ? ItemStack.EMPTY : real(bearer, item.getItem());
        if (real.isEmpty()) {
            event.setCanceled(true);
        } else {
            item.setItem(real);
        }
    }
}
