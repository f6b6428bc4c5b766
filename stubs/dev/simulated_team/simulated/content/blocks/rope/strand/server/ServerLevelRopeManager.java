// Stand-in for Simulated's per-level rope manager: keeps a level's rope strands by id.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import org.jetbrains.annotations.Nullable;

public class ServerLevelRopeManager {
    private static final Map<ServerLevel, ServerLevelRopeManager> BY_LEVEL = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<UUID, ServerRopeStrand> strands = new LinkedHashMap<>();

    public static ServerLevelRopeManager getOrCreate(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, l -> new ServerLevelRopeManager());
    }

    public void addStrand(ServerRopeStrand strand) {
        strands.put(strand.getId(), strand);
    }

    public void removeStrand(ServerRopeStrand strand) {
        strands.remove(strand.getId());
    }

    @Nullable
    public ServerRopeStrand getStrand(UUID id) {
        return strands.get(id);
    }

    public Collection<ServerRopeStrand> getAllStrands() {
        return List.copyOf(strands.values());
    }
}
