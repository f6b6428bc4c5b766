// Stand-in for Minecraft's ItemCombinerMenu: a two-input, one-result menu at a block (anvil, smithing table), with the player's inventory below.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;
    protected final Player player;
    protected final SimpleContainer inputSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            slotsChanged(this);
        }
    };
    protected final SimpleContainer resultSlots = new SimpleContainer(1);

    /** Slots 0 and 1 take the inputs, 2 gives the result, then the player's 27 inventory slots and 9 hotbar slots. */
    public ItemCombinerMenu(@Nullable MenuType<?> type, int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(type, containerId);
        this.access = access;
        this.player = inventory.player;
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player player) { return ItemCombinerMenu.this.mayPickup(player, hasItem()); }
            @Override public void onTake(Player player, ItemStack stack) { ItemCombinerMenu.this.onTake(player, stack); }
        });
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 8 + column * 18, 142));
    }

    public abstract void createResult();

    protected abstract boolean mayPickup(Player player, boolean hasStack);

    protected abstract void onTake(Player player, ItemStack stack);

    protected abstract boolean isValidBlock(BlockState state);

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        if (container == inputSlots) createResult();
    }

    /** The inputs go back to the player when the menu closes. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < inputSlots.getContainerSize(); i++) {
            if (!inputSlots.getItem(i).isEmpty()) player.getInventory().placeItemBackInInventory(inputSlots.removeItemNoUpdate(i));
        }
    }

    /** Open while its block is still there. */
    @Override
    public boolean stillValid(Player player) {
        // Only the block is checked here; Minecraft also requires the player to be within reach of
        // it.
        return access.evaluate((level, pos) -> isValidBlock(level.getBlockState(pos)), true);
    }

    /**
     * Always EMPTY in this stub, so shift-clicking moves nothing; Minecraft's moves stacks between
     * the inputs, the result and the inventory.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
