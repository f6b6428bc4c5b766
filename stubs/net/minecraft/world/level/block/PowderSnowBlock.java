// Stand-in for Minecraft's PowderSnowBlock: powder snow; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class PowderSnowBlock extends Block {
    public PowderSnowBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** A bucket scoops the snow: the block goes (this stand-in has no powder snow bucket, so the bucket comes back empty-handed). */
    public net.minecraft.world.item.ItemStack pickupBlock(@org.jetbrains.annotations.Nullable net.minecraft.world.entity.player.Player player, net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 11);
        return net.minecraft.world.item.ItemStack.EMPTY;
    }
}
