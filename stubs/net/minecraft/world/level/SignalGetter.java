// Stand-in for Minecraft's SignalGetter: redstone signal queries computed from the blocks' own signals.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface SignalGetter extends BlockGetter {
    Direction[] DIRECTIONS = Direction.values();

    default int getDirectSignal(BlockPos pos, Direction direction) { return getBlockState(pos).getDirectSignal(this, pos, direction); }

    default int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : DIRECTIONS) {
            best = Math.max(best, getDirectSignal(pos.relative(d), d));
            if (best >= 15) return best;
        }
        return best;
    }

    default int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    default boolean hasSignal(BlockPos pos, Direction direction) { return getSignal(pos, direction) > 0; }

    default boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : DIRECTIONS) if (hasSignal(pos.relative(d), d)) return true;
        return false;
    }

    default int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction d : DIRECTIONS) {
            best = Math.max(best, getSignal(pos.relative(d), d));
            if (best >= 15) return best;
        }
        return best;
    }

    /**
     * The diodesOnly flag is ignored here, and the neighbour's full signal is returned, unlike
     * Minecraft, which counts only the direct signal of signal sources (only diodes when the flag
     * is set).
     */
    default int getControlInputSignal(BlockPos pos, Direction direction, boolean diodesOnly) {
        return getSignal(pos.relative(direction), direction);
    }
}
