// Stand-in for Minecraft's Containers: drops stacks into the level as item entities.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {}

    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
    }

    public static void dropContents(Level level, BlockPos pos, NonNullList<ItemStack> stacks) {
        for (ItemStack s : stacks) dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), s);
    }

    /**
     * Unlike the game's randomly split, scattered pieces, one entity takes the whole stack at this
     * point.
     */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.isEmpty()) return;
        ItemEntity item = new ItemEntity(level, x, y, z, stack.copy());
        level.addFreshEntity(item);
        stack.setCount(0);
    }
}
