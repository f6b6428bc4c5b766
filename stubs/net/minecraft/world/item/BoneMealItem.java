// Stand-in for Minecraft's BoneMealItem: bone meal; posts NeoForge's BonemealEvent, then grows a bonemealable block.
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
        // Unlike Minecraft, a failed use here does not try to grow water plants by the clicked
        // face, and a success shows no particles or game event.
        return applyBonemeal(context.getItemInHand(), context.getLevel(), context.getClickedPos(), context.getPlayer())
                ? InteractionResult.sidedSuccess(context.getLevel().isClientSide) : InteractionResult.PASS;
    }

    public static boolean growCrop(ItemStack stack, Level level, BlockPos pos) { return applyBonemeal(stack, level, pos, null); }

    public static boolean applyBonemeal(ItemStack stack, Level level, BlockPos pos, Player player) {
        BlockState state = level.getBlockState(pos);
        // NeoForge's event comes first: a cancelled one is handled by a listener, and answers whether it took.
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.BonemealEvent(player, level, pos, state,
                stack, state.getBlock() instanceof BonemealableBlock b && b.isValidBonemealTarget(level, pos, state)));
        if (event.isCanceled()) return event.isSuccessful();
        if (state.getBlock() instanceof BonemealableBlock grows && event.isValidBonemealTarget()) {
            if (level instanceof ServerLevel server) {
                if (grows.isBonemealSuccess(level, level.random, pos, state)) grows.performBonemeal(server, level.random, pos, state);
                stack.shrink(1);
            }
            return true;
        }
        return false;
    }
}
