// Stand-in for Sable's physics chunk ticket manager: keeps the chunk sections it tracks; no chunk loading of its own.
package dev.ryanhcode.sable.sublevel.system.ticket;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class PhysicsChunkTicketManager {
    private final Set<SectionPos> tracked = new LinkedHashSet<>();
    private long updates;

    /** A chunk is loaded enough for physics when the level has it. */
    public static boolean isChunkLoadedEnough(ServerLevel level, int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ);
    }

    public boolean addSectionIfNotTracked(ServerLevel level, LevelChunkSection section, SectionPos pos, PhysicsPipeline pipeline) {
        return tracked.add(pos);
    }

    public boolean isTracked(SectionPos pos) {
        return tracked.contains(pos);
    }

    public Set<SectionPos> getTrackedSections() {
        return tracked;
    }

    public void update(ServerLevel level, ServerSubLevelContainer container, SubLevelPhysicsSystem system, PhysicsPipeline pipeline, double timeStep) {
        updates++;
    }

    public long getUpdateCount() {
        return updates;
    }
}
