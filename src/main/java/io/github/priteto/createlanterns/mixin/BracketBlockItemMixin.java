/*
 * Intercepts a bracket item's use before Create handles it. Positions that are not hard light fall
 * through to normal bracket placement. On hard light the use passes unless no bracket is fitted
 * yet and the clicking player is a server player allowed by ConstructService.mayChange.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.decoration.bracket.BracketBlockItem;
import com.simibubi.create.content.decoration.bracket.BracketedBlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import io.github.priteto.createlanterns.construct.ConstructService;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A bracket goes onto a hard-light block only for a player who may change the
 * construct there, and never replaces a bracket already present.
 */
@Mixin(BracketBlockItem.class)
abstract class BracketBlockItemMixin {

    @Inject(
            method = "useOn",
            at = @At("HEAD"),
            cancellable = true
    )
    private void createlanterns$noBracketSwappedOnHardLight(
            UseOnContext context, CallbackInfoReturnable<InteractionResult> cir
    ) {
        Level level = context.getLevel();
        BlockPos clicked = context.getClickedPos();

        // Returning without touching cir lets the original useOn run for every ordinary block.
        if (!SableConstructs.isHardLight(level, clicked)) {
            return;
        }
        // bracket is null when the block carries no bracket behaviour; then only the permission
        // check decides.
        BracketedBlockEntityBehaviour bracket = BlockEntityBehaviour.get(level, clicked, BracketedBlockEntityBehaviour.TYPE);
        // On the client the level is not a ServerLevel, so designing is false there and the use
        // passes; permission is only granted server-side.
        boolean designing = level instanceof ServerLevel server
                && context.getPlayer() instanceof ServerPlayer bearer
                && ConstructService.mayChange(bearer, server, clicked);
        // && binds tighter than ||, so this reads (bracket present) or (not designing), and either
        // one alone yields PASS.
        if (bracket != null && bracket.isBracketPresent() || !designing) {
            cir.setReturnValue(InteractionResult.PASS);
        }
    }
}
