// Stand-in for Sable's server container: keeps server sub-levels, their force-load tickets and the level's physics system record.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final SubLevelPhysicsSystem physicsSystem;
    private final Map<UUID, Set<Object>> forceLoadTickets = new HashMap<>();

    public ServerSubLevelContainer(ServerLevel level) {
        super(level);
        this.physicsSystem = new SubLevelPhysicsSystem(level, this);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return physicsSystem;
    }

    @Override
    protected SubLevel create(UUID id, LevelPlot plot, Pose3d pose) {
        return new ServerSubLevel(getLevel(), id, plot, pose);
    }

    @Override
    public ServerSubLevel allocateNewSubLevel(Pose3d pose) {
        return (ServerSubLevel) super.allocateNewSubLevel(pose);
    }

    @Nullable
    @Override
    public ServerSubLevel getSubLevel(UUID id) {
        return (ServerSubLevel) super.getSubLevel(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerSubLevel> getAllSubLevels() {
        return (List<ServerSubLevel>) super.getAllSubLevels();
    }

    @Override
    protected void clearPlot(SubLevel subLevel) {
        List<BlockPos> positions = new ArrayList<>(subLevel.getBlocks().keySet());
        BlockState air = Blocks.AIR.defaultBlockState();
        for (BlockPos pos : positions) {
            getLevel().removeBlockEntity(pos);
            getLevel().setBlock(pos, air, 2);
        }
        forceLoadTickets.remove(subLevel.getUniqueId());
    }

    public <T> void addForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T value) {
        forceLoadTickets.computeIfAbsent(subLevel.getUniqueId(), id -> new LinkedHashSet<>()).add(List.of(type, value));
    }

    public <T> void removeForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T value) {
        Set<Object> tickets = forceLoadTickets.get(subLevel.getUniqueId());
        if (tickets == null) return;
        tickets.remove(List.of(type, value));
        if (tickets.isEmpty()) forceLoadTickets.remove(subLevel.getUniqueId());
    }

    /** The sub-levels holding at least one force-load ticket. */
    public Set<ServerSubLevel> collectForceLoadedSubLevels() {
        Set<ServerSubLevel> held = new LinkedHashSet<>();
        for (UUID id : forceLoadTickets.keySet()) {
            ServerSubLevel subLevel = getSubLevel(id);
            if (subLevel != null) held.add(subLevel);
        }
        return held;
    }
}
