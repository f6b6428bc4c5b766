package io.github.priteto.createlanterns.construct;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/** Whether hard light blocks trains at a position. */
public final class HardLightRails {
    private HardLightRails() {
    }

    public static boolean blocksTrains(LevelAccessor level, BlockPos pos) {
        // Only a full Level can be checked; any other accessor never blocks trains.
        return level instanceof Level world && SableConstructs.isHardLight(world, pos);
    }
}
