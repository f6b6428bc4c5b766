// Stand-in for Minecraft's ChunkAccess: a column of sections with its block entities and structure references.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Structure, LongSet> structureReferences = new HashMap<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height) {
        this.chunkPos = pos;
        this.levelHeightAccessor = height;
        this.sections = new LevelChunkSection[height.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return chunkPos; }

    public LevelChunkSection[] getSections() { return sections; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    @Override
    public int getMinBuildHeight() { return levelHeightAccessor.getMinBuildHeight(); }

    @Override
    public int getHeight() { return levelHeightAccessor.getHeight(); }

    public int getHighestFilledSectionIndex() {
        for (int i = sections.length - 1; i >= 0; i--) if (!sections[i].hasOnlyAir()) return i;
        return -1;
    }

    @Nullable
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean movedByPiston);

    public abstract void setBlockEntity(BlockEntity blockEntity);

    public abstract void removeBlockEntity(BlockPos pos);

    public Set<BlockPos> getBlockEntitiesPos() { return blockEntities.keySet(); }

    public Map<Structure, LongSet> getAllReferences() { return structureReferences; }

    /**
     * Replaces the references but leaves the unsaved flag as it was, unlike Minecraft, which also
     * marks the chunk unsaved here.
     */
    public void setAllReferences(Map<Structure, LongSet> references) {
        structureReferences.clear();
        structureReferences.putAll(references);
    }

    /**
     * Scans the column down from the top on every call for the first state the kind's test
     * accepts, unlike Minecraft, which reads a heightmap stored with the chunk.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            p.set(chunkPos.getMinBlockX() + (x & 15), y, chunkPos.getMinBlockZ() + (z & 15));
            if (type.isOpaque().test(getBlockState(p))) return y + 1;
        }
        return getMinBuildHeight();
    }

    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }

    public boolean isUnsaved() { return unsaved; }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
}
