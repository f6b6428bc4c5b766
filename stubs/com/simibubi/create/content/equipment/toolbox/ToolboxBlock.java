// Stand-in for Create's ToolboxBlock: a plain block, named as a mixin target.
package com.simibubi.create.content.equipment.toolbox;

import net.minecraft.world.level.block.Block;

public class ToolboxBlock extends Block {
	public ToolboxBlock(Properties properties) {
		super(properties);
	}

	/** A sneaking hit picks the toolbox up into the player's inventory. */
	@Override
	protected void attack(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
		if (level.isClientSide || !player.isShiftKeyDown()) return;
		player.getInventory().placeItemBackInInventory(new net.minecraft.world.item.ItemStack(this));
		level.removeBlock(pos, false);
	}
}
