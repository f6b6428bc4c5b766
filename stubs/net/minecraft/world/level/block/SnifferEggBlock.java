// Stand-in for Minecraft's SnifferEggBlock: a sniffer egg.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class SnifferEggBlock extends Block {
    public static final IntegerProperty HATCH = BlockStateProperties.HATCH;
    public SnifferEggBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(HATCH);
    }
}
