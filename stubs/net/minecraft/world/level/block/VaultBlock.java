// Stand-in for Minecraft's VaultBlock: a trial vault; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class VaultBlock extends Block {
    public VaultBlock(BlockBehaviour.Properties properties) { super(properties); }
}
