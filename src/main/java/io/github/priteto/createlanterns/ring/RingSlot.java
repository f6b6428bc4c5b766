package io.github.priteto.createlanterns.ring;

import com.mojang.datafixers.util.Pair;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.config.Lights;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLDataComponents;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.jetbrains.annotations.Nullable;

/**
 * An inventory slot whose {@link Container} is the player's worn ring.
 * <p>
 * The container holds only the player and which hand it shows; every
 * call reads the ring fresh from {@code getExistingDataOrNull}, so no
 * attachment is created just by looking at the slot.
 */
public final class RingSlot extends Slot {
    public static final int X = 77;
    public static final int Y = 44;
    public static final int OTHER_Y = 26;
    public static final int CREATIVE_X = 127;
    public static final int CREATIVE_Y = 20;
    public static final int OTHER_CREATIVE_X = 145;

    /** Icon shown while the slot is empty. */
    public static final ResourceLocation EMPTY_ICON =
            ResourceLocation.fromNamespaceAndPath(
                    "createlanterns", "item/empty_ring_slot");

    /** Slot for the primary ring. */
    public RingSlot(final Player player) {
        this(player, false);
    }

    /** Slot for the primary ring, or for the second hand when {@code other}. */
    public RingSlot(final Player player, final boolean other) {
        super(new Hand(player, other), 0, X, other ? OTHER_Y : Y);
    }

    private Player player() {
        return ((Hand) container).player;
    }

    /** True for the second hand's slot. */
    public boolean otherHand() {
        return ((Hand) container).other;
    }

    /** Hand identity through the container. */
    public static boolean isOtherHand(final Slot slot) {
        // Slots that wrap a Hand without being a RingSlot are recognized here too.
        return slot.container instanceof Hand hand && hand.other;
    }

    @Override
    public boolean mayPlace(final ItemStack stack) {
        if (!(stack.getItem() instanceof RingItem)) {
            return false;
        }
        final Player player = player();
        // Spectators and fake players can never put a ring on.
        if (player.isSpectator() || player instanceof FakePlayer) {
            return false;
        }
        // A ring whose spectrum is turned off in Lights can't be placed.
        if (!Lights.on(RingItem.spectrum(stack))) {
            return false;
        }
        final RingState worn = player.getExistingDataOrNull(GLAttachments.RING);
        if (otherHand()) {
            // The second hand needs the server setting and a worn primary
            // ring, and can't be replaced while its ring stays on.
            if (!GLConfig.SERVER.rings().allowsSecondRing()) {
                return false;
            }
            // && binds tighter than ||, so this refuses when no ring is worn, or when a second
            // ring is already on and stays on.
            if (worn == null || !worn.isWorn()
                    || !worn.other().isEmpty()
                            && RingService.staysOn(player, worn.other())) {
                return false;
            }
        } else if (worn != null
                && worn.isWorn()
                && RingService.staysOn(player, worn.ring())) {
            // A primary ring that stays on can't be replaced.
            return false;
        }
        // Bonded rings only go on their bearer, unless bonds aren't enforced.
        final RingBond bond = RingItem.bond(stack);
        // A ring with no bond goes on anyone.
        return bond == null
                || bond.isBearer(player)
                || !GLConfig.SERVER.enforceBond();
    }

    @Override
    public boolean mayPickup(final Player player) {
        // A ring that stays on can't be taken out.
        return !RingService.staysOn(player(), getItem());
    }

    /** Worn rings stack to one. */
    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public int getMaxStackSize(final ItemStack stack) {
        return 1;
    }

    @Nullable
    @Override
    public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
        return Pair.of(InventoryMenu.BLOCK_ATLAS, EMPTY_ICON);
    }

    /** Same ring item and bond; other components such as charge may differ. */
    public static boolean isSameRing(final ItemStack a, final ItemStack b) {
        // An empty stack never matches, not even another empty one.
        return !a.isEmpty()
                && !b.isEmpty()
                && a.getItem() == b.getItem()
                && Objects.equals(RingItem.bond(a), RingItem.bond(b));
    }

    /**
     * True for a ring slot, also when it is only recognizable by its
     * container.
     */
    public static boolean isRingSlot(final Slot slot) {
        return slot instanceof RingSlot
                || slot.container instanceof Hand;
    }

    /** Index of the primary ring slot in a menu, or -1 if absent. The second
     *  hand has its own slot (see {@link #otherIndexIn}). */
    public static int indexIn(final AbstractContainerMenu menu) {
        for (final Slot slot : menu.slots) {
            // Only RingSlot instances are found, and the first match wins.
            if (slot instanceof RingSlot r && !r.otherHand()) {
                return slot.index;
            }
        }
        return -1;
    }

    /** Index of the second hand's ring slot in a menu, or -1 if absent. */
    public static int otherIndexIn(final AbstractContainerMenu menu) {
        for (final Slot slot : menu.slots) {
            if (slot instanceof RingSlot r && r.otherHand()) {
                return slot.index;
            }
        }
        return -1;
    }

    /**
     * One hand's view of the worn ring, holding nothing of its own.
     * <p>
     * On the server, changes go through {@link RingService}. On the
     * client, the last stack set is kept as a mirror whose charge
     * follows the worn ring.
     */
    static final class Hand implements Container {
        final Player player;
        final boolean other;
        @Nullable
        private ItemStack shown;

        Hand(final Player player, final boolean other) {
            this.player = player;
            this.other = other;
        }

        private ItemStack worn() {
            final RingState s = player.getExistingDataOrNull(GLAttachments.RING);
            return s == null ? ItemStack.EMPTY
                    : (other ? s.other() : s.ring());
        }

        @Override
        public int getContainerSize() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            // This goes through getItem, so the client mirror decides emptiness once it is set.
            return getItem(0).isEmpty();
        }

        @Override
        public ItemStack getItem(final int slot) {
            // The server always reads the attachment. The client does too until a stack has been
            // set, so a fresh slot shows the worn ring.
            if (player instanceof ServerPlayer || shown == null) {
                return worn();
            }
            // Keep the mirror's charge in step with the worn ring.
            final ItemStack worn = worn();
            // Only the charge is copied into the client mirror, and only when it is the same ring
            // and the charge differs. The mirror stack itself is changed in place.
            final Float charge = worn.get(GLDataComponents.CHARGE);
            if (charge != null
                    && isSameRing(shown, worn)
                    && !charge.equals(
                            shown.get(GLDataComponents.CHARGE))) {
                shown.set(GLDataComponents.CHARGE, charge);
            }
            return shown;
        }

        @Override
        public ItemStack removeItem(final int slot, final int amount) {
            // A zero or negative amount takes nothing and leaves the ring on.
            if (amount <= 0) {
                return ItemStack.EMPTY;
            }
            if (player instanceof ServerPlayer sp) {
                return other
                        ? RingService.pullOffOther(sp)
                        : RingService.pullOff(sp);
            }
            final ItemStack was = getItem(0);
            // The mirror is set to EMPTY rather than null, so later reads stay empty instead of
            // falling back to the attachment.
            shown = ItemStack.EMPTY;
            return was;
        }

        @Override
        public ItemStack removeItemNoUpdate(final int slot) {
            // This also pulls the ring off on the server, just like removeItem.
            return removeItem(slot, 1);
        }

        @Override
        public void setItem(final int slot, final ItemStack stack) {
            if (player instanceof ServerPlayer sp) {
                final ItemStack worn = worn();
                if (stack.isEmpty()) {
                    // An empty stack pulls off whatever this hand wears.
                    if (!worn.isEmpty()) {
                        if (other) {
                            RingService.pullOffOther(sp);
                        } else {
                            RingService.pullOff(sp);
                        }
                    }
                    return;
                }
                // Setting back the very stack already worn changes nothing, so it is not put on a
                // second time.
                if (stack == worn) {
                    return;
                }
                switch (other
                        ? RingService.putOnOther(sp, stack, s -> {})
                        : RingService.putOn(sp, stack, s -> {})) {
                    // A refused ring goes back to the inventory, or is dropped.
                    case REFUSED -> {
                        // Copies are passed, so a failed add still leaves the full stack to drop.
                        if (!sp.getInventory().add(stack.copy())) {
                            sp.drop(stack.copy(), false);
                        }
                    }
                    // The close is queued as a server task instead of being done during this slot
                    // update. Only the player's own inventory is closed, never another open menu.
                    case FLEW_OFF -> sp.server.tell(new TickTask(
                            sp.server.getTickCount(), () -> {
                                // Close the player's own inventory on the
                                // scheduled tick.
                                if (sp.containerMenu
                                        == sp.inventoryMenu) {
                                    sp.closeContainer();
                                }
                            }));
                    default -> {}
                }
            } else {
                shown = stack;
            }
        }

        @Override
        public void setChanged() {
            // Nothing to mark: the ring lives in the attachment.
        }

        @Override
        public boolean stillValid(final Player player) {
            // The container belongs to its player, so it never goes invalid.
            return true;
        }

        @Override
        public void clearContent() {
            // On the server this pulls off whatever the hand wears; on the client it only empties
            // the mirror.
            setItem(0, ItemStack.EMPTY);
        }
    }
}
