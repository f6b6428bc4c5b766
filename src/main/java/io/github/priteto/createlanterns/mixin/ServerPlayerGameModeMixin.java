/*
 * Hooks a server player's block interactions. After every return of useItemOn,
 * ConstructService.afterUse is called with the player. Each destroyBlock call is bracketed:
 * ShipRepairs.breaking runs with the player at its start, and ShipRepairs.broke runs when it
 * returns.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.ConstructService;
import io.github.priteto.createlanterns.construct.ShipRepairs;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks a player's item use on blocks and block breaking.
 */
@Mixin(ServerPlayerGameMode.class)
abstract class ServerPlayerGameModeMixin {
    /**
     * destroyBlock gets no player argument, so the bracket reads the game mode's own player from
     * this shadowed field.
     */
    @Shadow
    @Final
    protected ServerPlayer player;

    /**
     * Runs after every use of an item on a block.
     */
    @Inject(method = "useItemOn", at = @At("RETURN"))
    private void createlanterns$afterUse(
        ServerPlayer player,
        Level level,
        ItemStack stack,
        InteractionHand hand,
        BlockHitResult hit,
        CallbackInfoReturnable<InteractionResult> cir
    ) {
        // A RETURN injection runs on each return path, whatever result useItemOn gives.
        ConstructService.afterUse(player);
    }

    /**
     * Marks which player is breaking, for the length of {@code destroyBlock}.
     */
    @Inject(method = "destroyBlock", at = @At("HEAD"))
    private void createlanterns$bearerBreaks(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // Must run before the break so the breaking player is set while destroyBlock works.
        ShipRepairs.breaking(this.player);
    }

    @Inject(method = "destroyBlock", at = @At("RETURN"))
    private void createlanterns$bearerBroke(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // Runs on each return, whether the block broke or not, closing the bracket opened at HEAD.
        ShipRepairs.broke();
    }
}
