// Stand-in for Sable's integer box: inclusive min and max block corners.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.core.BlockPos;

public class BoundingBox3i implements BoundingBox3ic {
    public static final BoundingBox3i EMPTY = new BoundingBox3i(0, 0, 0, -1, -1, -1);

    public int minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public BoundingBox3i(BoundingBox3ic other) {
        this(other.minX(), other.minY(), other.minZ(), other.maxX(), other.maxY(), other.maxZ());
    }

    /** The smallest box holding every position, or EMPTY for none. */
    public static BoundingBox3i from(Iterable<BlockPos> positions) {
        BoundingBox3i box = null;
        for (BlockPos pos : positions) {
            if (box == null) box = new BoundingBox3i(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
            else box.expandTo(pos.getX(), pos.getY(), pos.getZ());
        }
        return box == null ? EMPTY : box;
    }

    public BoundingBox3i expandTo(int x, int y, int z) {
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        minZ = Math.min(minZ, z);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        maxZ = Math.max(maxZ, z);
        return this;
    }

    @Override public int minX() { return minX; }
    @Override public int minY() { return minY; }
    @Override public int minZ() { return minZ; }
    @Override public int maxX() { return maxX; }
    @Override public int maxY() { return maxY; }
    @Override public int maxZ() { return maxZ; }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoundingBox3ic b && b.minX() == minX && b.minY() == minY && b.minZ() == minZ
            && b.maxX() == maxX && b.maxY() == maxY && b.maxZ() == maxZ;
    }

    @Override
    public int hashCode() {
        return ((((minX * 31 + minY) * 31 + minZ) * 31 + maxX) * 31 + maxY) * 31 + maxZ;
    }

    @Override
    public String toString() {
        return "BoundingBox3i[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "]";
    }
}
