// Stand-in for Create's BracketBlockItem: the item placing a bracket on a block.
package com.simibubi.create.content.decoration.bracket;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

public class BracketBlockItem extends BlockItem {
	public BracketBlockItem(Block block, Properties properties) {
		super(block, properties);
	}
}
