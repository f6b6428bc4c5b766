// Stand-in for Minecraft's SculkShriekerBlock: a sculk shrieker with shrieking, can-summon and waterlogged flags.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Only the three flags here: unlike Minecraft's, no block entity, vibration listening or warden
 * summoning.
 */
public class SculkShriekerBlock extends Block {
    public static final BooleanProperty SHRIEKING = BooleanProperty.create("shrieking");
    public static final BooleanProperty CAN_SUMMON = BooleanProperty.create("can_summon");
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public SculkShriekerBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(SHRIEKING, CAN_SUMMON, WATERLOGGED); }
}
