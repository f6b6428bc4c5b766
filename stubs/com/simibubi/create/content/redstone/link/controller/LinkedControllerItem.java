// Stand-in for Create's LinkedControllerItem: the linked controller item.
package com.simibubi.create.content.redstone.link.controller;

import net.minecraft.world.item.Item;

public class LinkedControllerItem extends Item {
	public LinkedControllerItem(Properties properties) {
		super(properties);
	}

	/** Used on a lectern (or anything): the controller's own use comes first; it binds nothing in this stand-in. */
	public net.minecraft.world.InteractionResult onItemUseFirst(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.context.UseOnContext context) {
		return net.minecraft.world.InteractionResult.PASS;
	}
}
