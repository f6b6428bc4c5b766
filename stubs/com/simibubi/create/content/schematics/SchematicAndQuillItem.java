// Stand-in for Create's SchematicAndQuillItem: on the client, used on a block it marks a corner (the first, then the second); used with both marked it opens the name prompt.
package com.simibubi.create.content.schematics;

import com.simibubi.create.content.schematics.client.SchematicAndQuillHandler;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class SchematicAndQuillItem extends Item {
	public SchematicAndQuillItem(Properties properties) {
		super(properties.stacksTo(1));
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		if (context.getLevel().isClientSide)
			SchematicAndQuillHandler.select(context.getClickedPos());
		return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		if (level.isClientSide && !SchematicAndQuillHandler.prompt())
			return InteractionResultHolder.pass(player.getItemInHand(hand));
		return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
	}
}
