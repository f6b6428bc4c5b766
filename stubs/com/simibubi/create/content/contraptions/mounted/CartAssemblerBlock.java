// Stand-in for Create's CartAssemblerBlock: a plain block, named as a mixin target.
package com.simibubi.create.content.contraptions.mounted;

import net.minecraft.world.level.block.Block;

public class CartAssemblerBlock extends Block {
	public CartAssemblerBlock(Properties properties) {
		super(properties);
	}
}
