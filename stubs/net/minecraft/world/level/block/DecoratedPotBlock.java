// Stand-in for Minecraft's DecoratedPotBlock: a decorated pot; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DecoratedPotBlock extends Block {
    public DecoratedPotBlock(BlockBehaviour.Properties properties) { super(properties); }
}
