// Stand-in for Minecraft's DirtPathBlock: dirt path; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DirtPathBlock extends Block {
    public DirtPathBlock(BlockBehaviour.Properties properties) { super(properties); }
}
