// Stand-in for Minecraft's DoubleHighBlockItem: a block item for two-block-tall blocks; the upper half is the block's own business.
package net.minecraft.world.item;


import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.item.context.BlockPlaceContext;

public class DoubleHighBlockItem extends BlockItem {
    public DoubleHighBlockItem(Block block, Properties properties) { super(block, properties); }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        return context.getLevel().isEmptyBlock(context.getClickedPos().above()) && super.placeBlock(context, state);
    }
}
