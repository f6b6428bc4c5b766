/*
 * Cancels removeBracket at its head for any bracketed behaviour on a hard-light position. The
 * bracket stays, and the method returns null instead of the state of a removed bracket.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.decoration.bracket.BracketedBlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The bracket of a hard-light block is never removed.
 */
@Mixin(BracketedBlockEntityBehaviour.class)
abstract class BracketedBlockEntityBehaviourMixin {

    @Inject(
            method = "removeBracket",
            at = @At("HEAD"),
            cancellable = true
    )
    private void createlanterns$bracketOfHardLightStays(
            boolean inOnReplacedContext, CallbackInfoReturnable<BlockState> cir
    ) {
        // The double cast reaches the behaviour's world and position, because the mixin class
        // itself does not extend BlockEntityBehaviour.
        BlockEntityBehaviour self = (BlockEntityBehaviour) (Object) this;
        // The world is null-checked first because isHardLight needs a level; with no world the
        // original removal proceeds.
        if (self.getWorld() != null && SableConstructs.isHardLight(self.getWorld(), self.getPos())) {
            cir.setReturnValue(null);
        }
    }
}
