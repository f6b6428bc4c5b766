// Stand-in for Minecraft's LavaCauldronBlock: a cauldron full of lava.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LavaCauldronBlock extends AbstractCauldronBlock {
    public LavaCauldronBlock(BlockBehaviour.Properties properties) { super(properties); }
}
