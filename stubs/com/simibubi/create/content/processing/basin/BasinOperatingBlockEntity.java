// Stand-in for Create's BasinOperatingBlockEntity: a kinetic machine working on the basin below it.
package com.simibubi.create.content.processing.basin;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BasinOperatingBlockEntity extends KineticBlockEntity {
	public BasinOperatingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	protected Optional<BasinBlockEntity> getBasin() {
		if (level == null)
			return Optional.empty();
		return level.getBlockEntity(getBlockPos().below(2)) instanceof BasinBlockEntity basin ? Optional.of(basin) : Optional.empty();
	}

	public void startProcessingBasin() {
	}
}
