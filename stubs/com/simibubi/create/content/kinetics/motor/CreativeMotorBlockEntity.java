// Stand-in for Create's CreativeMotorBlockEntity: a source turning at its set speed (16 until scrolled, -256 to 256) from its first tick.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeMotorBlockEntity extends GeneratingKineticBlockEntity {
	private int generatedSpeed = 16;

	public CreativeMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	@Override
	public void initialize() {
		super.initialize();
		updateGeneratedRotation();
	}

	/** The set speed moved by this many steps; the rotation follows. */
	public void scroll(int steps) {
		generatedSpeed = Math.clamp(generatedSpeed + steps, -256, 256);
		updateGeneratedRotation();
	}

	@Override
	public float getGeneratedSpeed() {
		return convertToDirection(generatedSpeed, getBlockState().getValue(CreativeMotorBlock.FACING));
	}

	@Override
	public float calculateAddedStressCapacity() {
		// This stub returns a fixed near-unlimited capacity, while Create's creative motor takes
		// its capacity from the stress config.
		lastCapacityProvided = Float.MAX_VALUE / 2;
		return lastCapacityProvided;
	}

	@Override
	protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		compound.putInt("GeneratedSpeed", generatedSpeed);
		super.write(compound, registries, clientPacket);
	}

	@Override
	protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		if (compound.contains("GeneratedSpeed"))
			generatedSpeed = compound.getInt("GeneratedSpeed");
		super.read(compound, registries, clientPacket);
	}
}
