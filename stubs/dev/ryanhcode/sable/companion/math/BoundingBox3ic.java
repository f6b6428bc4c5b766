// Stand-in for Sable's read-only integer box (inclusive block corners).
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();

    default boolean contains(int x, int y, int z) {
        return x >= minX() && x <= maxX() && y >= minY() && y <= maxY() && z >= minZ() && z <= maxZ();
    }
}
