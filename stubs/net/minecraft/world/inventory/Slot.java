// Stand-in for Minecraft's Slot: one container slot placed in a menu.
package net.minecraft.world.inventory;

import com.mojang.datafixers.util.Pair;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;
    @Nullable private Pair<ResourceLocation, ResourceLocation> backgroundPair;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    /**
     * Empty in this stub; Minecraft's passes the count gained (new minus old) on to the
     * two-argument onQuickCraft when it is positive.
     */
    public void onQuickCraft(ItemStack a, ItemStack b) {}
    public void onTake(Player player, ItemStack stack) { setChanged(); }
    public boolean mayPlace(ItemStack stack) { return true; }
    public ItemStack getItem() { return container.getItem(slot); }
    public boolean hasItem() { return !getItem().isEmpty(); }
    public void setByPlayer(ItemStack stack) { setByPlayer(stack, getItem()); }
    public void setByPlayer(ItemStack stack, ItemStack old) { set(stack); }
    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }
    public void setChanged() { container.setChanged(); }
    public int getMaxStackSize() { return container.getMaxStackSize(); }
    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    @Nullable public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() { return backgroundPair; }
    public Slot setBackground(ResourceLocation atlas, ResourceLocation sprite) { backgroundPair = Pair.of(atlas, sprite); return this; }
    public ItemStack remove(int amount) { return container.removeItem(slot, amount); }
    public boolean mayPickup(Player player) { return true; }
    public boolean isActive() { return true; }
    public int getContainerSlot() { return slot; }
    public int getSlotIndex() { return slot; }
    public boolean isSameInventory(Slot other) { return other.container == container; }
    public boolean allowModification(Player player) { return mayPickup(player) && mayPlace(getItem()); }
    public boolean isHighlightable() { return true; }
    public boolean isFake() { return false; }

    public Optional<ItemStack> tryRemove(int count, int decrement, Player player) {
        if (!mayPickup(player)) return Optional.empty();
        if (!allowModification(player) && decrement < getItem().getCount()) return Optional.empty();
        count = Math.min(count, decrement);
        ItemStack taken = remove(count);
        if (taken.isEmpty()) return Optional.empty();
        if (getItem().isEmpty()) setByPlayer(ItemStack.EMPTY, taken);
        return Optional.of(taken);
    }

    public ItemStack safeTake(int count, int decrement, Player player) {
        Optional<ItemStack> taken = tryRemove(count, decrement, player);
        taken.ifPresent(s -> onTake(player, s));
        return taken.orElse(ItemStack.EMPTY);
    }

    public ItemStack safeInsert(ItemStack stack) { return safeInsert(stack, stack.getCount()); }

    public ItemStack safeInsert(ItemStack stack, int max) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack have = getItem();
        int n = Math.min(Math.min(max, stack.getCount()), getMaxStackSize(stack) - have.getCount());
        if (n <= 0) return stack;
        if (have.isEmpty()) setByPlayer(stack.split(n));
        else if (ItemStack.isSameItemSameComponents(have, stack)) {
            stack.shrink(n);
            have.grow(n);
            setByPlayer(have);
        }
        return stack;
    }
}
