// Stand-in for Create's FakeTrackBlock: an invisible marker block standing for track.
package com.simibubi.create.content.trains.track;

import net.minecraft.world.level.block.Block;

public class FakeTrackBlock extends Block {
	public FakeTrackBlock(Properties properties) {
		super(properties);
	}
}
