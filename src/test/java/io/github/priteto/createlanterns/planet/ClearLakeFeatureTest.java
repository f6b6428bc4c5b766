/*
 * Tests the lake feature's refusal to place a lake whose area reaches a chunk that a structure
 * touches. A world-gen region over chunks (40,40) and (41,40) first takes a glass lake at a clear
 * spot. Chunk 41 is then given a structure reference, and a second lake four blocks south must
 * fail and leave air. The reference and the placed block are cleared afterwards.
 */
package io.github.priteto.createlanterns.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLFeatures;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.LakeFeature;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.junit.jupiter.api.Test;

class ClearLakeFeatureTest {

    @Test
    void theLakeIsNotPlacedWhereItsAreaReachesAChunkAStructureTouches() {
        ServerLevel level = Game.server().overworld();
        LakeFeature.Configuration config = new LakeFeature.Configuration(Blocks.GLASS.defaultBlockState(), Blocks.STONE.defaultBlockState());
        // Only these two chunks are added, so the lake's footprint can reach chunk 41 but nothing
        // beyond it.
        WorldGenRegion region = new WorldGenRegion(level);
        region.addChunk(level.getChunk(40, 40));
        region.addChunk(level.getChunk(41, 40));
        // The footprint from x 650 runs to 665 plus the margin: into chunk 41.
        BlockPos clear = new BlockPos(40 * 16 + 10, 30, 40 * 16 + 2);
        BlockPos near = clear.south(4);
        try {
            // Both placements use seed 1, so the lake's shape is the same both times, and the only
            // change between them is the structure reference in chunk 41.
            assertTrue(GLFeatures.LAKE.get().place(new FeaturePlaceContext<>(region, RandomSource.create(1), clear, config)));
            assertEquals(Blocks.GLASS, level.getBlockState(clear).getBlock());

            // An empty anonymous Structure with one reference is enough to mark chunk 41 as
            // touched by a structure.
            level.getChunk(41, 40).setAllReferences(Map.of(new Structure() {}, LongSet.of(0L)));
            assertFalse(GLFeatures.LAKE.get().place(new FeaturePlaceContext<>(region, RandomSource.create(1), near, config)));
            assertTrue(level.getBlockState(near).isAir());
        } finally {
            // The references are reset to an empty map so the shared overworld chunk carries no
            // structure into other tests.
            level.getChunk(41, 40).setAllReferences(Map.of());
            level.setBlockAndUpdate(clear, Blocks.AIR.defaultBlockState());
        }
    }
}
