// Stand-in for Minecraft's NyliumBlock: nylium; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class NyliumBlock extends Block {
    public NyliumBlock(BlockBehaviour.Properties properties) { super(properties); }
}
