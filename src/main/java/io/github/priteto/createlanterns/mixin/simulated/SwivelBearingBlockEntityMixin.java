/*
 * Two non-cancelling hooks report swivel bearing changes to SableConstructs on the server:
 * disassembling at the head of disassemble, and assembled at the return of assemble.
 */
package io.github.priteto.createlanterns.mixin.simulated;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the construct side when a swivel bearing assembles and before
 * it disassembles.
 */
@Mixin(SwivelBearingBlockEntity.class)
abstract class SwivelBearingBlockEntityMixin {

    @Inject(method = "disassemble", at = @At("HEAD"), require = 0)
    private void createlanterns$putsBackHardLight(CallbackInfo ci) {
        var bearing = (SwivelBearingBlockEntity)(Object)this;
        // This runs before the bearing's own disassembly, and the ServerLevel check skips
        // client-side block entities.
        if (bearing.getLevel() instanceof ServerLevel level)
            SableConstructs.disassembling(level, bearing);
    }

    @Inject(method = "assemble", at = @At("RETURN"), require = 0)
    private void createlanterns$turnsHardLight(CallbackInfo ci) {
        var bearing = (SwivelBearingBlockEntity)(Object)this;
        if (bearing.getLevel() instanceof ServerLevel level)
            SableConstructs.assembled(level, bearing);
    }
}
