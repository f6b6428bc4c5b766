// Stand-in for Create's LecternControllerBlock: a plain block for a lectern holding a linked controller.
package com.simibubi.create.content.redstone.link.controller;

import net.minecraft.world.level.block.Block;

public class LecternControllerBlock extends Block {
	public LecternControllerBlock(Properties properties) {
		super(properties);
	}
}
