// Stand-in for Minecraft's CaveVinesPlantBlock: the body of cave vines; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CaveVinesPlantBlock extends Block {
    public CaveVinesPlantBlock(BlockBehaviour.Properties properties) { super(properties); }
}
