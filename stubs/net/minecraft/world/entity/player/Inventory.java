// Stand-in for Minecraft's player Inventory: 36 main slots, 4 armour, 1 offhand, and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container, Nameable {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    private static final int SELECTION_SIZE = 9;
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public static int getSelectionSize() { return SELECTION_SIZE; }
    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    /** Takes one (or all) of the selected stack, as a throw does. */
    public ItemStack removeFromSelected(boolean all) {
        ItemStack held = getSelected();
        return held.isEmpty() ? ItemStack.EMPTY : removeItem(selected, all ? held.getCount() : 1);
    }

    /** The mouse wheel moves the selection one slot against the turn, round the hotbar. */
    public void swapPaint(double direction) {
        selected = Math.floorMod(selected - (int) Math.signum(direction), SELECTION_SIZE);
    }
    public ItemStack getArmor(int i) { return armor.get(i); }
    public int getTimesChanged() { return timesChanged; }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        return -1;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack have, ItemStack add) {
        return !have.isEmpty() && ItemStack.isSameItemSameComponents(have, add) && have.isStackable() && have.getCount() < getMaxStackSize(have);
    }

    /** Puts the stack in: first onto matching stacks, then into free slots; shrinks it by what went in. */
    public boolean add(ItemStack stack) { return add(-1, stack); }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot == -1) {
            while (!stack.isEmpty()) {
                int target = getSlotWithRemainingSpace(stack);
                if (target == -1) target = getFreeSlot();
                if (target == -1) break;
                ItemStack have = getItem(target);
                if (have.isEmpty()) {
                    int move = Math.min(stack.getCount(), getMaxStackSize(stack));
                    setItem(target, stack.split(move));
                } else {
                    int move = Math.min(stack.getCount(), getMaxStackSize(have) - have.getCount());
                    have.grow(move);
                    stack.shrink(move);
                }
            }
            // Clears the stack for infinite materials even after part of it went in; the game does
            // this only when nothing at all fitted.
            if (player != null && player.hasInfiniteMaterials()) {
                stack.setCount(0);
                return true;
            }
            setChanged();
            // True only when the whole stack went in; the game's add gives true once any of it
            // went in, so a partly taken stack still counts.
            return stack.isEmpty();
        }
        // A given slot takes the stack only when it is empty; the game's add also merges into a
        // matching stack already in that slot.
        if (getItem(slot).isEmpty()) {
            setItem(slot, stack.copyAndClear());
            return true;
        }
        return false;
    }

    public void placeItemBackInInventory(ItemStack stack) { placeItemBackInInventory(stack, true); }

    /**
     * sendPacket is ignored and leftovers are dropped after one add; the game fills slot by slot
     * and, when asked, sends each changed slot to a server player's client.
     */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        add(stack);
        if (!stack.isEmpty() && player != null) player.drop(stack.copyAndClear(), false);
    }

    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.EMPTY);
                    return;
                }
            }
        }
    }

    private NonNullList<ItemStack> listFor(int slot) {
        if (slot < INVENTORY_SIZE) return items;
        if (slot < INVENTORY_SIZE + 4) return armor;
        return offhand;
    }

    private int indexFor(int slot) {
        if (slot < INVENTORY_SIZE) return slot;
        if (slot < INVENTORY_SIZE + 4) return slot - INVENTORY_SIZE;
        return slot - INVENTORY_SIZE - 4;
    }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    @Override public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty()) return false;
        return true;
    }
    @Override public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        return listFor(slot).get(indexFor(slot));
    }
    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = s.split(amount);
        if (s.isEmpty()) listFor(slot).set(indexFor(slot), ItemStack.EMPTY);
        setChanged();
        return taken;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (slot >= 0 && slot < getContainerSize()) listFor(slot).set(indexFor(slot), ItemStack.EMPTY);
        return s;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) return;
        listFor(slot).set(indexFor(slot), stack);
        setChanged();
    }
    @Override public void setChanged() { timesChanged++; }
    /**
     * The game also checks that the owner is not removed and fails when the given player is more
     * than 8 blocks from the owner; here only the given player's removal is checked.
     */
    @Override public boolean stillValid(Player player) { return !player.isRemoved(); }
    @Override public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) list.clear();
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }
    public boolean contains(TagKey<Item> tag) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty() && s.is(tag)) return true;
        return false;
    }
    public boolean contains(Predicate<ItemStack> p) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (p.test(s)) return true;
        return false;
    }

    public void dropAll() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = list.get(i);
                if (!s.isEmpty()) {
                    player.drop(s, true, false);
                    list.set(i, ItemStack.EMPTY);
                }
            }
        }
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        selected = other.selected;
    }

    /** Each stack's inventory tick, by its index within its compartment, as the game does. */
    public void tick() {
        for (NonNullList<ItemStack> compartment : compartments) {
            for (int i = 0; i < compartment.size(); i++) {
                if (!compartment.get(i).isEmpty()) compartment.get(i).inventoryTick(player.level(), player, i, selected == i);
            }
        }
    }

    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty()) continue;
            int id = i < INVENTORY_SIZE ? i : i < INVENTORY_SIZE + 4 ? 100 + i - INVENTORY_SIZE : 150;
            CompoundTag tag = new CompoundTag();
            tag.putByte("Slot", (byte) id);
            list.add(s.save(player.registryAccess(), tag));
        }
        return list;
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int id = tag.getByte("Slot") & 255;
            ItemStack s = ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
            if (id < INVENTORY_SIZE) items.set(id, s);
            else if (id >= 100 && id < 104) armor.set(id - 100, s);
            else if (id == 150) offhand.set(0, s);
        }
    }

    @Override
    public Component getName() { return Component.translatable("container.inventory"); }
}
