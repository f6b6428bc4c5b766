// Stand-in for Create's PistonExtensionPoleBlock: the pole block between a piston and its head.
package com.simibubi.create.content.contraptions.piston;

import net.minecraft.world.level.block.Block;

public class PistonExtensionPoleBlock extends Block {
	public PistonExtensionPoleBlock(Properties properties) {
		super(properties);
	}
}
