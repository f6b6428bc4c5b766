// Stand-in for Minecraft's CakeBlock: a cake with bites taken.
package net.minecraft.world.level.block;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Unlike the game, bites award no statistic or game event, and candles never make a candle cake.
 */
public class CakeBlock extends Block {
    public static final IntegerProperty BITES = BlockStateProperties.BITES;
    public CakeBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(BITES);
    }

    /** A candle or other item on a cake: nothing but the plain use here. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Eats on both sides at once, without the game's separate client-side branch.
        return eat(level, pos, state, player);
    }

    /** A bite: feeds the player and takes a slice, the last one taking the cake. */
    public static InteractionResult eat(net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockState state, Player player) {
        if (!player.canEat(false)) return InteractionResult.PASS;
        player.getFoodData().eat(2, 0.1F);
        int bites = state.getValue(BITES);
        if (bites < 6) level.setBlock(pos, state.setValue(BITES, bites + 1), 3);
        else level.removeBlock(pos, false);
        return InteractionResult.SUCCESS;
    }
}
