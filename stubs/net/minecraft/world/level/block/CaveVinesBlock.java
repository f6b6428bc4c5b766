// Stand-in for Minecraft's CaveVinesBlock: cave vines; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class CaveVinesBlock extends Block {
    public CaveVinesBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** Picking berries: none grow on the vines of this stand-in, so the use passes. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return super.useWithoutItem(state, level, pos, player, hit);
    }
}
