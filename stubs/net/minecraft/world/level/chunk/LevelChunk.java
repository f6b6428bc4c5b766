// Stand-in for Minecraft's LevelChunk: a level's chunk; setting a state runs onRemove/onPlace and creates or drops the block entity.
package net.minecraft.world.level.chunk;

import java.util.Map;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private boolean loaded = true;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() { return level; }

    public boolean isEmpty() { return false; }

    public boolean loaded() { return loaded; }

    public void setLoaded(boolean loaded) { this.loaded = loaded; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * Unlike Minecraft, updates no heightmap or lighting: only the section, the block-entity map
     * and the unsaved flag change.
     */
    @Nullable
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean movedByPiston) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return null;
        LevelChunkSection section = sections[index];
        BlockState old = section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        if (old == state) return null;
        BlockPos at = pos.immutable();
        boolean sameBlock = old.is(state.getBlock());
        if (!level.isClientSide) {
            old.onRemove(level, at, state, movedByPiston);
        } else if (!sameBlock && old.hasBlockEntity()) {
            removeBlockEntity(at);
        }
        if (!section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15).is(state.getBlock())) return null;
        if (state.hasBlockEntity()) {
            BlockEntity be = getBlockEntity(at);
            if (be == null || !be.getType().isValid(state)) {
                if (be != null) removeBlockEntity(at);
                BlockEntity made = ((EntityBlock) state.getBlock()).newBlockEntity(at, state);
                if (made != null) addAndRegisterBlockEntity(made);
            } else {
                be.setBlockState(state);
            }
        }
        if (!level.isClientSide) state.onPlace(level, at, old, movedByPiston);
        setUnsaved(true);
        return old;
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        if (be != null && be.isRemoved()) {
            blockEntities.remove(pos);
            return null;
        }
        return be;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    /**
     * Sets up no block-entity ticker or game-event listener, unlike Minecraft, which does both for
     * a chunk in a level; onLoad is the only hook called.
     */
    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        setBlockEntity(blockEntity);
        blockEntity.onLoad();
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos.immutable(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }
}
