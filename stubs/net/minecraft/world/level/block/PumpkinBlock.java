// Stand-in for Minecraft's PumpkinBlock: a pumpkin; plain block here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class PumpkinBlock extends Block {
    public PumpkinBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** Shears carve the pumpkin. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!stack.is(net.minecraft.world.item.Items.SHEARS)) return super.useItemOn(stack, state, level, pos, player, hand, hit);
        // Minecraft also turns the carved face toward the clicked side, drops four seeds and wears
        // the shears; this stub does none of these.
        if (!level.isClientSide) level.setBlock(pos, Blocks.CARVED_PUMPKIN.defaultBlockState(), 11);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
}
