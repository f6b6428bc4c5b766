// Stand-in for Sable's plot: a square of chunks far out in the level where one sub-level's blocks are kept.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class LevelPlot {
    /** Plots start this many chunks out on +X, each one SIZE chunks square, side by side along X. */
    public static final int ORIGIN_CHUNK = 1_000_000 >> 4;
    public static final int SIZE = 16;
    public static final int CENTER_Y = 64;

    private final Level level;
    private final int index;
    private final Map<ChunkPos, PlotChunkHolder> chunks = new LinkedHashMap<>();

    public LevelPlot(Level level, int index) {
        this.level = level;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public Level getLevel() {
        return level;
    }

    public int minChunkX() {
        return ORIGIN_CHUNK + index * SIZE;
    }

    public int minChunkZ() {
        return ORIGIN_CHUNK;
    }

    /** The plot index whose square holds this chunk, or -1. */
    public static int indexOf(int chunkX, int chunkZ) {
        if (chunkX < ORIGIN_CHUNK || chunkZ < ORIGIN_CHUNK || chunkZ >= ORIGIN_CHUNK + SIZE) return -1;
        return (chunkX - ORIGIN_CHUNK) / SIZE;
    }

    public boolean contains(int chunkX, int chunkZ) {
        return indexOf(chunkX, chunkZ) == index;
    }

    public BlockPos getCenterBlock() {
        return new BlockPos((minChunkX() << 4) + SIZE * 8, CENTER_Y, (minChunkZ() << 4) + SIZE * 8);
    }

    public ChunkPos toLocal(ChunkPos global) {
        return new ChunkPos(global.x - minChunkX(), global.z - minChunkZ());
    }

    public ChunkPos toGlobal(ChunkPos local) {
        return new ChunkPos(local.x + minChunkX(), local.z + minChunkZ());
    }

    @Nullable
    public PlotChunkHolder getChunkHolder(ChunkPos local) {
        return chunks.get(toGlobal(local));
    }

    /** Makes (or gives back) the holder of a chunk of this plot, by its level chunk position. */
    public PlotChunkHolder newEmptyChunk(ChunkPos global) {
        return chunks.computeIfAbsent(global, pos -> new PlotChunkHolder(level, pos));
    }

    public Collection<PlotChunkHolder> getLoadedChunks() {
        return List.copyOf(chunks.values());
    }

    /** The box around every non-air block of the plot, in level coordinates, or EMPTY. */
    public BoundingBox3ic getBoundingBox() {
        BoundingBox3i box = null;
        for (PlotChunkHolder holder : chunks.values()) {
            BoundingBox3ic part = holder.getBoundingBox();
            if (part == BoundingBox3i.EMPTY) continue;
            int bx = holder.getPos().getMinBlockX(), bz = holder.getPos().getMinBlockZ();
            if (box == null) box = new BoundingBox3i(part.minX() + bx, part.minY(), part.minZ() + bz, part.maxX() + bx, part.maxY(), part.maxZ() + bz);
            else box.expandTo(part.minX() + bx, part.minY(), part.minZ() + bz).expandTo(part.maxX() + bx, part.maxY(), part.maxZ() + bz);
        }
        return box == null ? BoundingBox3i.EMPTY : box;
    }

    public void forEachBlock(BiConsumer<BlockPos, BlockState> action) {
        for (PlotChunkHolder holder : new ArrayList<>(chunks.values())) holder.forEachBlock(action);
    }
}
