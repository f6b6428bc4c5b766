package io.github.priteto.createlanterns.mixin.client.sable;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher;

import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.client.construct.ClientPatches;
import io.github.priteto.createlanterns.client.render.HologramRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts Sable's sub-level rendering for constructs and patches: the section and after-section
 * passes get the sub-levels filtered by {@link HologramRenderer#filter}, and neither a construct
 * nor a patch is ever treated as a single-block sub-level.
 */
@Mixin(value = VanillaSubLevelRenderDispatcher.class, remap = false)
abstract class VanillaSubLevelRenderDispatcherMixin {

    /**
     * With argsOnly at HEAD, the iterable is replaced before the method reads it. The whole
     * section pass therefore sees only what filter returns.
     */
    @ModifyVariable(method = "renderSectionLayer", at = @At("HEAD"), argsOnly = true)
    private Iterable<ClientSubLevel> createlanterns$leaveOutConstructs(Iterable<ClientSubLevel> subLevels) {
        return HologramRenderer.filter(subLevels);
    }

    /**
     * The after-section pass uses the same filter, so both passes see the same set of sub-levels.
     */
    @ModifyVariable(method = "renderAfterSections", at = @At("HEAD"), argsOnly = true)
    private Iterable<ClientSubLevel> createlanterns$leaveOutConstructSingles(Iterable<ClientSubLevel> subLevels) {
        return HologramRenderer.filter(subLevels);
    }

    /**
     * Returning false at HEAD skips Sable's own check for constructs and patches. Every other
     * sub-level gets the original answer.
     */
    @Inject(method = "isSingleBlock", at = @At("HEAD"), cancellable = true)
    private static void createlanterns$constructsAreChunked(ClientSubLevel subLevel, CallbackInfoReturnable<Boolean> cir) {
        // Constructs and patches always take the chunked path.
        if (ClientConstructs.isConstruct(subLevel) || ClientPatches.of(subLevel) != null)
            cir.setReturnValue(false);
    }
}
