// Stand-in for Create's BasinBlock: a block holding a basin block entity.
package com.simibubi.create.content.processing.basin;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BasinBlock extends Block implements IBE<BasinBlockEntity> {
	public BasinBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected boolean hasAnalogOutputSignal(BlockState state) {
		return true;
	}

	/** How full the input slots are, as a container's comparator signal. */
	@Override
	protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
		return getBlockEntityOptional(level, pos).map(basin -> {
			var inv = basin.getInputInventory();
			float fullness = 0;
			boolean any = false;
			for (int slot = 0; slot < inv.getSlots(); slot++) {
				ItemStack stack = inv.getStackInSlot(slot);
				if (stack.isEmpty())
					continue;
				fullness += (float) stack.getCount() / Math.min(inv.getSlotLimit(slot), stack.getMaxStackSize());
				any = true;
			}
			return inv.getSlots() == 0 ? 0 : (int) Math.floor(fullness / inv.getSlots() * 14) + (any ? 1 : 0);
		}).orElse(0);
	}

	@Override
	public Class<BasinBlockEntity> getBlockEntityClass() {
		return BasinBlockEntity.class;
	}

	@Override
	public BlockEntityType<? extends BasinBlockEntity> getBlockEntityType() {
		return AllBlockEntityTypes.BASIN.get();
	}
}
