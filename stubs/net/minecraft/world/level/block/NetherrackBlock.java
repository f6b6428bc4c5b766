// Stand-in for Minecraft's NetherrackBlock: netherrack; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class NetherrackBlock extends Block {
    public NetherrackBlock(BlockBehaviour.Properties properties) { super(properties); }
}
