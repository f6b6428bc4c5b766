// Stand-in for Minecraft's Vec3i: an immutable integer vector with the usual offsets and distances.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import net.minecraft.util.Mth;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);
    /**
     * A list shorter than three ints throws IndexOutOfBoundsException here, and extra ints are
     * silently dropped; Minecraft's Vec3i codec returns a DataResult error unless there are
     * exactly three.
     */
    public static final Codec<Vec3i> CODEC = Codec.INT.listOf().xmap(l -> new Vec3i(l.get(0), l.get(1), l.get(2)),
            v -> java.util.List.of(v.getX(), v.getY(), v.getZ()));

    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    protected Vec3i setX(int x) { this.x = x; return this; }

    protected Vec3i setY(int y) { this.y = y; return this; }

    protected Vec3i setZ(int z) { this.z = z; return this; }

    public int get(Direction.Axis axis) { return axis.choose(x, y, z); }

    public Vec3i offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz);
    }

    public Vec3i offset(Vec3i o) { return offset(o.getX(), o.getY(), o.getZ()); }

    public Vec3i subtract(Vec3i o) { return offset(-o.getX(), -o.getY(), -o.getZ()); }

    public Vec3i multiply(int f) { return new Vec3i(x * f, y * f, z * f); }

    public Vec3i above() { return relative(Direction.UP); }

    public Vec3i above(int n) { return relative(Direction.UP, n); }

    public Vec3i below() { return relative(Direction.DOWN); }

    public Vec3i below(int n) { return relative(Direction.DOWN, n); }

    public Vec3i north() { return relative(Direction.NORTH); }

    public Vec3i south() { return relative(Direction.SOUTH); }

    public Vec3i west() { return relative(Direction.WEST); }

    public Vec3i east() { return relative(Direction.EAST); }

    public Vec3i relative(Direction d) { return relative(d, 1); }

    public Vec3i relative(Direction d, int n) {
        return n == 0 ? this : new Vec3i(x + d.getStepX() * n, y + d.getStepY() * n, z + d.getStepZ() * n);
    }

    public Vec3i relative(Direction.Axis axis, int n) {
        return n == 0 ? this : new Vec3i(x + (axis == Direction.Axis.X ? n : 0), y + (axis == Direction.Axis.Y ? n : 0),
                z + (axis == Direction.Axis.Z ? n : 0));
    }

    public Vec3i cross(Vec3i o) {
        return new Vec3i(y * o.getZ() - z * o.getY(), z * o.getX() - x * o.getZ(), x * o.getY() - y * o.getX());
    }

    public boolean closerThan(Vec3i o, double dist) { return distSqr(o) < Mth.square(dist); }

    public boolean closerToCenterThan(Position p, double dist) { return distToCenterSqr(p) < Mth.square(dist); }

    public double distSqr(Vec3i o) { return distToLowCornerSqr(o.getX(), o.getY(), o.getZ()); }

    public double distToCenterSqr(Position p) { return distToCenterSqr(p.x(), p.y(), p.z()); }

    public double distToCenterSqr(double px, double py, double pz) {
        double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToLowCornerSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public int distManhattan(Vec3i o) {
        return Math.abs(o.getX() - x) + Math.abs(o.getY() - y) + Math.abs(o.getZ() - z);
    }

    public String toShortString() { return x + ", " + y + ", " + z; }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && v.getX() == x && v.getY() == y && v.getZ() == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public int compareTo(Vec3i o) {
        if (y != o.getY()) return Integer.compare(y, o.getY());
        if (z != o.getZ()) return Integer.compare(z, o.getZ());
        return Integer.compare(x, o.getX());
    }

    @Override
    public String toString() { return "[" + x + ", " + y + ", " + z + "]"; }
}
