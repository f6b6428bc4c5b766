// Stand-in for Minecraft's TransparentBlock: a see-through full block such as glass; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TransparentBlock extends HalfTransparentBlock {
    public TransparentBlock(BlockBehaviour.Properties properties) { super(properties); }
}
