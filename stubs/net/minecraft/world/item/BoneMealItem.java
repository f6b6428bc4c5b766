// Stand-in for Minecraft's BoneMealItem: bone meal; grows a bonemealable block.
package net.minecraft.world.item;


import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return applyBonemeal(context.getItemInHand(), context.getLevel(), context.getClickedPos(), context.getPlayer())
                ? InteractionResult.sidedSuccess(context.getLevel().isClientSide) : InteractionResult.PASS;
    }

    public static boolean growCrop(ItemStack stack, Level level, BlockPos pos) { return applyBonemeal(stack, level, pos, null); }

    public static boolean applyBonemeal(ItemStack stack, Level level, BlockPos pos, Player player) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BonemealableBlock grows && grows.isValidBonemealTarget(level, pos, state)) {
            if (level instanceof ServerLevel server) {
                if (grows.isBonemealSuccess(level, level.random, pos, state)) grows.performBonemeal(server, level.random, pos, state);
                stack.shrink(1);
            }
            return true;
        }
        return false;
    }
}
