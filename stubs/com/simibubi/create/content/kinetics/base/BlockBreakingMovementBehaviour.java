// Stand-in for Create's BlockBreakingMovementBehaviour: named as a mixin target.
package com.simibubi.create.content.kinetics.base;

public class BlockBreakingMovementBehaviour {

	/** Whether a moving breaker (drill, saw) may break the block it meets: anything solid that can be broken. */
	public boolean canBreak(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos breakingPos, net.minecraft.world.level.block.state.BlockState state) {
		return !state.isAir() && !(state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock) && state.getDestroySpeed(level, breakingPos) >= 0;
	}
}
