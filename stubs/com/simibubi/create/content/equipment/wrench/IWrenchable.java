// Stand-in for Create's IWrenchable: a block that reacts to the wrench; wrenching turns its facing or axis about the clicked face, sneak-wrenching picks it up.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public interface IWrenchable {
	default InteractionResult onWrenched(BlockState state, UseOnContext context) {
		Direction.Axis around = context.getClickedFace().getAxis();
		BlockState turned = state;
		if (state.hasProperty(BlockStateProperties.FACING))
			turned = state.setValue(BlockStateProperties.FACING, state.getValue(BlockStateProperties.FACING).getClockWise(around));
		else if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
			turned = state.setValue(BlockStateProperties.HORIZONTAL_FACING, state.getValue(BlockStateProperties.HORIZONTAL_FACING).getClockWise());
		else if (state.hasProperty(BlockStateProperties.AXIS))
			turned = state.cycle(BlockStateProperties.AXIS);
		if (turned == state)
			return InteractionResult.PASS;
		if (!context.getLevel().isClientSide)
			context.getLevel().setBlock(context.getClickedPos(), turned, 3);
		return InteractionResult.SUCCESS;
	}

	/**
	 * This gives back one of the block's own item, unlike Create, which hands the player the
	 * block's loot drops, block-entity contents included, before destroying it.
	 */
	default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
		Level world = context.getLevel();
		BlockPos pos = context.getClickedPos();
		Player player = context.getPlayer();
		if (!world.isClientSide) {
			Item item = state.getBlock().asItem();
			if (player != null && !player.isCreative() && item != Items.AIR)
				player.getInventory().placeItemBackInInventory(new ItemStack(item));
			world.destroyBlock(pos, false);
		}
		return InteractionResult.SUCCESS;
	}
}
