// Stand-in for Minecraft's NoiseBasedChunkGenerator: the noise world generator; no world generation runs here.
package net.minecraft.world.level.levelgen;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;

public class NoiseBasedChunkGenerator {
    /** Carves the chunk's caves for one step; this stand-in has no carvers, so nothing is carved. */
    public void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomes,
                             StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
    }
}
