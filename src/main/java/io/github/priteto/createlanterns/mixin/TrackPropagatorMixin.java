/*
 * Keeps rail placed where HardLightRails.blocksTrains holds from joining any track graph, by
 * returning no graph from onRailAdded.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.track.TrackPropagator;

import io.github.priteto.createlanterns.construct.HardLightRails;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A train does not run across hard light: rail added there joins no track
 * graph.
 */
@Mixin(TrackPropagator.class)
abstract class TrackPropagatorMixin {

    /**
     * onRailAdded is static, so the handler below is static as well.
     */
    @Inject(
        method = "onRailAdded",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void createlanterns$noRailwayOverHardLight(
        LevelAccessor level,
        BlockPos pos,
        BlockState state,
        CallbackInfoReturnable<TrackGraph> cir
    ) {
        // Only this position is tested; rail elsewhere propagates as usual.
        if (HardLightRails.blocksTrains(level, pos)) {
            // A null graph skips all of the propagation logic after HEAD.
            cir.setReturnValue(null);
        }
    }
}
