// Stand-in for Curios' dynamic stack handler: a modifiable item handler remembering each slot's previous stack.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public interface IDynamicStackHandler extends IItemHandlerModifiable {
    void setPreviousStackInSlot(int slot, ItemStack stack);

    ItemStack getPreviousStackInSlot(int slot);
}
