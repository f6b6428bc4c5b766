// Stand-in for Create's FunnelBlock: a block with a facing.
package com.simibubi.create.content.logistics.funnel;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class FunnelBlock extends Block {
	public static final DirectionProperty FACING = BlockStateProperties.FACING;

	public FunnelBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		// Only FACING exists here, while Create's funnel also carries powered and extracting
		// states.
		builder.add(FACING);
	}
}
