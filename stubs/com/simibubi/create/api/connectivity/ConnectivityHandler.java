// Stand-in for Create's ConnectivityHandler: joins neighbouring tank blocks into one multiblock tank.
package com.simibubi.create.api.connectivity;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class ConnectivityHandler {
	public static <T extends BlockEntity> void formMulti(T be) {
		if (!(be instanceof FluidTankBlockEntity origin) || origin.getLevel() == null)
			return;
		Level level = origin.getLevel();
		BlockPos start = origin.getBlockPos();
		int width = 1;
		for (int w = 3; w >= 1; w--) {
			if (layerOfTanks(level, start, w)) {
				width = w;
				break;
			}
		}
		int height = 1;
		while (height < FluidTankBlockEntity.getMaxHeight() && layerOfTanks(level, start.above(height), width))
			height++;

		FluidStack gathered = FluidStack.EMPTY;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				for (int z = 0; z < width; z++) {
					FluidTankBlockEntity part = (FluidTankBlockEntity) level.getBlockEntity(start.offset(x, y, z));
					FluidStack held = part.getTankInventory().getFluid();
					if (!held.isEmpty() && (gathered.isEmpty() || FluidStack.isSameFluidSameComponents(gathered, held))) {
						if (gathered.isEmpty())
							gathered = held.copy();
						else
							gathered.grow(held.getAmount());
						if (part != origin)
							part.getTankInventory().setFluid(FluidStack.EMPTY);
					}
					part.setController(start);
					part.setWidth(width);
					part.setHeight(height);
				}
		origin.applyFluidTankSize(width * width * height);
		origin.getTankInventory().setFluid(FluidStack.EMPTY);
		if (!gathered.isEmpty())
			origin.getTankInventory().fill(gathered, IFluidHandler.FluidAction.EXECUTE);
		origin.notifyUpdate();
	}

	private static boolean layerOfTanks(Level level, BlockPos corner, int width) {
		for (int x = 0; x < width; x++)
			for (int z = 0; z < width; z++)
				if (!(level.getBlockEntity(corner.offset(x, 0, z)) instanceof FluidTankBlockEntity))
					return false;
		return true;
	}
}
