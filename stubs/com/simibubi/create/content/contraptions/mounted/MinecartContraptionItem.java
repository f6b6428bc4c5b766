// Stand-in for Create's MinecartContraptionItem: the item of a minecart carrying a contraption.
package com.simibubi.create.content.contraptions.mounted;

import net.minecraft.world.item.Item;

public class MinecartContraptionItem extends Item {
	public MinecartContraptionItem(Properties properties) {
		super(properties);
	}
}
