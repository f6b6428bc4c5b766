// Stand-in for Create's IWrenchable: a block that reacts to the wrench; sneak-wrenching picks it up.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface IWrenchable {
	default InteractionResult onWrenched(BlockState state, UseOnContext context) {
		return InteractionResult.PASS;
	}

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
