// Stand-in for Minecraft's GlowLichenBlock: glow lichen; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class GlowLichenBlock extends Block {
    public GlowLichenBlock(BlockBehaviour.Properties properties) { super(properties); }
}
