// Stand-in for Create's ToolboxBlock: a plain block, named as a mixin target.
package com.simibubi.create.content.equipment.toolbox;

import net.minecraft.world.level.block.Block;

public class ToolboxBlock extends Block {
	public ToolboxBlock(Properties properties) {
		super(properties);
	}
}
