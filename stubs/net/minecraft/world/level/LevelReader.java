// Stand-in for Minecraft's LevelReader: read access to a level's blocks, chunks, height maps, light and biomes.
package net.minecraft.world.level;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockAndTintGetter, CollisionGetter, SignalGetter {
    ChunkAccess getChunk(int x, int z);

    boolean hasChunk(int x, int z);

    int getHeight(Heightmap.Types type, int x, int z);

    int getSkyDarken();

    boolean isClientSide();

    DimensionType dimensionType();

    RegistryAccess registryAccess();

    Holder<Biome> getBiome(BlockPos pos);

    default ChunkAccess getChunk(BlockPos pos) { return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ())); }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    /**
     * This stub only asks canSeeSky at pos, unlike Minecraft, which below sea level checks the sky
     * from sea level instead and returns false if any light-blocking block that is not a liquid
     * lies between.
     */
    default boolean canSeeSkyFromBelowWater(BlockPos pos) { return canSeeSky(pos); }

    default int getMaxLocalRawBrightness(BlockPos pos) { return getMaxLocalRawBrightness(pos, getSkyDarken()); }

    default int getMaxLocalRawBrightness(BlockPos pos, int skyDarken) {
        return pos.getX() >= -30000000 && pos.getZ() >= -30000000 && pos.getX() < 30000000 && pos.getZ() < 30000000 ? getRawBrightness(pos, skyDarken) : 15;
    }

    default boolean hasChunkAt(int x, int z) { return hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z)); }

    default boolean hasChunkAt(BlockPos pos) { return hasChunkAt(pos.getX(), pos.getZ()); }

    default boolean hasChunksAt(BlockPos from, BlockPos to) { return hasChunksAt(from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ()); }

    default boolean hasChunksAt(int x0, int y0, int z0, int x1, int y1, int z1) {
        if (y1 < getMinBuildHeight() || y0 >= getMaxBuildHeight()) return false;
        for (int cx = SectionPos.blockToSectionCoord(x0); cx <= SectionPos.blockToSectionCoord(x1); cx++) {
            for (int cz = SectionPos.blockToSectionCoord(z0); cz <= SectionPos.blockToSectionCoord(z1); cz++) {
                if (!hasChunk(cx, cz)) return false;
            }
        }
        return true;
    }

    default boolean isAreaLoaded(BlockPos center, int range) { return hasChunksAt(center.offset(-range, -range, -range), center.offset(range, range, range)); }

    default Stream<BlockState> getBlockStatesIfLoaded(AABB box) {
        int x0 = Mth.floor(box.minX), x1 = Mth.floor(box.maxX), y0 = Mth.floor(box.minY), y1 = Mth.floor(box.maxY);
        int z0 = Mth.floor(box.minZ), z1 = Mth.floor(box.maxZ);
        return hasChunksAt(x0, y0, z0, x1, y1, z1) ? getBlockStates(box) : Stream.empty();
    }

    default boolean containsAnyLiquid(AABB box) { return getBlockStates(box).anyMatch(s -> !s.getFluidState().isEmpty()); }

    default boolean isWaterAt(BlockPos pos) { return getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER); }

    @Deprecated
    default int getSeaLevel() { return 63; }
}
