// Stand-in for Sable's read-only double box.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;
import org.joml.Vector3d;

public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();

    default boolean contains(double x, double y, double z) {
        return x >= minX() && x <= maxX() && y >= minY() && y <= maxY() && z >= minZ() && z <= maxZ();
    }

    default boolean intersects(BoundingBox3dc o) {
        return minX() <= o.maxX() && maxX() >= o.minX() && minY() <= o.maxY() && maxY() >= o.minY()
            && minZ() <= o.maxZ() && maxZ() >= o.minZ();
    }

    default Vector3d size() {
        return new Vector3d(maxX() - minX(), maxY() - minY(), maxZ() - minZ());
    }

    default AABB toMojang() {
        return new AABB(minX(), minY(), minZ(), maxX(), maxY(), maxZ());
    }
}
