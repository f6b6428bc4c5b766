/*
 * Guards using a linked controller on a lectern. The guard applies to plain lecterns and Create's
 * lectern controllers that stand on hard light. It lets the item act only for a server player who
 * may change the construct; anyone else gets PASS before the item's own handling runs.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerItem;

import io.github.priteto.createlanterns.construct.ConstructService;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A linked controller may be used on a hard-light lectern only by a player
 * allowed to change the construct.
 */
@Mixin(LinkedControllerItem.class)
abstract class LinkedControllerItemMixin {

    @Inject(method = "onItemUseFirst", at = @At("HEAD"), cancellable = true)
    private void createlanterns$noControllerIntoHardLight(ItemStack stack, UseOnContext context,
                                                          CallbackInfoReturnable<InteractionResult> cir) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        // Clicks on any other block keep their normal behaviour.
        if (!(state.is(Blocks.LECTERN) || AllBlocks.LECTERN_CONTROLLER.has(state))) return;
        // Lecterns off hard light are not restricted.
        if (!SableConstructs.isHardLight(level, pos)) return;
        // On the client the level is not a ServerLevel, so designing is false there and the client
        // use is passed.
        boolean designing = level instanceof ServerLevel server
            && context.getPlayer() instanceof ServerPlayer bearer
            && ConstructService.mayChange(bearer, server, pos);
        // PASS returns before the item's first-use logic, so no controller is placed into or bound
        // to the lectern.
        if (!designing) cir.setReturnValue(InteractionResult.PASS);
    }
}
