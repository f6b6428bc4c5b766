// Stand-in for Create's LinkedControllerItem: the linked controller item.
package com.simibubi.create.content.redstone.link.controller;

import net.minecraft.world.item.Item;

public class LinkedControllerItem extends Item {
	public LinkedControllerItem(Properties properties) {
		super(properties);
	}
}
