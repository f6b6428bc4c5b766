// Stand-in for Minecraft's SpreadingSnowyDirtBlock: grass-like ground; spreading is left to subclasses here.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class SpreadingSnowyDirtBlock extends SnowyDirtBlock {
    protected SpreadingSnowyDirtBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected abstract MapCodec<? extends SpreadingSnowyDirtBlock> codec();
}
