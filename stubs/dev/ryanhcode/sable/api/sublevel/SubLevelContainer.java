// Stand-in for Sable's per-level sub-level container: keeps a level's sub-levels by id and by plot; one container per level.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.neoforge.event.ForgeSableSubLevelContainerReadyEvent;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import org.jetbrains.annotations.Nullable;

public abstract class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Level level;
    protected final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private final Map<Integer, SubLevel> byPlot = new LinkedHashMap<>();
    private final List<SubLevelObserver> observers = new ArrayList<>();
    private int nextPlot;

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /** The level's container, made (and announced on the game bus) on first use. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends SubLevelContainer> T getContainer(@Nullable Level level) {
        if (level == null) return null;
        SubLevelContainer container = CONTAINERS.get(level);
        if (container == null) {
            if (level instanceof ServerLevel server) container = new ServerSubLevelContainer(server);
            else if (level.isClientSide()) container = new ClientSubLevelContainer(level);
            else return null;
            CONTAINERS.put(level, container);
            NeoForge.EVENT_BUS.post(new ForgeSableSubLevelContainerReadyEvent(level, container));
        }
        return (T) container;
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return SubLevelContainer.<ServerSubLevelContainer>getContainer((Level) level);
    }

    public Level getLevel() {
        return level;
    }

    protected abstract SubLevel create(UUID id, LevelPlot plot, Pose3d pose);

    /** A new sub-level with its own empty plot; its rotation point is the plot's centre unless the pose names one. */
    public SubLevel allocateNewSubLevel(Pose3d pose) {
        return allocateNewSubLevel(UUID.randomUUID(), pose);
    }

    public SubLevel allocateNewSubLevel(UUID id, Pose3d pose) {
        return allocate(id, nextPlot++, pose);
    }

    protected SubLevel allocate(UUID id, int plotIndex, Pose3d pose) {
        LevelPlot plot = new LevelPlot(level, plotIndex);
        Pose3d start = new Pose3d(pose);
        if (start.rotationPoint().lengthSquared() == 0) {
            BlockPos centre = plot.getCenterBlock();
            start.rotationPoint().set(centre.getX() + 0.5, centre.getY() + 0.5, centre.getZ() + 0.5);
        }
        SubLevel subLevel = create(id, plot, start);
        subLevels.put(id, subLevel);
        byPlot.put(plot.getIndex(), subLevel);
        for (SubLevelObserver observer : List.copyOf(observers)) observer.onSubLevelAdded(subLevel);
        return subLevel;
    }

    @Nullable
    public SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    public List<? extends SubLevel> getAllSubLevels() {
        return List.copyOf(subLevels.values());
    }

    /** The sub-level whose plot holds this block position, if any. */
    @Nullable
    public SubLevel getContaining(int blockX, int blockZ) {
        int index = LevelPlot.indexOf(blockX >> 4, blockZ >> 4);
        return index < 0 ? null : byPlot.get(index);
    }

    /** Drops the sub-level; a real removal clears its blocks from the plot. */
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevels.remove(subLevel.getUniqueId()) == null) return;
        byPlot.remove(subLevel.getPlot().getIndex());
        subLevel.markRemoved();
        if (reason == SubLevelRemovalReason.REMOVED) clearPlot(subLevel);
        for (SubLevelObserver observer : List.copyOf(observers)) observer.onSubLevelRemoved(subLevel, reason);
    }

    protected void clearPlot(SubLevel subLevel) {
    }

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(SubLevelObserver observer) {
        observers.remove(observer);
    }
}
