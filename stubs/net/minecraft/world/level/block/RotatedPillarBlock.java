// Stand-in for Minecraft's RotatedPillarBlock: a block lying along one axis.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Lacks Minecraft's overrides that swap X and Z on rotation and take the axis from the clicked
 * face.
 */
public class RotatedPillarBlock extends Block {
    public static final EnumProperty<net.minecraft.core.Direction.Axis> AXIS = BlockStateProperties.AXIS;
    public RotatedPillarBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(AXIS);
    }
}
