// Stand-in for Sable's plot chunk holder: one level chunk of a plot, with the bounds of its blocks.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class PlotChunkHolder {
    private final Level level;
    private final ChunkPos pos;

    public PlotChunkHolder(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunk getChunk() {
        return level.getChunk(pos.x, pos.z);
    }

    /** Box of the non-air blocks: x and z local to the chunk, y absolute; EMPTY when none. */
    public BoundingBox3ic getBoundingBox() {
        BoundingBox3i[] box = {null};
        forEachBlock((at, state) -> {
            int x = at.getX() - pos.getMinBlockX(), z = at.getZ() - pos.getMinBlockZ();
            if (box[0] == null) box[0] = new BoundingBox3i(x, at.getY(), z, x, at.getY(), z);
            else box[0].expandTo(x, at.getY(), z);
        });
        return box[0] == null ? BoundingBox3i.EMPTY : box[0];
    }

    /** Every non-air block of the chunk, read section by section. */
    public void forEachBlock(BiConsumer<BlockPos, BlockState> action) {
        LevelChunk chunk = getChunk();
        if (chunk == null) return;
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (section == null || section.hasOnlyAir()) continue;
            int baseY = chunk.getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (state != null && !state.isAir()) action.accept(new BlockPos(pos.getMinBlockX() + x, baseY + y, pos.getMinBlockZ() + z), state);
                    }
        }
    }
}
