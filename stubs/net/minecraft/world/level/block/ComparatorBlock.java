// Stand-in for Minecraft's ComparatorBlock: a comparator with facing, mode and powered state; no signal logic here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.ComparatorMode;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Built on the horizontal base rather than the game's diode base, with no block entity to store
 * output signal.
 */
public class ComparatorBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<ComparatorMode> MODE = BlockStateProperties.MODE_COMPARATOR;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public ComparatorBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected com.mojang.serialization.MapCodec<? extends ComparatorBlock> codec() { return simpleCodec(ComparatorBlock::new); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, MODE, POWERED); }
}
