// Stand-in for Create's PloughMovementBehaviour: named as a mixin target.
package com.simibubi.create.content.contraptions.actors.plough;

public class PloughMovementBehaviour extends com.simibubi.create.content.kinetics.base.BlockBreakingMovementBehaviour {

	/** A plough breaks only what a body can pass through (plants, snow layers), not solid blocks. */
	@Override
	public boolean canBreak(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos breakingPos, net.minecraft.world.level.block.state.BlockState state) {
		return super.canBreak(level, breakingPos, state) && state.getCollisionShape(level, breakingPos).isEmpty();
	}
}
