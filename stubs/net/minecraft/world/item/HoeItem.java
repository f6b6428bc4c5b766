// Stand-in for Minecraft's HoeItem: tills the block clicked into what the tool-modification hook says (no vanilla tilling table here).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbilities;

public class HoeItem extends Item {
    public HoeItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState tilled = level.getBlockState(pos).getToolModifiedState(context, ItemAbilities.HOE_TILL, false);
        if (tilled == null) return InteractionResult.PASS;
        if (!level.isClientSide) {
            // Unlike Minecraft's hoe, no tilling sound or game event is sent when the block
            // changes.
            level.setBlock(pos, tilled, Block.UPDATE_ALL_IMMEDIATE);
            if (context.getPlayer() != null) context.getItemInHand().hurtAndBreak(1, (net.minecraft.server.level.ServerLevel) level, context.getPlayer(), item -> {});
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
