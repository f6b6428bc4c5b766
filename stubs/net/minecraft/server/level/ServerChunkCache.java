// Stand-in for Minecraft's ServerChunkCache: a server level's chunks plus the tickets held on them (every chunk is present).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final Map<Long, List<Ticket<?>>> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    @Override
    public ServerLevel getLevel() { return level; }

    @Nullable
    @Override
    public LevelChunk getChunkNow(int x, int z) { return super.getChunkNow(x, z); }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.computeIfAbsent(pos.toLong(), k -> new ArrayList<>()).add(new Ticket<>(type, distance, value));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        List<Ticket<?>> list = tickets.get(pos.toLong());
        if (list == null) return;
        list.removeIf(t -> t.type == type && t.distance == distance && java.util.Objects.equals(t.value, value));
        if (list.isEmpty()) tickets.remove(pos.toLong());
    }

    public <T> void addTicketWithRadius(TicketType<T> type, ChunkPos pos, int radius, T value) { addRegionTicket(type, pos, radius, value); }

    public <T> void removeTicketWithRadius(TicketType<T> type, ChunkPos pos, int radius, T value) { removeRegionTicket(type, pos, radius, value); }

    public int ticketCount(ChunkPos pos) {
        List<Ticket<?>> list = tickets.get(pos.toLong());
        return list == null ? 0 : list.size();
    }

    /** Runs one pending chunk task; chunks here are never pending, so there is never work. */
    public boolean pollTask() { return false; }

    public void blockChanged(net.minecraft.core.BlockPos pos) {
    }

    public void broadcast(Entity entity, Packet<?> packet) {
    }

    public void broadcastAndSend(Entity entity, Packet<?> packet) {
    }

    public void updateChunkForced(ChunkPos pos, boolean add) {
        if (add) addRegionTicket(TicketType.FORCED, pos, 2, pos);
        else removeRegionTicket(TicketType.FORCED, pos, 2, pos);
    }

    public void save(boolean flush) {
    }

    /** Forgets the last chunks looked up; this stand-in keeps no such lookup cache, so there is nothing to forget. */
    private void clearCache() {
    }

    private record Ticket<T>(TicketType<T> type, int distance, T value) {
    }
}
