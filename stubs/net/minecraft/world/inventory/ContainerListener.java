// Stand-in for Minecraft's ContainerListener: told when a menu's slot changes (a screen keeps its fields in step with it).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerListener {
    void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack);
}
