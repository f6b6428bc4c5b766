// Stand-in for Minecraft's FrogspawnBlock: frogspawn; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.util.RandomSource;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class FrogspawnBlock extends Block {
    public FrogspawnBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** Hatching: the spawn is gone (this stand-in has no tadpoles to let out). */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        level.destroyBlock(pos, false);
    }
}
