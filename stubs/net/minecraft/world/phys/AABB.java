// Stand-in for Minecraft's AABB: an axis-aligned box with the usual maths.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }
    public AABB(BlockPos p) { this(p.getX(), p.getY(), p.getZ(), p.getX() + 1, p.getY() + 1, p.getZ() + 1); }
    public AABB(Vec3 a, Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }

    public static AABB unitCubeFromLowerCorner(Vec3 v) { return new AABB(v.x, v.y, v.z, v.x + 1, v.y + 1, v.z + 1); }
    public static AABB ofSize(Vec3 c, double w, double h, double d) {
        return new AABB(c.x - w / 2, c.y - h / 2, c.z - d / 2, c.x + w / 2, c.y + h / 2, c.z + d / 2);
    }
    public static AABB encapsulatingFullBlocks(BlockPos a, BlockPos b) {
        return new AABB(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1, Math.max(a.getZ(), b.getZ()) + 1);
    }

    public AABB setMinX(double v) { return new AABB(v, minY, minZ, maxX, maxY, maxZ); }
    public AABB setMinY(double v) { return new AABB(minX, v, minZ, maxX, maxY, maxZ); }
    public AABB setMinZ(double v) { return new AABB(minX, minY, v, maxX, maxY, maxZ); }
    public AABB setMaxX(double v) { return new AABB(minX, minY, minZ, v, maxY, maxZ); }
    public AABB setMaxY(double v) { return new AABB(minX, minY, minZ, maxX, v, maxZ); }
    public AABB setMaxZ(double v) { return new AABB(minX, minY, minZ, maxX, maxY, v); }

    public double min(Direction.Axis a) { return switch (a) { case X -> minX; case Y -> minY; case Z -> minZ; }; }
    public double max(Direction.Axis a) { return switch (a) { case X -> maxX; case Y -> maxY; case Z -> maxZ; }; }

    public AABB contract(double x, double y, double z) {
        double a = minX, b = minY, c = minZ, d = maxX, e = maxY, f = maxZ;
        if (x < 0) a -= x; else if (x > 0) d -= x;
        if (y < 0) b -= y; else if (y > 0) e -= y;
        if (z < 0) c -= z; else if (z > 0) f -= z;
        return new AABB(a, b, c, d, e, f);
    }
    public AABB expandTowards(Vec3 v) { return expandTowards(v.x, v.y, v.z); }
    public AABB expandTowards(double x, double y, double z) {
        double a = minX, b = minY, c = minZ, d = maxX, e = maxY, f = maxZ;
        if (x < 0) a += x; else if (x > 0) d += x;
        if (y < 0) b += y; else if (y > 0) e += y;
        if (z < 0) c += z; else if (z > 0) f += z;
        return new AABB(a, b, c, d, e, f);
    }
    public AABB inflate(double x, double y, double z) { return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z); }
    public AABB inflate(double d) { return inflate(d, d, d); }
    public AABB deflate(double x, double y, double z) { return inflate(-x, -y, -z); }
    public AABB deflate(double d) { return inflate(-d); }
    public AABB intersect(AABB o) {
        return new AABB(Math.max(minX, o.minX), Math.max(minY, o.minY), Math.max(minZ, o.minZ),
                Math.min(maxX, o.maxX), Math.min(maxY, o.maxY), Math.min(maxZ, o.maxZ));
    }
    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }
    public AABB move(double x, double y, double z) { return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z); }
    public AABB move(BlockPos p) { return move(p.getX(), p.getY(), p.getZ()); }
    public AABB move(Vec3 v) { return move(v.x, v.y, v.z); }

    public boolean intersects(AABB o) { return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }
    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }
    public boolean intersects(Vec3 a, Vec3 b) {
        return intersects(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z), Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }
    public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }
    public double getSize() { return (getXsize() + getYsize() + getZsize()) / 3.0; }
    public double getXsize() { return maxX - minX; }
    public double getYsize() { return maxY - minY; }
    public double getZsize() { return maxZ - minZ; }
    public Vec3 getCenter() { return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }
    public Vec3 getBottomCenter() { return new Vec3((minX + maxX) / 2, minY, (minZ + maxZ) / 2); }
    public Vec3 getMinPosition() { return new Vec3(minX, minY, minZ); }
    public Vec3 getMaxPosition() { return new Vec3(maxX, maxY, maxZ); }
    public boolean hasNaN() {
        return Double.isNaN(minX) || Double.isNaN(minY) || Double.isNaN(minZ) || Double.isNaN(maxX) || Double.isNaN(maxY) || Double.isNaN(maxZ);
    }
    public boolean isInfinite() {
        return Double.isInfinite(minX) || Double.isInfinite(minY) || Double.isInfinite(minZ) || Double.isInfinite(maxX) || Double.isInfinite(maxY) || Double.isInfinite(maxZ);
    }
    public double distanceToSqr(Vec3 v) {
        double dx = Math.max(Math.max(minX - v.x, v.x - maxX), 0);
        double dy = Math.max(Math.max(minY - v.y, v.y - maxY), 0);
        double dz = Math.max(Math.max(minZ - v.z, v.z - maxZ), 0);
        return dx * dx + dy * dy + dz * dz;
    }

    /** Slab test: where the segment from a to b first enters this box. */
    public Optional<Vec3> clip(Vec3 a, Vec3 b) {
        // When a is already inside the box, enter yields 0 and this returns a itself; Minecraft's
        // clip counts only face crossings strictly ahead of a, so there it gives empty.
        double t = enter(a, b);
        return t < 0 ? Optional.empty() : Optional.of(a.lerp(b, t));
    }

    double enter(Vec3 a, Vec3 b) {
        double t0 = 0, t1 = 1;
        double[] o = {a.x, a.y, a.z}, d = {b.x - a.x, b.y - a.y, b.z - a.z};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) {
                if (o[i] < lo[i] || o[i] > hi[i]) return -1;
            } else {
                double ta = (lo[i] - o[i]) / d[i], tb = (hi[i] - o[i]) / d[i];
                t0 = Math.max(t0, Math.min(ta, tb));
                t1 = Math.min(t1, Math.max(ta, tb));
                if (t0 > t1) return -1;
            }
        }
        return t0;
    }

    Direction enterFace(Vec3 a, Vec3 hit) {
        double e = 1.0E-7;
        Vec3 d = hit.subtract(a);
        if (Math.abs(hit.x - minX) < e && d.x > 0) return Direction.WEST;
        if (Math.abs(hit.x - maxX) < e && d.x < 0) return Direction.EAST;
        if (Math.abs(hit.y - minY) < e && d.y > 0) return Direction.DOWN;
        if (Math.abs(hit.y - maxY) < e && d.y < 0) return Direction.UP;
        if (Math.abs(hit.z - minZ) < e && d.z > 0) return Direction.NORTH;
        if (Math.abs(hit.z - maxZ) < e && d.z < 0) return Direction.SOUTH;
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ax >= ay && ax >= az) return d.x > 0 ? Direction.WEST : Direction.EAST;
        if (ay >= az) return d.y > 0 ? Direction.DOWN : Direction.UP;
        return d.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }

    /**
     * A box that holds the start point wins here with t of 0, and its face comes from enterFace;
     * Minecraft skips such boxes and reports only a box face the segment strictly crosses.
     */
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 a, Vec3 b, BlockPos pos) {
        double best = 2;
        AABB bestBox = null;
        for (AABB box : boxes) {
            AABB m = box.move(pos);
            double t = m.enter(a, b);
            if (t >= 0 && t < best) { best = t; bestBox = m; }
        }
        if (bestBox == null) return null;
        Vec3 hit = a.lerp(b, best);
        return new BlockHitResult(hit, bestBox.enterFace(a, hit), pos, false);
    }

    @Override
    public boolean equals(Object o) {
        // Compares with ==, so 0.0 equals -0.0 and NaN fields never match; Minecraft uses
        // Double.compare, which gives the opposite in both cases.
        return o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }
    @Override
    public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override
    public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
