// Stand-in for Minecraft's AbstractContainerMenu: slots, the carried stack and clicks; slot changes go to its listeners and, once opened for a player, to the client.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    @Nullable private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;
    private final List<ItemStack> lastSlots = new java.util.ArrayList<>();
    private final List<ContainerListener> containerListeners = new java.util.ArrayList<>();
    @Nullable private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int i) { return slots.get(i); }
    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> out = NonNullList.create();
        for (Slot s : slots) out.add(s.getItem());
        return out;
    }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    public int getStateId() { return stateId; }
    public int incrementStateId() { stateId = stateId + 1 & 32767; return stateId; }
    /** Tells the slot listeners and the client (through the synchronizer) of each slot whose stack changed since they were last told. */
    public void broadcastChanges() {
        // Only slots are sent here; Minecraft also syncs the carried stack and data slots.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (i < lastSlots.size() && ItemStack.matches(lastSlots.get(i), now)) continue;
            ItemStack told = now.copy();
            if (i < lastSlots.size()) lastSlots.set(i, told);
            else lastSlots.add(told);
            for (ContainerListener listener : List.copyOf(containerListeners)) listener.slotChanged(this, i, told);
            if (synchronizer != null) synchronizer.sendSlotChange(this, i, told);
        }
    }
    public void slotsChanged(net.minecraft.world.Container container) { broadcastChanges(); }
    public void addSlotListener(ContainerListener listener) {
        if (containerListeners.contains(listener)) return;
        containerListeners.add(listener);
        broadcastChanges();
    }
    public void removeSlotListener(ContainerListener listener) { containerListeners.remove(listener); }
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        broadcastChanges();
    }
    /** A slot's stack as the server sent it to this client copy of the menu. */
    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack);
        this.stateId = stateId;
    }
    /**
     * These three do nothing here. In Minecraft they resend every slot and the carried stack, send
     * the initial data, and record the client's view of a slot.
     */
    public void broadcastFullState() {}
    public void sendAllDataToRemote() {}
    public void setRemoteSlot(int slot, ItemStack stack) {}

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void removed(Player player) {
        // Runs on either side and always puts the stack back. Minecraft does this only for a
        // server player and drops it if the player is dead or gone.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    public boolean clickMenuButton(Player player, int id) { return false; }

    /** Plain pickup/place and swap clicks; quick moves go to quickMoveStack. */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // A click outside the window (-999) throws the carried stack: all of it with the left button, one with the right.
        if (slotId == -999 && (type == ClickType.PICKUP || type == ClickType.QUICK_MOVE)) {
            if (!carried.isEmpty()) player.drop(button == 0 ? carried : carried.split(1), true);
            if (button == 0) carried = ItemStack.EMPTY;
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        switch (type) {
            case QUICK_MOVE -> quickMoveStack(player, slotId);
            case SWAP -> {
                ItemStack hand = player.getInventory().getItem(button);
                ItemStack in = slot.getItem();
                if (!slot.mayPickup(player) || (!hand.isEmpty() && !slot.mayPlace(hand))) return;
                player.getInventory().setItem(button, in);
                slot.set(hand);
            }
            case PICKUP -> {
                ItemStack in = slot.getItem();
                if (carried.isEmpty()) {
                    if (!in.isEmpty()) carried = slot.safeTake(in.getCount(), Integer.MAX_VALUE, player);
                } else if (slot.mayPlace(carried)) {
                    if (in.isEmpty() || ItemStack.isSameItemSameComponents(in, carried)) carried = slot.safeInsert(carried);
                    else if (slot.mayPickup(player)) {
                        slot.set(carried);
                        carried = in;
                    }
                }
            }
            // THROW, CLONE, PICKUP_ALL and QUICK_CRAFT do nothing here, unlike Minecraft. PICKUP
            // ignores the button, so a right click never takes half or places one.
            default -> {}
        }
    }

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                int i = reverse ? end - 1 - k : start + k;
                Slot s = slots.get(i);
                ItemStack have = s.getItem();
                if (pass == 0 && !have.isEmpty() && ItemStack.isSameItemSameComponents(stack, have)) {
                    int n = Math.min(stack.getCount(), s.getMaxStackSize(have) - have.getCount());
                    if (n > 0) {
                        stack.shrink(n);
                        have.grow(n);
                        s.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && have.isEmpty() && s.mayPlace(stack)) {
                    s.setByPlayer(stack.split(Math.min(stack.getCount(), s.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
