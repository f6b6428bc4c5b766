// Stand-in for Create's BoilerData: the engines attached to a tank acting as a boiler, counted from the engines hanging on its blocks.
package com.simibubi.create.content.fluids.tank;

import com.simibubi.create.content.kinetics.steamEngine.SteamEngineBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BoilerData {
	public int attachedEngines;
	public int attachedWhistles;

	public boolean isActive() {
		return attachedEngines > 0 || attachedWhistles > 0;
	}

	/** Counts the steam engines hanging on the controller's tank blocks; whether the count changed. */
	public boolean evaluate(FluidTankBlockEntity controller) {
		Level level = controller.getLevel();
		BlockPos corner = controller.getBlockPos();
		int engines = 0;
		for (int y = 0; y < controller.getHeight(); y++)
			for (int x = 0; x < controller.getWidth(); x++)
				for (int z = 0; z < controller.getWidth(); z++)
					for (Direction side : Direction.values()) {
						BlockPos next = corner.offset(x, y, z).relative(side);
						BlockState state = level.getBlockState(next);
						if (state.getBlock() instanceof SteamEngineBlock
								&& SteamEngineBlock.getAttachedPos(next, state).equals(corner.offset(x, y, z)))
							engines++;
					}
		boolean changed = engines != attachedEngines;
		attachedEngines = engines;
		return changed;
	}

	public CompoundTag write() {
		CompoundTag tag = new CompoundTag();
		tag.putInt("Engines", attachedEngines);
		tag.putInt("Whistles", attachedWhistles);
		return tag;
	}

	public void read(CompoundTag tag) {
		attachedEngines = tag.getInt("Engines");
		attachedWhistles = tag.getInt("Whistles");
	}
}
