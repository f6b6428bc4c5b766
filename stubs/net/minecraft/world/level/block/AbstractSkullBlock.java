// Stand-in for Minecraft's AbstractSkullBlock: a mob head block; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AbstractSkullBlock extends Block {
    public AbstractSkullBlock(BlockBehaviour.Properties properties) { super(properties); }
}
