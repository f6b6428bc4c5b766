// Stand-in for Sable's double box: min and max corners, carried through poses with real joml maths.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;
import org.joml.Vector3d;

public class BoundingBox3d implements BoundingBox3dc {
    public double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox3d() {
    }

    public BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public BoundingBox3d(AABB box) {
        set(box);
    }

    public BoundingBox3d(BoundingBox3dc box) {
        this(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
    }

    public BoundingBox3d(BoundingBox3ic box) {
        this(box.minX(), box.minY(), box.minZ(), box.maxX() + 1.0, box.maxY() + 1.0, box.maxZ() + 1.0);
    }

    public BoundingBox3d set(AABB box) {
        minX = box.minX;
        minY = box.minY;
        minZ = box.minZ;
        maxX = box.maxX;
        maxY = box.maxY;
        maxZ = box.maxZ;
        return this;
    }

    public BoundingBox3d set(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        return this;
    }

    /** Plot space to world space: the box around the eight carried corners. */
    public BoundingBox3d transform(Pose3dc pose) {
        return mapCorners(pose, false);
    }

    /** World space to plot space: the box around the eight carried corners. */
    public BoundingBox3d transformInverse(Pose3dc pose) {
        return mapCorners(pose, true);
    }

    private BoundingBox3d mapCorners(Pose3dc pose, boolean inverse) {
        double nx = Double.POSITIVE_INFINITY, ny = nx, nz = nx;
        double xx = Double.NEGATIVE_INFINITY, xy = xx, xz = xx;
        Vector3d c = new Vector3d();
        for (int i = 0; i < 8; i++) {
            c.set((i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 4) == 0 ? minZ : maxZ);
            if (inverse) pose.transformPositionInverse(c);
            else pose.transformPosition(c);
            nx = Math.min(nx, c.x);
            ny = Math.min(ny, c.y);
            nz = Math.min(nz, c.z);
            xx = Math.max(xx, c.x);
            xy = Math.max(xy, c.y);
            xz = Math.max(xz, c.z);
        }
        return set(nx, ny, nz, xx, xy, xz);
    }

    @Override public double minX() { return minX; }
    @Override public double minY() { return minY; }
    @Override public double minZ() { return minZ; }
    @Override public double maxX() { return maxX; }
    @Override public double maxY() { return maxY; }
    @Override public double maxZ() { return maxZ; }
}
