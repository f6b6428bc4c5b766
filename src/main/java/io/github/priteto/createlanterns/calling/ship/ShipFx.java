package io.github.priteto.createlanterns.calling.ship;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/// Effects for ship blocks. [#CLIENT] starts out inert, so nothing here names
/// client classes; the client side installs the real implementation.
public final class ShipFx {

    private ShipFx() {}

    /// What the live parts show on a given side.
    public interface Client {

        /// Ambient per-block effects, called from a block's animate tick.
        void animate(BlockState state, Level level, BlockPos pos, RandomSource random);

        /// The burst a thruster shows when it fires.
        void fire(ThrusterBlockEntity thruster);
    }

    /// The installed side. Nothing loaded; nothing to show.
    public static Client CLIENT = new Client() {
        @Override public void animate(BlockState state, Level level, BlockPos pos, RandomSource random) {}
        @Override public void fire(ThrusterBlockEntity thruster) {}
    };

    /// How many ticks into its active stretch a seeded cycle is at `time`, or
    /// -1 outside it.
    ///
    /// Each period holds one stretch of `fit` ticks, placed pseudo-randomly
    /// from the seed and the cycle number, so it is derived from the time alone.
    public static int ticksIntoFit(long seed, long time, int period, int fit) {
        // A per-seed phase shifts the time, so cycles with different seeds don't roll over
        // together.
        long t = time + Math.floorMod(mix(seed), period);
        long cycle = Math.floorDiv(t, period);
        // The start falls in [0, period - fit), so the stretch always ends inside its period;
        // period must exceed fit, and equal values throw ArithmeticException. Period 100 and fit
        // 20 give starts from 0 to 79.
        long start = Math.floorMod(mix(seed ^ cycle * -7046029254386353131L), period - fit);
        long into = Math.floorMod(t, period) - start;
        return into >= 0 && into < fit ? (int) into : -1;
    }

    private static long mix(long z) {
        z = (z ^ z >>> 33) * 0xff51afd7ed558ccdL;
        z = (z ^ z >>> 33) * 0xc4ceb9fe1a85ec53L;
        return z ^ z >>> 33;
    }
}
