// Stand-in for Create's StationBlock: a plain block, named as a mixin target.
package com.simibubi.create.content.trains.station;

import net.minecraft.world.level.block.Block;

public class StationBlock extends Block {
	public StationBlock(Properties properties) {
		super(properties);
	}
}
