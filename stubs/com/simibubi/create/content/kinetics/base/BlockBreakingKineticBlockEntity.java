// Stand-in for Create's BlockBreakingKineticBlockEntity: a kinetic block entity that breaks the block at breakingPos over time.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockBreakingKineticBlockEntity extends KineticBlockEntity {
	protected BlockPos breakingPos;
	protected int ticksUntilNextProgress;
	protected int destroyProgress;

	public BlockBreakingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	protected abstract BlockPos getBreakingPos();

	public boolean canBreak(BlockState stateToBreak, float blockHardness) {
		return !stateToBreak.isAir() && blockHardness != -1;
	}
}
