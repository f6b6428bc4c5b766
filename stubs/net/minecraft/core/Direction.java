// Stand-in for Minecraft's Direction: the six block faces with their normals, axes, planes and rotations.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Index lookups wrap with modulo and absolute value, so from3DDataValue gives UP for both 7 and
 * -1. getNearest picks the face whose normal has the largest dot product and returns NORTH when
 * none exceeds Float.MIN_VALUE, as for a zero vector. The rotations that take an axis leave that
 * axis's two faces unchanged, while the fixed-axis rotations throw IllegalStateException for them.
 */
public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, 0, -1, 0),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, -1, 0, 0),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, 1, 0, 0);

    public static final Codec<Direction> CODEC = StringRepresentable.fromEnum(Direction::values);
    public static final StreamCodec<ByteBuf, Direction> STREAM_CODEC = StreamCodec.of(
            (buf, d) -> buf.writeByte(d.get3DDataValue()), buf -> from3DDataValue(buf.readByte()));

    private static final Direction[] BY_3D = values();
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int opposite, int data2d, String name, AxisDirection ad, Axis axis, int x, int y, int z) {
        this.data3d = data3d;
        this.oppositeIndex = opposite;
        this.data2d = data2d;
        this.name = name;
        this.axisDirection = ad;
        this.axis = axis;
        this.normal = new Vec3i(x, y, z);
    }

    public static Direction[] orderedByNearest(net.minecraft.world.entity.Entity entity) {
        float pitch = entity.getXRot() * Mth.DEG_TO_RAD;
        float yaw = -entity.getYRot() * Mth.DEG_TO_RAD;
        double x = Mth.sin(yaw) * Mth.cos(pitch), y = -Mth.sin(pitch), z = Mth.cos(yaw) * Mth.cos(pitch);
        Direction[] all = values().clone();
        Arrays.sort(all, (a, b) -> Double.compare(b.getStepX() * x + b.getStepY() * y + b.getStepZ() * z,
                a.getStepX() * x + a.getStepY() * y + a.getStepZ() * z));
        return all;
    }

    public static Direction getNearest(double x, double y, double z) { return getNearest((float) x, (float) y, (float) z); }

    public static Direction getNearest(float x, float y, float z) {
        Direction best = NORTH;
        float bestDot = Float.MIN_VALUE;
        for (Direction d : BY_3D) {
            float dot = x * d.normal.getX() + y * d.normal.getY() + z * d.normal.getZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public static Direction getNearest(net.minecraft.world.phys.Vec3 v) { return getNearest(v.x, v.y, v.z); }

    public static Direction getNearest(Vec3i v, Direction fallback) {
        Direction d = getNearest((float) v.getX(), (float) v.getY(), (float) v.getZ());
        return v.equals(Vec3i.ZERO) ? fallback : d;
    }

    public static Direction from3DDataValue(int i) { return BY_3D[Math.abs(i % BY_3D.length)]; }

    public static Direction from2DDataValue(int i) { return BY_2D[Math.abs(i % BY_2D.length)]; }

    public static Direction fromYRot(double rot) { return from2DDataValue(Mth.floor(rot / 90.0 + 0.5) & 3); }

    public static Direction fromDelta(int x, int y, int z) {
        for (Direction d : BY_3D) if (d.getStepX() == x && d.getStepY() == y && d.getStepZ() == z) return d;
        return null;
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection ad) { return get(ad, axis); }

    public static Direction get(AxisDirection ad, Axis axis) {
        for (Direction d : BY_3D) if (d.axisDirection == ad && d.axis == axis) return d;
        throw new IllegalArgumentException("No such direction: " + ad + " " + axis);
    }

    public static Direction byName(String name) {
        if (name == null) return null;
        for (Direction d : BY_3D) if (d.name.equals(name)) return d;
        return null;
    }

    public static Direction getRandom(RandomSource random) { return BY_3D[random.nextInt(BY_3D.length)]; }

    public static Stream<Direction> stream() { return Stream.of(BY_3D); }

    public boolean isFacingAngle(float yRot) {
        float r = yRot * Mth.DEG_TO_RAD;
        float sx = -Mth.sin(r), sz = Mth.cos(r);
        return normal.getX() * sx + normal.getZ() * sz > 0.0F;
    }

    public Quaternionf getRotation() {
        return switch (this) {
            case DOWN -> new Quaternionf().rotationX(Mth.PI);
            case UP -> new Quaternionf();
            case NORTH -> new Quaternionf().rotationXYZ(Mth.HALF_PI, 0.0F, Mth.PI);
            case SOUTH -> new Quaternionf().rotationX(Mth.HALF_PI);
            case WEST -> new Quaternionf().rotationXYZ(Mth.HALF_PI, 0.0F, Mth.HALF_PI);
            case EAST -> new Quaternionf().rotationXYZ(Mth.HALF_PI, 0.0F, -Mth.HALF_PI);
        };
    }

    public int get3DDataValue() { return data3d; }

    public int get2DDataValue() { return data2d; }

    public AxisDirection getAxisDirection() { return axisDirection; }

    public Axis getAxis() { return axis; }

    public Direction getOpposite() { return from3DDataValue(oppositeIndex); }

    public Direction getClockWise(Axis around) {
        return switch (around) {
            case X -> this == WEST || this == EAST ? this : getClockWiseX();
            case Y -> this == UP || this == DOWN ? this : getClockWise();
            case Z -> this == NORTH || this == SOUTH ? this : getClockWiseZ();
        };
    }

    public Direction getCounterClockWise(Axis around) {
        return switch (around) {
            case X -> this == WEST || this == EAST ? this : getCounterClockWiseX();
            case Y -> this == UP || this == DOWN ? this : getCounterClockWise();
            case Z -> this == NORTH || this == SOUTH ? this : getCounterClockWiseZ();
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public Direction getClockWiseX() {
        return switch (this) {
            case UP -> NORTH;
            case NORTH -> DOWN;
            case DOWN -> SOUTH;
            case SOUTH -> UP;
            default -> throw new IllegalStateException("Unable to get X-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWiseX() {
        return switch (this) {
            case UP -> SOUTH;
            case SOUTH -> DOWN;
            case DOWN -> NORTH;
            case NORTH -> UP;
            default -> throw new IllegalStateException("Unable to get X-rotated facing of " + this);
        };
    }

    public Direction getClockWiseZ() {
        return switch (this) {
            case UP -> EAST;
            case EAST -> DOWN;
            case DOWN -> WEST;
            case WEST -> UP;
            default -> throw new IllegalStateException("Unable to get Z-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWiseZ() {
        return switch (this) {
            case UP -> WEST;
            case WEST -> DOWN;
            case DOWN -> EAST;
            case EAST -> UP;
            default -> throw new IllegalStateException("Unable to get Z-rotated facing of " + this);
        };
    }

    public int getStepX() { return normal.getX(); }

    public int getStepY() { return normal.getY(); }

    public int getStepZ() { return normal.getZ(); }

    public Vector3f step() { return new Vector3f(getStepX(), getStepY(), getStepZ()); }

    public Vec3i getNormal() { return normal; }

    public String getName() { return name; }

    public float toYRot() { return (float) ((data2d & 3) * 90); }

    @Override
    public String getSerializedName() { return name; }

    @Override
    public String toString() { return name; }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");

        public static final Axis[] VALUES = values();
        public static final Codec<Axis> CODEC = StringRepresentable.fromEnum(Axis::values);

        private final String name;

        Axis(String name) { this.name = name; }

        public static Axis byName(String name) {
            for (Axis a : VALUES) if (a.name.equals(name)) return a;
            return null;
        }

        public static Axis getRandom(RandomSource random) { return VALUES[random.nextInt(VALUES.length)]; }

        public String getName() { return name; }

        public boolean isVertical() { return this == Y; }

        public boolean isHorizontal() { return this != Y; }

        public Plane getPlane() { return this == Y ? Plane.VERTICAL : Plane.HORIZONTAL; }

        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }

        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }

        public Direction getPositive() { return get(AxisDirection.POSITIVE, this); }

        public Direction getNegative() { return get(AxisDirection.NEGATIVE, this); }

        @Override
        public boolean test(Direction d) { return d != null && d.getAxis() == this; }

        @Override
        public String getSerializedName() { return name; }

        @Override
        public String toString() { return name; }
    }

    public enum AxisDirection {
        POSITIVE(1, "Towards positive"), NEGATIVE(-1, "Towards negative");

        private final int step;
        private final String name;

        AxisDirection(int step, String name) {
            this.step = step;
            this.name = name;
        }

        public int getStep() { return step; }

        public String getName() { return name; }

        public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }

        @Override
        public String toString() { return name; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(new Direction[]{NORTH, EAST, SOUTH, WEST}, new Axis[]{Axis.X, Axis.Z}),
        VERTICAL(new Direction[]{UP, DOWN}, new Axis[]{Axis.Y});

        private final Direction[] faces;
        private final Axis[] axes;

        Plane(Direction[] faces, Axis[] axes) {
            this.faces = faces;
            this.axes = axes;
        }

        public Direction getRandomDirection(RandomSource random) { return faces[random.nextInt(faces.length)]; }

        public Axis getRandomAxis(RandomSource random) { return axes[random.nextInt(axes.length)]; }

        public List<Direction> shuffledCopy(RandomSource random) {
            List<Direction> list = new java.util.ArrayList<>(List.of(faces));
            net.minecraft.Util.shuffle(list, random);
            return list;
        }

        public int length() { return faces.length; }

        public Stream<Direction> stream() { return Arrays.stream(faces); }

        @Override
        public boolean test(Direction d) { return d != null && d.getAxis().getPlane() == this; }

        @Override
        public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    }
}
