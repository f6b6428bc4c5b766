/*
 * Guards Simulated's disassembleSubLevel at its head. The call is cancelled when the sub-level is
 * a construct or the goal lies inside one. In every other case ShipRepairs is told first and the
 * original proceeds.
 */
package io.github.priteto.createlanterns.mixin.simulated;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.util.SimAssemblyHelper;

import io.github.priteto.createlanterns.construct.ShipRepairs;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A construct is never disassembled, and nothing is disassembled into
 * a construct.
 */
@Mixin(SimAssemblyHelper.class)
abstract class SimAssemblyHelperMixin {

    @Inject(method = "disassembleSubLevel", at = @At("HEAD"),
        cancellable = true, require = 0)
    private static void createlanterns$hardLightNeverLands(Level level, SubLevel toDisassemble,
                                                           BlockPos anchor, BlockPos goal,
                                                           Rotation rotation, boolean playSound,
                                                           CallbackInfo ci) {
        // Other sub-levels disassemble as usual, with their repairs noted first.
        if (!SableConstructs.isConstruct(toDisassemble)
            && !SableConstructs.isConstruct(Sable.HELPER.getContaining(level, goal))) {
                // At HEAD, ShipRepairs.disassembling still sees the sub-level before it is taken
                // apart.
                ShipRepairs.disassembling(level, toDisassemble);
                return;
        }
        // Either condition alone cancels, so an ordinary ship aimed at a goal inside a construct
        // stays assembled.
        ci.cancel();
    }
}
