// Stand-in for Minecraft's ChunkHolder: the server's handle on one chunk, with the chunk once it is ticking.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;

public class ChunkHolder {
    private final ChunkPos pos;
    @Nullable private LevelChunk tickingChunk;

    public ChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkHolder(ChunkPos pos, @Nullable LevelChunk chunk) {
        this.pos = pos;
        this.tickingChunk = chunk;
    }

    public ChunkPos getPos() { return pos; }
    @Nullable public LevelChunk getTickingChunk() { return tickingChunk; }
    @Nullable public LevelChunk getFullChunk() { return tickingChunk; }
    /** The level side sets the chunk once it is loaded and ticking. */
    public void setTickingChunk(@Nullable LevelChunk chunk) { tickingChunk = chunk; }
}
