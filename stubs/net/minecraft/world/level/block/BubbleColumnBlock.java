// Stand-in for Minecraft's BubbleColumnBlock: a bubble column.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Drag state only; unlike the game, no column growth or entity push.
 */
public class BubbleColumnBlock extends Block {
    public static final BooleanProperty DRAG_DOWN = BlockStateProperties.DRAG;
    public BubbleColumnBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(DRAG_DOWN);
    }
}
