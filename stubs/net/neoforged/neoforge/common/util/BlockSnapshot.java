// Stand-in for NeoForge's BlockSnapshot: a block state (and block entity data) at a position, which can be put back.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    /**
     * This stub holds a strong reference to the level, while NeoForge holds it weakly and, once it
     * is gone, looks the level up again on the current server by dimension.
     */
    private final LevelAccessor level;
    private final BlockPos pos;
    private final int flags;
    private final BlockState state;
    @Nullable
    private final CompoundTag nbt;

    public BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state, @Nullable CompoundTag nbt, int flags) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.nbt = nbt;
        this.flags = flags;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return create(dim, level, pos, 3);
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, int flags) {
        BlockEntity be = level.getBlockEntity(pos);
        CompoundTag nbt = be == null ? null : be.saveWithFullMetadata(level.registryAccess());
        return new BlockSnapshot(dim, level, pos, level.getBlockState(pos), nbt, flags);
    }

    public BlockState getState() {
        return state;
    }

    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }

    public BlockPos getPos() {
        return pos;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public ResourceKey<Level> getDimension() {
        return dim;
    }

    public int getFlags() {
        return flags;
    }

    @Nullable
    public CompoundTag getTag() {
        return nbt;
    }

    public boolean restore() {
        return restore(flags);
    }

    public boolean restore(int flags) {
        if (!level.setBlock(pos, state, flags)) {
            return false;
        }
        if (nbt != null) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null) {
                be.loadWithComponents(nbt, level.registryAccess());
                be.setChanged();
            }
        }
        return true;
    }
}
