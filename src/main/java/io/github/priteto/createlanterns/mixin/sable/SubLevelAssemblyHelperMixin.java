/*
 * Two static hooks on Sable's assembly helper. After assembleBlocks returns, the new sub-level is
 * adopted by the construct that contains the anchor. Before moveBlocks runs, ShipRepairs gets the
 * transform and block list. With require = 0, a missing target method skips the hook instead of
 * failing.
 */
package io.github.priteto.createlanterns.mixin.sable;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import io.github.priteto.createlanterns.construct.ShipRepairs;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A sub-level assembled out of a construct is adopted by that construct,
 * and repair patches follow blocks that Sable moves.
 */
@Mixin(value = SubLevelAssemblyHelper.class, remap = false)
abstract class SubLevelAssemblyHelperMixin {

    @Inject(method = "assembleBlocks", at = @At("RETURN"), require = 0)
    private static void createlanterns$splitOffHardLightStaysHardLight(ServerLevel level,
                                                                       BlockPos anchor,
                                                                       Iterable<BlockPos> blocks,
                                                                       BoundingBox3ic bounds,
                                                                       CallbackInfoReturnable<ServerSubLevel> cir) {
        var made = cir.getReturnValue();
        var construct = SableConstructs.containing(level, anchor);

        // Adoption needs a result and a sub-level containing the anchor that is a construct and is
        // not the new sub-level itself. For example, assembling out of a construct into a new ship
        // adopts that ship by its UUID.
        if (made != null && construct != null
            && construct != made && SableConstructs.isConstruct(construct)) {
                SableConstructs.adopt(level, construct, made.getUniqueId());
        }
    }

    @Inject(method = "moveBlocks", at = @At("HEAD"), require = 0)
    private static void createlanterns$patchesMoveWithTheirBlocks(
        ServerLevel level, SubLevelAssemblyHelper.AssemblyTransform transform,
        Iterable<BlockPos> blocks, CallbackInfo ci) {
            // At HEAD, ShipRepairs sees the blocks at their old positions, before Sable moves
            // them.
            ShipRepairs.moving(level, transform, blocks);
    }
}
