package io.github.priteto.createlanterns.planet;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.LakeFeature;

/**
 * A vanilla lake that is not placed when its area, plus a margin, reaches into a chunk
 * holding structure references.
 */
public class ClearLakeFeature extends LakeFeature {

    /** The lake's footprint along each horizontal axis. */
    public static final int SIZE = 16;
    /** The margin around the footprint that is checked as well. */
    public static final int MARGIN = 2;

    public ClearLakeFeature() {
        super(Configuration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<Configuration> context) {
        // Only a WorldGenRegion gives the chunk access this check needs. In any other level the
        // lake is placed as usual.
        if (context.level() instanceof WorldGenRegion region && underStructure(region, context.origin())) {
            return false;
        }
        return super.place(context);
    }

    /**
     * Does the lake's area, widened by the margin, reach a loaded chunk touched by a structure?
     */
    static boolean underStructure(WorldGenRegion region, BlockPos origin) {
        int minBlockX = origin.getX() - MARGIN;
        int minBlockZ = origin.getZ() - MARGIN;
        // Example: origin x = 30 checks blocks 28 through 47, which is chunks 1 and 2.
        int maxBlockX = origin.getX() + SIZE - 1 + MARGIN;
        int maxBlockZ = origin.getZ() + SIZE - 1 + MARGIN;

        // The arithmetic shift floors, so negative coordinates land in the right chunk; block -1
        // is in chunk -1.
        int minChunkX = minBlockX >> 4;
        int maxChunkX = maxBlockX >> 4;
        int minChunkZ = minBlockZ >> 4;
        int maxChunkZ = maxBlockZ >> 4;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Chunks the region cannot reach are skipped and count as free of structures.
                if (!region.hasChunk(chunkX, chunkZ)) continue;
                if (touchedByStructure(region.getChunk(chunkX, chunkZ))) return true;
            }
        }
        return false;
    }

    /**
     * Whether the chunk holds any structure reference.
     */
    public static boolean touchedByStructure(ChunkAccess chunk) {
        // Only a non-empty reference set counts. A chunk with no references, or only empty sets,
        // is clear.
        for (LongSet starts : chunk.getAllReferences().values()) {
            if (!starts.isEmpty()) return true;
        }
        return false;
    }

    public static boolean keepsClear(WorldGenRegion region) {
        // Only dimensions in the createlanterns namespace qualify.
        return region.getLevel().dimension().location().getNamespace().equals("createlanterns");
    }
}
