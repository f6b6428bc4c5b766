// Stand-in for Minecraft's EndPortalFrameBlock: the end portal frame; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EndPortalFrameBlock extends Block {
    public EndPortalFrameBlock(BlockBehaviour.Properties properties) { super(properties); }
}
