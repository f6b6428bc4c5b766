// Stand-in for Minecraft's ShovelItem: flattens the block clicked (not from below, and only with air above) into what the tool-modification hook says.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbilities;

public class ShovelItem extends Item {
    public ShovelItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (context.getClickedFace() == Direction.DOWN) return InteractionResult.PASS;
        BlockState flat = level.getBlockState(pos).getToolModifiedState(context, ItemAbilities.SHOVEL_FLATTEN, false);
        // On failure this passes, where the game next tries the shovel-douse ability to put out a
        // campfire.
        if (flat == null || !level.getBlockState(pos.above()).isAir()) return InteractionResult.PASS;
        if (!level.isClientSide) {
            // No flatten sound or block-change game event is made here, unlike the game.
            level.setBlock(pos, flat, Block.UPDATE_ALL_IMMEDIATE);
            if (context.getPlayer() != null) context.getItemInHand().hurtAndBreak(1, (net.minecraft.server.level.ServerLevel) level, context.getPlayer(), item -> {});
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
