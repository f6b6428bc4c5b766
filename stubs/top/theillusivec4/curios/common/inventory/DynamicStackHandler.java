// Stand-in for Curios' dynamic stack handler: item stacks per slot plus their previous stacks, with a slot context builder.
package top.theillusivec4.curios.common.inventory;

import java.util.function.Function;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Keeps the size given at construction, while Curios' handler can also grow and shrink its slot
 * count.
 */
public class DynamicStackHandler extends ItemStackHandler implements IDynamicStackHandler {
    protected NonNullList<ItemStack> previousStacks;
    protected Function<Integer, SlotContext> ctxBuilder;
    protected final boolean isCosmetic;

    public DynamicStackHandler(int size, boolean isCosmetic, Function<Integer, SlotContext> ctxBuilder) {
        super(size);
        this.previousStacks = NonNullList.withSize(size, ItemStack.EMPTY);
        this.isCosmetic = isCosmetic;
        this.ctxBuilder = ctxBuilder;
    }

    @Override
    public void setPreviousStackInSlot(int slot, ItemStack stack) {
        validateSlotIndex(slot);
        previousStacks.set(slot, stack);
        onContentsChanged(slot);
    }

    @Override
    public ItemStack getPreviousStackInSlot(int slot) {
        validateSlotIndex(slot);
        return previousStacks.get(slot);
    }
}
