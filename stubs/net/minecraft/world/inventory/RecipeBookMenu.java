// Stand-in for Minecraft's RecipeBookMenu: a menu that has a recipe book (none is shown here).
package net.minecraft.world.inventory;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;

public abstract class RecipeBookMenu<I extends RecipeInput, R extends Recipe<I>> extends AbstractContainerMenu {
    public RecipeBookMenu(MenuType<?> menuType, int containerId) {
        super(menuType, containerId);
    }

    public int getResultSlotIndex() { return 0; }
    public int getGridWidth() { return 0; }
    public int getGridHeight() { return 0; }
    public int getSize() { return 0; }
    public boolean shouldMoveToInventory(int slot) { return true; }
}
