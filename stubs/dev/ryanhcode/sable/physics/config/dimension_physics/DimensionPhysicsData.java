// Stand-in for Sable's per-dimension physics data: kept gravity and chunk rule per dimension (defaults until set).
package dev.ryanhcode.sable.physics.config.dimension_physics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class DimensionPhysicsData {
    public static final Vector3dc DEFAULT_GRAVITY = new Vector3d(0.0, -11.0, 0.0);
    private static final Map<ResourceKey<Level>, DimensionPhysicsData> BY_DIMENSION = new ConcurrentHashMap<>();

    private final Vector3d gravity = new Vector3d(DEFAULT_GRAVITY);
    private boolean ignoreChunks;

    public static DimensionPhysicsData of(Level level) {
        return BY_DIMENSION.computeIfAbsent(level.dimension(), key -> new DimensionPhysicsData());
    }

    public static Vector3dc getGravity(Level level) {
        return of(level).gravity;
    }

    /** The gravity at a position (the same everywhere in a dimension). */
    public static Vector3d getGravity(Level level, Vector3dc position, Vector3d dest) {
        return dest.set(of(level).gravity);
    }

    public Vector3d gravity() {
        return gravity;
    }

    public boolean ignoreChunks() {
        return ignoreChunks;
    }

    public void setIgnoreChunks(boolean ignoreChunks) {
        this.ignoreChunks = ignoreChunks;
    }
}
