package io.github.priteto.createlanterns.mixin.letitwalk;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import io.github.priteto.createlanterns.construct.HardLightWalkers;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Vetoes a leg rescan of a hull that {@link HardLightWalkers#maySplit} does not allow,
 * and blocks nothing else. Targeted as a pseudo target, since the class does not exist
 * without its addon. {@code require = 0} keeps this from failing startup when Let It
 * Walk is absent.
 */
@Pseudo
@Mixin(targets = "dev.letitwalk.walker.BuiltLegAssembler", remap = false)
abstract class BuiltLegAssemblerMixin {

    @Inject(method = "rescan", at = @At("HEAD"), cancellable = true, require = 0)
    private static void createlanterns$noLegsWhileDesigned(@Coerce Object core,
            ServerLevel level, ServerSubLevel hull, CallbackInfoReturnable<Boolean> cir) {
        if (!HardLightWalkers.maySplit(hull)) {
            cir.setReturnValue(false);
        }
    }
}
