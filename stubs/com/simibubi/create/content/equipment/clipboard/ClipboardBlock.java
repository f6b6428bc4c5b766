// Stand-in for Create's ClipboardBlock: a plain block, named as a mixin target.
package com.simibubi.create.content.equipment.clipboard;

import net.minecraft.world.level.block.Block;

public class ClipboardBlock extends Block {
	public ClipboardBlock(Properties properties) {
		super(properties);
	}
}
