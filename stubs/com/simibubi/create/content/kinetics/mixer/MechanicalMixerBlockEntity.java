// Stand-in for Create's MechanicalMixerBlockEntity: a basin machine that counts processing ticks while running.
package com.simibubi.create.content.kinetics.mixer;

import com.simibubi.create.content.processing.basin.BasinOperatingBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalMixerBlockEntity extends BasinOperatingBlockEntity {
	public int runningTicks;
	public int processingTicks;
	public boolean running;

	public MechanicalMixerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	/**
	 * Fixed at 4 here; Create reads the mixer's impact from its stress config instead.
	 */
	@Override
	public float calculateStressApplied() {
		lastStressApplied = 4;
		return 4;
	}

	@Override
	public void startProcessingBasin() {
		if (running && runningTicks <= 20)
			return;
		running = true;
		runningTicks = 0;
		processingTicks = 0;
	}

	@Override
	public void tick() {
		super.tick();
		if (!running)
			return;
		float speed = Math.abs(getSpeed());
		if (processingTicks < 0)
			processingTicks = 0;
		if (runningTicks == 20 && speed > 0)
			processingTicks = Math.max(1, (int) (512 / speed));
		if (runningTicks < 40 || processingTicks > 0) {
			runningTicks++;
			if (processingTicks > 0)
				processingTicks--;
		} else {
			running = false;
			runningTicks = 0;
		}
	}

	@Override
	protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		compound.putBoolean("Running", running);
		compound.putInt("Ticks", runningTicks);
		super.write(compound, registries, clientPacket);
	}

	@Override
	protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		running = compound.getBoolean("Running");
		runningTicks = compound.getInt("Ticks");
		super.read(compound, registries, clientPacket);
	}
}
