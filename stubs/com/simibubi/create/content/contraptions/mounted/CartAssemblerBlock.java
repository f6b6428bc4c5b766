// Stand-in for Create's CartAssemblerBlock: a plain block, named as a mixin target.
package com.simibubi.create.content.contraptions.mounted;

import net.minecraft.world.level.block.Block;

public class CartAssemblerBlock extends Block {
	public CartAssemblerBlock(Properties properties) {
		super(properties);
	}

	/** An item on the assembler: rail swaps are not modelled in this stand-in, so the use passes on. */
	@Override
	protected net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
		return super.useItemOn(stack, state, level, pos, player, hand, hit);
	}
}
