// Stand-in for Create's TrackTargetingBlockItem: a block item placed with a chosen track position.
package com.simibubi.create.content.trains.track;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

public class TrackTargetingBlockItem extends BlockItem {
	public TrackTargetingBlockItem(Block block, Properties properties) {
		super(block, properties);
	}

	/** Used on track it would pick the target; placing the block is all this stand-in does. */
	@Override
	public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
		return super.useOn(context);
	}
}
