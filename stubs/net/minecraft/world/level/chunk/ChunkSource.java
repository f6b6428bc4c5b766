// Stand-in for Minecraft's ChunkSource: hands out a level's chunks (every chunk in bounds is present; none is generated).
package net.minecraft.world.level.chunk;

import org.jetbrains.annotations.Nullable;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public abstract class ChunkSource implements AutoCloseable {
    public abstract Level getLevel();

    @Nullable
    public LevelChunk getChunkNow(int x, int z) { return getLevel().hasChunk(x, z) ? getLevel().getChunk(x, z) : null; }

    /**
     * Ignores load and never loads or generates a chunk, unlike Minecraft, where true may do
     * either.
     */
    @Nullable
    public LevelChunk getChunk(int x, int z, boolean load) { return getChunkNow(x, z); }

    public boolean hasChunk(int x, int z) { return getLevel().hasChunk(x, z); }

    public void onLightUpdate(LightLayer layer, SectionPos pos) {
    }

    public int getLoadedChunksCount() {
        int n = 0;
        for (LevelChunk ignored : getLevel().loadedChunks()) n++;
        return n;
    }

    @Override
    public void close() {
    }
}
