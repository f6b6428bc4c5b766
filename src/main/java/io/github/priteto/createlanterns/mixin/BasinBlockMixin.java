package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.processing.basin.BasinBlock;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.foundry.Foundry;
import io.github.priteto.createlanterns.foundry.FoundryHeat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A basin forming a foundry gives its heat as comparator signal.
 *
 * <p>A basin that does not form a foundry keeps its usual signal.
 */
@Mixin(BasinBlock.class)
abstract class BasinBlockMixin {

    @Inject(method = "getAnalogOutputSignal", at = @At("HEAD"), cancellable = true)
    private void createlanterns$foundrysHeat(BlockState state, Level level, BlockPos pos,
        CallbackInfoReturnable<Integer> cir) {
        // With the foundry edition off, every basin keeps its usual signal.
        if (!Edition.foundry())
            return;
        // The tier is looked up on each query. A basin forming no foundry falls through to its
        // usual signal.
        if (Foundry.tier(level, pos) != null)
            cir.setReturnValue(FoundryHeat.signal(FoundryHeat.heat(level, pos)));
    }
}
