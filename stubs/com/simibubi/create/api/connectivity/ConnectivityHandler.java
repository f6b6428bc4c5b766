// Stand-in for Create's ConnectivityHandler: joins neighbouring lone tank blocks into one multiblock tank, from their low corner.
package com.simibubi.create.api.connectivity;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class ConnectivityHandler {
	public static <T extends BlockEntity> void formMulti(T be) {
		// Any block entity other than a fluid tank is left unjoined in this stub, while Create's
		// handler also forms other multiblocks such as item vaults.
		if (!(be instanceof FluidTankBlockEntity origin) || origin.getLevel() == null)
			return;
		Level level = origin.getLevel();
		BlockPos start = origin.getBlockPos();
		for (BlockPos was = null; !start.equals(was); ) {
			was = start;
			while (lone(level, start.below())) start = start.below();
			while (lone(level, start.west())) start = start.west();
			while (lone(level, start.north())) start = start.north();
		}
		if (start != origin.getBlockPos())
			origin = (FluidTankBlockEntity) level.getBlockEntity(start);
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
				if (!lone(level, corner.offset(x, 0, z)))
					return false;
		return true;
	}

	/** A tank block not yet joined into a bigger tank. */
	private static boolean lone(Level level, BlockPos pos) {
		return level.getBlockEntity(pos) instanceof FluidTankBlockEntity tank && tank.isController() && tank.getWidth() == 1 && tank.getHeight() == 1;
	}
}
