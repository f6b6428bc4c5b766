// Stand-in for Minecraft's TallFlowerBlock: a two-block-tall flower.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TallFlowerBlock extends DoublePlantBlock {
    public TallFlowerBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** Bone meal always takes on this plant. */
    public boolean isValidBonemealTarget(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return true;
    }
}
