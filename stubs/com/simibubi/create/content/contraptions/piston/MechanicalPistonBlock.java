// Stand-in for Create's MechanicalPistonBlock: a directional kinetic block with a retracted/moving/extended state.
package com.simibubi.create.content.contraptions.piston;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class MechanicalPistonBlock extends DirectionalKineticBlock {
	public static final EnumProperty<PistonState> STATE = EnumProperty.create("state", PistonState.class);

	public MechanicalPistonBlock(Properties properties) {
		super(properties);
		registerDefaultState(defaultBlockState().setValue(STATE, PistonState.RETRACTED));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(STATE);
		super.createBlockStateDefinition(builder);
	}

	public static boolean isExtensionPole(BlockState state) {
		return state.getBlock() instanceof PistonExtensionPoleBlock;
	}

	/**
	 * Reports shafts on all four sides off the facing axis, while Create's piston has them on one
	 * axis only, set by a state property.
	 */
	@Override
	public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
		return face.getAxis() != state.getValue(FACING).getAxis();
	}

	@Override
	public Direction.Axis getRotationAxis(BlockState state) {
		Direction.Axis facing = state.getValue(FACING).getAxis();
		return facing == Direction.Axis.Y ? Direction.Axis.X : Direction.Axis.Y;
	}

	public enum PistonState implements StringRepresentable {
		RETRACTED, MOVING, EXTENDED;

		@Override
		public String getSerializedName() {
			return name().toLowerCase(Locale.ROOT);
		}
	}
}
