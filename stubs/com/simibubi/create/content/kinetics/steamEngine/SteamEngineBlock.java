// Stand-in for Create's SteamEngineBlock: a block facing away from the face it was placed on; placed or broken against a fluid tank, the tank's boiler recounts its engines.
package com.simibubi.create.content.kinetics.steamEngine;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class SteamEngineBlock extends Block {
	public static final DirectionProperty FACING = BlockStateProperties.FACING;

	public SteamEngineBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(FACING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The engine keeps one six-way facing taken straight from the clicked face, while Create's
		// engine stores an attach face plus a horizontal facing and has its own block entity,
		// which this block lacks.
		return defaultBlockState().setValue(FACING, context.getClickedFace());
	}

	/** The block the engine hangs on. */
	public static BlockPos getAttachedPos(BlockPos pos, BlockState state) {
		return pos.relative(state.getValue(FACING).getOpposite());
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		updateBoiler(level, pos, state);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
		if (!state.is(newState.getBlock()))
			updateBoiler(level, pos, state);
	}

	private static void updateBoiler(Level level, BlockPos pos, BlockState state) {
		if (level.getBlockEntity(getAttachedPos(pos, state)) instanceof FluidTankBlockEntity tank)
			tank.updateBoilerState();
	}
}
