// Stand-in for Create's ClipboardBlock: a plain block, named as a mixin target.
package com.simibubi.create.content.equipment.clipboard;

import net.minecraft.world.level.block.Block;

public class ClipboardBlock extends Block {
	public ClipboardBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected void attack(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
		breakAndCollect(state, level, pos, player);
	}

	/** A hit takes the clipboard off its wall into the player's inventory. */
	private void breakAndCollect(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
		if (level.isClientSide || player.isSpectator()) return;
		player.getInventory().placeItemBackInInventory(new net.minecraft.world.item.ItemStack(this));
		level.removeBlock(pos, false);
	}
}
