// Stand-in for Sable's SubLevel: a plain record of a body whose blocks live in its plot of the level, its pose, velocity, user data and id; no physics.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public abstract class SubLevel {
    private final Level level;
    private final UUID uniqueId;
    private final LevelPlot plot;
    private final Pose3d logicalPose = new Pose3d();
    private final Pose3d lastPose = new Pose3d();
    /** Velocity as kept: linear in blocks per second, angular in radians per second (world frame). */
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();
    @Nullable
    private CompoundTag userData;
    @Nullable
    private String name;
    private boolean removed;

    protected SubLevel(Level level, UUID uniqueId, LevelPlot plot, Pose3d pose) {
        this.level = level;
        this.uniqueId = uniqueId;
        this.plot = plot;
        this.logicalPose.set(pose);
        this.lastPose.set(pose);
    }

    public Level getLevel() {
        return level;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public Pose3d logicalPose() {
        return logicalPose;
    }

    public Pose3d lastPose() {
        return lastPose;
    }

    public void updateLastPose() {
        lastPose.set(logicalPose);
    }

    public Vector3d linearVelocity() {
        return linearVelocity;
    }

    public Vector3d angularVelocity() {
        return angularVelocity;
    }

    @Nullable
    public CompoundTag getUserDataTag() {
        return userData;
    }

    public void setUserDataTag(@Nullable CompoundTag tag) {
        this.userData = tag;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        this.removed = true;
    }

    /** Its blocks: every non-air state in its plot, by plot position. */
    public Map<BlockPos, BlockState> getBlocks() {
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        plot.forEachBlock((pos, state) -> blocks.put(pos, state));
        return blocks;
    }

    /** Its world-space box: the plot's block bounds carried through the logical pose. */
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic box = plot.getBoundingBox();
        if (box == null || box == BoundingBox3i.EMPTY) {
            Vector3d p = new Vector3d(logicalPose.position());
            return new BoundingBox3d(p.x, p.y, p.z, p.x, p.y, p.z);
        }
        return new BoundingBox3d(box).transform(logicalPose);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uniqueId + (name != null ? " " + name : "") + "]";
    }
}
