/*
 * Forwards real block changes to ShipRepairs while it is watching. The return of each chunk's
 * setBlockState is intercepted, and the method passes on the level, position, old and new state
 * and the moving flag.
 */
package io.github.priteto.createlanterns.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.priteto.createlanterns.construct.ShipRepairs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reports every real block change to {@link ShipRepairs} while it is watching.
 */
@Mixin(LevelChunk.class)
abstract class LevelChunkMixin {

    /**
     * The chunk's own level is shadowed so each change is reported against the world it happened
     * in.
     */
    @Shadow @Final Level level;

    /**
     * ModifyReturnValue sees the previous state that setBlockState returns; that state is handed
     * back as it was, so callers see no difference.
     */
    @ModifyReturnValue(method = "setBlockState", at = @At("RETURN"))
    private BlockState createlanterns$watchShips(BlockState old,
                                                 @Local(argsOnly = true) BlockPos pos,
                                                 @Local(argsOnly = true) BlockState state,
                                                 @Local(argsOnly = true) boolean isMoving) {
        // A null result means no change was made, and reference comparison skips rewrites of the
        // same state, because block states are shared instances; watching() is checked first to
        // keep idle calls cheap.
        if (ShipRepairs.watching() && old != null && old != state) {
            ShipRepairs.changed(this.level, pos, old, state, isMoving);
        }
        return old;
    }
}
