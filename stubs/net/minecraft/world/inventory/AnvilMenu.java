// Stand-in for Minecraft's AnvilMenu: renames the stack put in (repairs and enchanting are not done here); taking the result costs levels and may chip the anvil.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class AnvilMenu extends ItemCombinerMenu {
    public static final int MAX_NAME_LENGTH = 50;
    @Nullable private String itemName;
    private int cost;

    public AnvilMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId, inventory, access);
    }

    @Override
    protected boolean isValidBlock(BlockState state) { return state.getBlock() instanceof AnvilBlock; }

    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        return (player.hasInfiniteMaterials() || player.experienceLevel >= cost) && cost > 0;
    }

    /** The result taken: levels paid, inputs used up, then NeoForge's AnvilRepairEvent gives the chance the anvil is damaged. */
    @Override
    protected void onTake(Player player, ItemStack stack) {
        if (!player.getAbilities().instabuild) player.giveExperienceLevels(-cost);
        float breakChance = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.AnvilRepairEvent(
                player, inputSlots.getItem(0), inputSlots.getItem(1), stack)).getBreakChance();
        inputSlots.setItem(0, ItemStack.EMPTY);
        inputSlots.setItem(1, ItemStack.EMPTY);
        cost = 0;
        access.execute((level, pos) -> {
            BlockState state = level.getBlockState(pos);
            if (!player.hasInfiniteMaterials() && state.getBlock() instanceof AnvilBlock && player.getRandom().nextFloat() < breakChance) {
                BlockState damaged = AnvilBlock.damage(state);
                if (damaged == null) level.removeBlock(pos, false);
                else level.setBlock(pos, damaged, 2);
            }
        });
    }

    /** A rename of the first input alone, for one level. */
    @Override
    public void createResult() {
        ItemStack input = inputSlots.getItem(0);
        boolean renames = !input.isEmpty() && inputSlots.getItem(1).isEmpty() && itemName != null && !itemName.isBlank()
                && !itemName.equals(input.getHoverName().getString());
        ItemStack result = renames ? input.copy() : ItemStack.EMPTY;
        if (renames) result.set(DataComponents.CUSTOM_NAME, Component.literal(itemName));
        cost = renames ? 1 : 0;
        resultSlots.setItem(0, result);
        broadcastChanges();
    }

    /** The name typed in the screen; the result follows it. */
    public boolean setItemName(String name) {
        if (name.length() > MAX_NAME_LENGTH || name.equals(itemName)) return false;
        itemName = name;
        createResult();
        return true;
    }

    public int getCost() { return cost; }
}
