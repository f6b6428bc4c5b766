// Stand-in for Minecraft's TorchBlock: a standing torch; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TorchBlock extends Block {
    public TorchBlock(BlockBehaviour.Properties properties) { super(properties); }
}
