// Stand-in for Minecraft's CaveVinesBlock: cave vines; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CaveVinesBlock extends Block {
    public CaveVinesBlock(BlockBehaviour.Properties properties) { super(properties); }
}
