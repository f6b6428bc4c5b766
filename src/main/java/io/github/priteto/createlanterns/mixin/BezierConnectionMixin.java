/*
 * Stops a curved track connection whose first block-entity position lies in hard light from
 * yielding its materials, whether dropped into the world or handed to a player.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.trains.track.BezierConnection;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/* Curved track starting in hard light gives no items back. */
@Mixin(BezierConnection.class)
abstract class BezierConnectionMixin {

    /**
     * Cancelling at HEAD drops nothing at all, not merely fewer items.
     */
    @Inject(method = "spawnItems", at = @At("HEAD"), cancellable = true)
    private void createlanterns$noneDropsOfHardLight(Level level, CallbackInfo ci) {
        // Only the first end is tested, so a connection with just its other end in hard light
        // still gives items.
        if (SableConstructs.isHardLight(level, (BlockPos) ((BezierConnection) (Object) this).bePositions.getFirst()))
            ci.cancel();
    }

    /**
     * Same check for the path that puts items straight into a player's inventory.
     */
    @Inject(method = "addItemsToPlayer", at = @At("HEAD"), cancellable = true)
    private void createlanterns$noneComesOfHardLight(Player player, CallbackInfo ci) {
        // The level comes from the player, since this method receives none.
        if (SableConstructs.isHardLight(player.level(),
                (BlockPos) ((BezierConnection) (Object) this).bePositions.getFirst()))
            ci.cancel();
    }
}
