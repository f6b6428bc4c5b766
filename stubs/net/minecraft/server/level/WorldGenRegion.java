// Stand-in for Minecraft's WorldGenRegion: the chunks a world-generation step may touch (no world generation runs here).
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

public class WorldGenRegion {
    private final ServerLevel level;
    private final Map<Long, ChunkAccess> chunks = new HashMap<>();

    public WorldGenRegion(ServerLevel level) {
        this.level = level;
    }

    public void addChunk(ChunkAccess chunk) { chunks.put(chunk.getPos().toLong(), chunk); }
    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.asLong(x, z)); }
    public ChunkAccess getChunk(int x, int z) {
        ChunkAccess c = chunks.get(ChunkPos.asLong(x, z));
        if (c == null) throw new IllegalStateException("Requested chunk unavailable during world generation: " + x + ", " + z);
        return c;
    }
    public ServerLevel getLevel() { return level; }
}
