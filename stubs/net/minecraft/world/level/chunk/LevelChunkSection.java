// Stand-in for Minecraft's LevelChunkSection: a 16x16x16 cube of block states (unset = air) with a non-air count.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunkSection {
    private BlockState[] states;
    private int nonEmptyBlockCount;
    private int tickingBlockCount;

    /**
     * Ignores the biome registry; this stub keeps no biome data.
     */
    public LevelChunkSection(Registry<Biome> biomes) {
    }

    public LevelChunkSection() {
    }

    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    public BlockState getBlockState(int x, int y, int z) {
        if (states == null) return Blocks.AIR.defaultBlockState();
        BlockState s = states[index(x, y, z)];
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    public FluidState getFluidState(int x, int y, int z) { return getBlockState(x, y, z).getFluidState(); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }

    /**
     * Ignores useLocks, whereas Minecraft takes the section's lock when it is true.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        if (states == null) {
            if (state.isAir()) return Blocks.AIR.defaultBlockState();
            states = new BlockState[4096];
        }
        int i = index(x, y, z);
        BlockState old = states[i] == null ? Blocks.AIR.defaultBlockState() : states[i];
        states[i] = state.isAir() ? null : state;
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        if (old.isRandomlyTicking()) tickingBlockCount--;
        if (state.isRandomlyTicking()) tickingBlockCount++;
        return old;
    }

    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }

    public boolean isRandomlyTicking() { return tickingBlockCount > 0; }

    public void recalcBlockCounts() {
        nonEmptyBlockCount = 0;
        tickingBlockCount = 0;
        if (states == null) return;
        for (BlockState s : states) {
            if (s == null || s.isAir()) continue;
            nonEmptyBlockCount++;
            if (s.isRandomlyTicking()) tickingBlockCount++;
        }
    }

    /**
     * Gives Biome.PLAIN for every position, unlike Minecraft, which reads the section's stored
     * biomes.
     */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return Biome.PLAIN; }
}
