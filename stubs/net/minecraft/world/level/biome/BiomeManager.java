// Stand-in for Minecraft's BiomeManager: biome lookup for positions; every position answers the one plain biome here.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class BiomeManager {
    public Holder<Biome> getBiome(BlockPos pos) { return Biome.PLAIN; }
}
