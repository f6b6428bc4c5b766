// Stand-in for Create's DisplayLinkContext: the level and the source and target positions of a display link.
package com.simibubi.create.content.redstone.displayLink;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class DisplayLinkContext {
	private final Level level;
	private final BlockPos sourcePos;
	private final BlockPos targetPos;
	private final CompoundTag sourceConfig = new CompoundTag();

	public DisplayLinkContext(Level level, BlockPos sourcePos, BlockPos targetPos) {
		this.level = level;
		this.sourcePos = sourcePos;
		this.targetPos = targetPos;
	}

	public Level level() {
		return level;
	}

	public BlockPos getSourcePos() {
		return sourcePos;
	}

	public BlockPos getTargetPos() {
		return targetPos;
	}

	public CompoundTag sourceConfig() {
		return sourceConfig;
	}
}
