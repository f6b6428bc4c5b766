// Stand-in for Minecraft's Vec3: an immutable double vector with the usual maths.
package net.minecraft.world.phys;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import org.joml.Vector3f;

public class Vec3 implements Position {
    /**
     * Decoding reads the first three entries without checking the size, so a shorter list throws
     * IndexOutOfBoundsException and extra entries are dropped; Minecraft's codec returns an error
     * result for any list not exactly three long.
     */
    public static final Codec<Vec3> CODEC = Codec.DOUBLE.listOf().xmap(
            l -> new Vec3(l.get(0), l.get(1), l.get(2)), v -> List.of(v.x, v.y, v.z));
    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3(Vector3f v) {
        this(v.x(), v.y(), v.z());
    }

    public static Vec3 atLowerCornerOf(Vec3i p) { return new Vec3(p.getX(), p.getY(), p.getZ()); }
    public static Vec3 atLowerCornerWithOffset(Vec3i p, double dx, double dy, double dz) { return new Vec3(p.getX() + dx, p.getY() + dy, p.getZ() + dz); }
    public static Vec3 atCenterOf(Vec3i p) { return atLowerCornerWithOffset(p, 0.5, 0.5, 0.5); }
    public static Vec3 atBottomCenterOf(Vec3i p) { return atLowerCornerWithOffset(p, 0.5, 0.0, 0.5); }
    public static Vec3 upFromBottomCenterOf(Vec3i p, double up) { return atLowerCornerWithOffset(p, 0.5, up, 0.5); }

    public static Vec3 directionFromRotation(float xRot, float yRot) {
        // Uses exact double cosine and sine; Minecraft goes through its float lookup-table Mth.sin
        // and Mth.cos, as do its xRot, yRot and zRot, so results can differ in the last digits.
        double cy = Math.cos(-yRot * (Math.PI / 180) - Math.PI);
        double sy = Math.sin(-yRot * (Math.PI / 180) - Math.PI);
        double cx = -Math.cos(-xRot * (Math.PI / 180));
        double sx = Math.sin(-xRot * (Math.PI / 180));
        return new Vec3(sy * cx, sx, cy * cx);
    }

    public static Vec3 fromRGB24(int rgb) {
        return new Vec3(((rgb >> 16) & 255) / 255.0, ((rgb >> 8) & 255) / 255.0, (rgb & 255) / 255.0);
    }

    public Vec3 vectorTo(Vec3 o) { return new Vec3(o.x - x, o.y - y, o.z - z); }
    public Vec3 normalize() {
        double l = Math.sqrt(x * x + y * y + z * z);
        return l < 1.0E-5 ? ZERO : new Vec3(x / l, y / l, z / l);
    }
    public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }
    public Vec3 cross(Vec3 o) { return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
    public Vec3 subtract(Vec3 o) { return subtract(o.x, o.y, o.z); }
    public Vec3 subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Vec3 add(Vec3 o) { return add(o.x, o.y, o.z); }
    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public boolean closerThan(Position p, double d) { return distanceToSqr(p.x(), p.y(), p.z()) < d * d; }
    public double distanceTo(Vec3 o) { return Math.sqrt(distanceToSqr(o)); }
    public double distanceToSqr(Vec3 o) { return distanceToSqr(o.x, o.y, o.z); }
    public double distanceToSqr(double px, double py, double pz) {
        double dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public Vec3 scale(double f) { return multiply(f, f, f); }
    public Vec3 reverse() { return scale(-1.0); }
    public Vec3 multiply(Vec3 o) { return multiply(o.x, o.y, o.z); }
    public Vec3 multiply(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
    public Vec3 offsetRandom(RandomSource r, float f) {
        return add((r.nextFloat() - 0.5F) * f, (r.nextFloat() - 0.5F) * f, (r.nextFloat() - 0.5F) * f);
    }
    public double length() { return Math.sqrt(lengthSqr()); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double horizontalDistance() { return Math.sqrt(x * x + z * z); }
    public double horizontalDistanceSqr() { return x * x + z * z; }
    public Vec3 lerp(Vec3 to, double d) { return new Vec3(x + (to.x - x) * d, y + (to.y - y) * d, z + (to.z - z) * d); }
    public Vec3 xRot(float a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x, y * c + z * s, z * c - y * s);
    }
    public Vec3 yRot(float a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }
    public Vec3 zRot(float a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x * c + y * s, y * c - x * s, z);
    }
    public Vec3 align(java.util.EnumSet<Direction.Axis> axes) {
        return new Vec3(axes.contains(Direction.Axis.X) ? Math.floor(x) : x, axes.contains(Direction.Axis.Y) ? Math.floor(y) : y,
                axes.contains(Direction.Axis.Z) ? Math.floor(z) : z);
    }
    public double get(Direction.Axis axis) {
        return switch (axis) { case X -> x; case Y -> y; case Z -> z; };
    }
    public Vec3 with(Direction.Axis axis, double v) {
        return switch (axis) { case X -> new Vec3(v, y, z); case Y -> new Vec3(x, v, z); case Z -> new Vec3(x, y, v); };
    }
    public Vec3 relative(Direction d, double len) {
        return add(d.getStepX() * len, d.getStepY() * len, d.getStepZ() * len);
    }
    public Vector3f toVector3f() { return new Vector3f((float) x, (float) y, (float) z); }

    @Override public final double x() { return x; }
    @Override public final double y() { return y; }
    @Override public final double z() { return z; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }
    @Override
    public int hashCode() {
        long a = Double.doubleToLongBits(x), b = Double.doubleToLongBits(y), c = Double.doubleToLongBits(z);
        int h = (int) (a ^ a >>> 32);
        h = 31 * h + (int) (b ^ b >>> 32);
        return 31 * h + (int) (c ^ c >>> 32);
    }
    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
