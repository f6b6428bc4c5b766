// Stand-in for Minecraft's PumpkinBlock: a pumpkin; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class PumpkinBlock extends Block {
    public PumpkinBlock(BlockBehaviour.Properties properties) { super(properties); }
}
