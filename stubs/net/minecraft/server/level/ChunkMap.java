// Stand-in for Minecraft's ChunkMap: which players see a chunk or an entity (by view distance), and chunk holders.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;
    private int viewDistance = 10;

    public ChunkMap(ServerLevel level) { this.level = level; }

    public void setServerViewDistance(int distance) { this.viewDistance = Math.max(2, distance); }

    public int getViewDistance() { return viewDistance; }

    private boolean sees(ServerPlayer player, ChunkPos pos, boolean boundaryOnly) {
        int d = player.chunkPosition().getChessboardDistance(pos);
        return boundaryOnly ? d == viewDistance : d <= viewDistance;
    }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) if (sees(p, pos, boundaryOnly)) out.add(p);
        return out;
    }

    public List<ServerPlayer> getPlayersWatching(Entity entity) {
        List<ServerPlayer> out = new ArrayList<>();
        ChunkPos pos = entity.chunkPosition();
        for (ServerPlayer p : level.players()) if (p != entity && sees(p, pos, false)) out.add(p);
        return out;
    }

    @Nullable
    public ChunkHolder getVisibleChunkIfPresent(long pos) {
        ChunkPos at = new ChunkPos(pos);
        if (!level.hasChunk(at.x, at.z)) return null;
        return new ChunkHolder(at, level.getChunk(at.x, at.z));
    }

    @Nullable
    public ChunkHolder getUpdatingChunkIfPresent(long pos) { return getVisibleChunkIfPresent(pos); }

    public ServerLevel level() { return level; }
}
