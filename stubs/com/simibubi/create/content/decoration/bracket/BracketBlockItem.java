// Stand-in for Create's BracketBlockItem: the item placing a bracket on a block.
package com.simibubi.create.content.decoration.bracket;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

public class BracketBlockItem extends BlockItem {
	public BracketBlockItem(Block block, Properties properties) {
		super(block, properties);
	}

	/** Puts this bracket on a bracketable block entity that has none yet. */
	@Override
	public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
		BracketedBlockEntityBehaviour behaviour = com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour.get(context.getLevel(), context.getClickedPos(), BracketedBlockEntityBehaviour.TYPE);
		if (behaviour == null || behaviour.isBracketPresent()) return net.minecraft.world.InteractionResult.PASS;
		if (!context.getLevel().isClientSide) {
			behaviour.applyBracket(getBlock().defaultBlockState());
			context.getItemInHand().consume(1, context.getPlayer());
		}
		return net.minecraft.world.InteractionResult.SUCCESS;
	}
}
