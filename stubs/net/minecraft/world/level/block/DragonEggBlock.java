// Stand-in for Minecraft's DragonEggBlock: the dragon egg; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class DragonEggBlock extends Block {
    public DragonEggBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        teleport(state, level, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        teleport(state, level, pos);
    }

    /** The egg hops to a free spot nearby, tried at random up to a thousand times. */
    private void teleport(BlockState state, Level level, BlockPos pos) {
        if (level.isClientSide) return;
        for (int i = 0; i < 1000; i++) {
            BlockPos to = pos.offset(level.random.nextInt(16) - level.random.nextInt(16), level.random.nextInt(8) - level.random.nextInt(8),
                    level.random.nextInt(16) - level.random.nextInt(16));
            // Minecraft also requires the target spot to be inside the world border, which this
            // stub never checks.
            if (level.getBlockState(to).isAir() && !to.equals(pos)) {
                level.setBlock(to, state, 2);
                level.removeBlock(pos, false);
                return;
            }
        }
    }
}
