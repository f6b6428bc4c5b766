// Stand-in for Minecraft's InventoryMenu: the player's own menu over their inventory (result, 2x2 grid, armour, main, offhand).
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;

public class InventoryMenu extends RecipeBookMenu<CraftingInput, CraftingRecipe> {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final int RESULT_SLOT = 0;
    public static final int CRAFT_SLOT_START = 1;
    public static final int CRAFT_SLOT_END = 5;
    public static final int ARMOR_SLOT_START = 5;
    public static final int ARMOR_SLOT_END = 9;
    public static final int INV_SLOT_START = 9;
    public static final int INV_SLOT_END = 36;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int USE_ROW_SLOT_END = 45;
    public static final int SHIELD_SLOT = 45;
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    public final boolean active;
    private final Player owner;
    private final SimpleContainer craftSlots = new SimpleContainer(4) {
        @Override public void setChanged() { slotsChanged(this); }
    };
    private final SimpleContainer resultSlots = new SimpleContainer(1);

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        addSlot(new Slot(resultSlots, 0, 154, 28) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public void onTake(Player player, ItemStack stack) { useUpIngredients(); }
        });
        for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) addSlot(new Slot(craftSlots, j + i * 2, 98 + j * 18, 18 + i * 18));
        // These armour slots take any item and any stack size; Minecraft's hold one item, accept
        // only gear for their equipment slot and keep items with the binding curse.
        for (int k = 0; k < 4; k++) addSlot(new Slot(inventory, 39 - k, 8, 8 + k * 18));
        for (int l = 0; l < 3; l++) for (int j1 = 0; j1 < 9; j1++) addSlot(new Slot(inventory, j1 + (l + 1) * 9, 8 + j1 * 18, 84 + l * 18));
        for (int i1 = 0; i1 < 9; i1++) addSlot(new Slot(inventory, i1, 8 + i1 * 18, 142));
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    public static boolean isHotbarSlot(int i) { return i >= USE_ROW_SLOT_START && i < USE_ROW_SLOT_END || i == SHIELD_SLOT; }

    @Override
    public boolean stillValid(Player player) { return true; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index >= INV_SLOT_START && index < INV_SLOT_END) {
            if (!moveItemStackTo(stack, USE_ROW_SLOT_START, USE_ROW_SLOT_END, false)) return ItemStack.EMPTY;
        } else if (index >= USE_ROW_SLOT_START && index < USE_ROW_SLOT_END) {
            if (!moveItemStackTo(stack, INV_SLOT_START, INV_SLOT_END, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_END, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY, copy);
        else slot.setChanged();
        return copy;
    }

    private CraftingInput craftInput() {
        return CraftingInput.of(2, 2, java.util.List.of(craftSlots.getItem(0), craftSlots.getItem(1), craftSlots.getItem(2), craftSlots.getItem(3)));
    }

    private java.util.Optional<net.minecraft.world.item.crafting.RecipeHolder<CraftingRecipe>> recipe(CraftingInput input) {
        return owner.level().getRecipeManager().getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, owner.level());
    }

    /** On the server, each change of the grid puts the result of the recipe it matches (if any) in the result slot. */
    @Override
    public void slotsChanged(net.minecraft.world.Container container) {
        if (container == craftSlots && !owner.level().isClientSide) {
            CraftingInput input = craftInput();
            resultSlots.setItem(0, recipe(input).map(r -> r.value().assemble(input, owner.level().registryAccess())).orElse(ItemStack.EMPTY));
        }
        super.slotsChanged(container);
    }

    /** Taking the result uses up one of each ingredient; what the recipe leaves behind goes back to the grid or the inventory. */
    private void useUpIngredients() {
        CraftingInput input = craftInput();
        java.util.List<ItemStack> left = recipe(input).map(r -> (java.util.List<ItemStack>) r.value().getRemainingItems(input)).orElse(java.util.List.of());
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            craftSlots.removeItem(i, 1);
            ItemStack rest = i < left.size() ? left.get(i) : ItemStack.EMPTY;
            if (rest.isEmpty()) continue;
            if (craftSlots.getItem(i).isEmpty()) craftSlots.setItem(i, rest);
            else owner.getInventory().placeItemBackInInventory(rest);
        }
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        resultSlots.clearContent();
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack s = craftSlots.removeItemNoUpdate(i);
            if (!s.isEmpty()) player.getInventory().placeItemBackInInventory(s);
        }
    }

    @Override public int getResultSlotIndex() { return RESULT_SLOT; }
    @Override public int getGridWidth() { return 2; }
    @Override public int getGridHeight() { return 2; }
    @Override public int getSize() { return 5; }
    @Override public boolean shouldMoveToInventory(int slot) { return slot != getResultSlotIndex(); }

    public SimpleContainer getCraftSlots() { return craftSlots; }
}
