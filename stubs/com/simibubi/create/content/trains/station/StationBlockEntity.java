// Stand-in for Create's StationBlockEntity: a smart block entity keeping the schedule item put in it.
package com.simibubi.create.content.trains.station;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class StationBlockEntity extends SmartBlockEntity {
	protected ItemStack autoSchedule = ItemStack.EMPTY;

	public StationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	/**
	 * Adds nothing, unlike Create's station, which adds its track targeting behaviour.
	 */
	@Override
	public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
	}

	public ItemStack getAutoSchedule() {
		return autoSchedule;
	}
}
