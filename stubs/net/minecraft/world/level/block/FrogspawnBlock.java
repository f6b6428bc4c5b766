// Stand-in for Minecraft's FrogspawnBlock: frogspawn; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FrogspawnBlock extends Block {
    public FrogspawnBlock(BlockBehaviour.Properties properties) { super(properties); }
}
