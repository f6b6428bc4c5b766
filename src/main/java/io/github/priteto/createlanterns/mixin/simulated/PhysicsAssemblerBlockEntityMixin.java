/*
 * Cancels assembleOrDisassemble at its head when the assembler sits inside a Sable sub-level that
 * SableConstructs counts as a construct; otherwise the call runs as normal.
 */
package io.github.priteto.createlanterns.mixin.simulated;

import dev.ryanhcode.sable.Sable;
import dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A physics assembler inside a construct neither assembles nor
 * disassembles.
 */
@Mixin(PhysicsAssemblerBlockEntity.class)
abstract class PhysicsAssemblerBlockEntityMixin {
    @Inject(method = "assembleOrDisassemble", at = @At("HEAD"),
        cancellable = true, require = 0)
    private void createlanterns$hardLightStaysTogether(CallbackInfo ci) {
        PhysicsAssemblerBlockEntity assembler = (PhysicsAssemblerBlockEntity)(Object)this;

        // The null level check comes first, so an assembler without a level is never looked up and
        // its call proceeds.
        if (assembler.getLevel() != null
            && SableConstructs.isConstruct(
                Sable.HELPER.getContaining(assembler))) ci.cancel();
    }
}
