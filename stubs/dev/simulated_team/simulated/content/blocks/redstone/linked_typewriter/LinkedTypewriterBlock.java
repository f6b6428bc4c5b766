// Stand-in for Simulated's linked typewriter block: using it puts the player at it (its user, their current typewriter); using it again leaves it.
package dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter;

import dev.simulated_team.simulated.index.SimBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class LinkedTypewriterBlock extends Block implements EntityBlock {
    public LinkedTypewriterBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return SimBlocks.LINKED_TYPEWRITER_BE.get().create(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof LinkedTypewriterBlockEntity typewriter)) return InteractionResult.PASS;
        if (level.isClientSide) return InteractionResult.SUCCESS;
        boolean leaving = typewriter.checkUser(player.getUUID());
        typewriter.setUser(leaving ? null : player.getUUID());
        player.simulated$setCurrentTypewriter(leaving ? null : pos);
        return InteractionResult.CONSUME;
    }
}
