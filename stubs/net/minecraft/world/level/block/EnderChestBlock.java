// Stand-in for Minecraft's EnderChestBlock: the ender chest; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EnderChestBlock extends Block {
    public EnderChestBlock(BlockBehaviour.Properties properties) { super(properties); }
}
