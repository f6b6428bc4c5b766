// Stand-in for Minecraft's BushBlock: a plant that needs ground below; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BushBlock extends Block {
    public BushBlock(BlockBehaviour.Properties properties) { super(properties); }
}
