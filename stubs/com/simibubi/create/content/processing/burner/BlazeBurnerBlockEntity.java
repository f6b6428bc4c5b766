// Stand-in for Create's BlazeBurnerBlockEntity: keeps the active fuel and burn time and shows them as the block's heat level.
package com.simibubi.create.content.processing.burner;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlazeBurnerBlockEntity extends SmartBlockEntity {
	public static final int MAX_HEAT_CAPACITY = 10000;

	protected FuelType activeFuel = FuelType.NONE;
	protected int remainingBurnTime;
	protected boolean isCreative;

	public BlazeBurnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	@Override
	public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
	}

	@Override
	public void tick() {
		super.tick();
		if (level == null || level.isClientSide || isCreative)
			return;
		if (remainingBurnTime > 0)
			remainingBurnTime--;
		if (activeFuel == FuelType.NORMAL || activeFuel == FuelType.SPECIAL)
			updateBlockState();
		// When burn time runs out, every fuel drops straight to NONE, while in Create SPECIAL fuel
		// first falls back to NORMAL for half the heat capacity.
		if (remainingBurnTime <= 0 && activeFuel != FuelType.NONE) {
			activeFuel = FuelType.NONE;
			remainingBurnTime = 0;
			updateBlockState();
			setChanged();
		}
	}

	public FuelType getActiveFuel() {
		return activeFuel;
	}

	public int getRemainingBurnTime() {
		return remainingBurnTime;
	}

	public boolean isCreative() {
		return isCreative;
	}

	public BlazeBurnerBlock.HeatLevel getHeatLevelFromBlock() {
		return BlazeBurnerBlock.getHeatLevelOf(getBlockState());
	}

	public BlazeBurnerBlock.HeatLevel getHeatLevelForFuel() {
		return switch (activeFuel) {
			case NONE -> BlazeBurnerBlock.HeatLevel.SMOULDERING;
			case NORMAL -> remainingBurnTime <= MAX_HEAT_CAPACITY / 20 ? BlazeBurnerBlock.HeatLevel.FADING : BlazeBurnerBlock.HeatLevel.KINDLED;
			case SPECIAL -> BlazeBurnerBlock.HeatLevel.SEETHING;
		};
	}

	public void updateBlockState() {
		if (level == null)
			return;
		BlockState state = getBlockState();
		if (!state.hasProperty(BlazeBurnerBlock.HEAT_LEVEL) || state.getValue(BlazeBurnerBlock.HEAT_LEVEL) == BlazeBurnerBlock.HeatLevel.NONE)
			return;
		BlazeBurnerBlock.HeatLevel heat = getHeatLevelForFuel();
		if (state.getValue(BlazeBurnerBlock.HEAT_LEVEL) != heat)
			level.setBlockAndUpdate(worldPosition, state.setValue(BlazeBurnerBlock.HEAT_LEVEL, heat));
	}

	@Override
	protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		if (!isCreative) {
			compound.putInt("fuelLevel", activeFuel.ordinal());
			compound.putInt("burnTimeRemaining", remainingBurnTime);
		} else
			compound.putBoolean("isCreative", true);
		super.write(compound, registries, clientPacket);
	}

	@Override
	protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		activeFuel = FuelType.values()[Math.clamp(compound.getInt("fuelLevel"), 0, FuelType.values().length - 1)];
		remainingBurnTime = compound.getInt("burnTimeRemaining");
		isCreative = compound.getBoolean("isCreative");
		super.read(compound, registries, clientPacket);
	}

	public enum FuelType {
		NONE, NORMAL, SPECIAL
	}
}
