// Stand-in for Create's CopycatBlock: a block that takes on another block's look.
package com.simibubi.create.content.decoration.copycat;

import net.minecraft.world.level.block.Block;

public abstract class CopycatBlock extends Block {
	public CopycatBlock(Properties properties) {
		super(properties);
	}
}
