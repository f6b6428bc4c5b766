// Stand-in for Minecraft's StructureVoidBlock: structure void; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StructureVoidBlock extends Block {
    public StructureVoidBlock(BlockBehaviour.Properties properties) { super(properties); }
}
