// Stand-in for Minecraft's BlockPos: an integer block position packed to/from a long, with offsets and iteration.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;

/**
 * Packs x and z into 26 bits each and y into the low 12 bits, with x above z, and unpacks by
 * shifting the field to the top and arithmetic-shifting back, which restores the sign.
 * MutableBlockPos reuses one instance, so call immutable() before storing a position taken from
 * it.
 */
public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    /**
     * A list shorter than three entries throws IndexOutOfBoundsException here, and extra entries
     * are ignored, whereas the game's codec returns a decode error for any length other than
     * three.
     */
    public static final Codec<BlockPos> CODEC = Codec.INT.listOf().xmap(l -> new BlockPos(l.get(0), l.get(1), l.get(2)),
            p -> List.of(p.getX(), p.getY(), p.getZ()));
    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = StreamCodec.of(
            (buf, pos) -> buf.writeLong(pos.asLong()), buf -> BlockPos.of(buf.readLong()));

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;
    private static final int Z_SHIFT = Y_BITS;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

    public static long offset(long packed, Direction d) {
        return offset(packed, d.getStepX(), d.getStepY(), d.getStepZ());
    }

    public static long offset(long packed, int dx, int dy, int dz) {
        return asLong(getX(packed) + dx, getY(packed) + dy, getZ(packed) + dz);
    }

    public static int getX(long packed) { return (int) (packed << 64 - X_SHIFT - XZ_BITS >> 64 - XZ_BITS); }

    public static int getY(long packed) { return (int) (packed << 64 - Y_BITS >> 64 - Y_BITS); }

    public static int getZ(long packed) { return (int) (packed << 64 - Z_SHIFT - XZ_BITS >> 64 - XZ_BITS); }

    public static BlockPos of(long packed) { return new BlockPos(getX(packed), getY(packed), getZ(packed)); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(Position p) { return containing(p.x(), p.y(), p.z()); }

    public static long asLong(int x, int y, int z) {
        return ((long) x & XZ_MASK) << X_SHIFT | ((long) y & Y_MASK) | ((long) z & XZ_MASK) << Z_SHIFT;
    }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public static long getFlatIndex(long packed) { return packed & ~15L; }

    public static BlockPos min(BlockPos a, BlockPos b) {
        return new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
    }

    public static BlockPos max(BlockPos a, BlockPos b) {
        return new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    @Override
    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? immutable() : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos offset(double dx, double dy, double dz) { return offset((int) dx, (int) dy, (int) dz); }

    @Override
    public BlockPos offset(Vec3i o) { return offset(o.getX(), o.getY(), o.getZ()); }

    @Override
    public BlockPos subtract(Vec3i o) { return offset(-o.getX(), -o.getY(), -o.getZ()); }

    @Override
    public BlockPos multiply(int f) { return new BlockPos(getX() * f, getY() * f, getZ() * f); }

    @Override
    public BlockPos above() { return relative(Direction.UP); }

    @Override
    public BlockPos above(int n) { return relative(Direction.UP, n); }

    @Override
    public BlockPos below() { return relative(Direction.DOWN); }

    @Override
    public BlockPos below(int n) { return relative(Direction.DOWN, n); }

    @Override
    public BlockPos north() { return relative(Direction.NORTH); }

    public BlockPos north(int n) { return relative(Direction.NORTH, n); }

    @Override
    public BlockPos south() { return relative(Direction.SOUTH); }

    public BlockPos south(int n) { return relative(Direction.SOUTH, n); }

    @Override
    public BlockPos west() { return relative(Direction.WEST); }

    public BlockPos west(int n) { return relative(Direction.WEST, n); }

    @Override
    public BlockPos east() { return relative(Direction.EAST); }

    public BlockPos east(int n) { return relative(Direction.EAST, n); }

    @Override
    public BlockPos relative(Direction d) { return relative(d, 1); }

    @Override
    public BlockPos relative(Direction d, int n) {
        return n == 0 ? immutable() : new BlockPos(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n);
    }

    @Override
    public BlockPos relative(Direction.Axis axis, int n) { return new BlockPos(super.relative(axis, n)); }

    @Override
    public BlockPos cross(Vec3i o) { return new BlockPos(super.cross(o)); }

    public BlockPos atY(int y) { return new BlockPos(getX(), y, getZ()); }

    public BlockPos immutable() { return this; }

    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }

    public net.minecraft.world.phys.Vec3 getCenter() { return net.minecraft.world.phys.Vec3.atCenterOf(this); }

    public net.minecraft.world.phys.Vec3 getBottomCenter() { return net.minecraft.world.phys.Vec3.atBottomCenterOf(this); }

    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    /** Every position in the box, x fastest then z then y; like the game, one mutable position is reused. */
    public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
        return () -> new java.util.Iterator<BlockPos>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index = 0;
            private final long w = x1 - x0 + 1L, d = z1 - z0 + 1L, total = (x1 < x0 || y1 < y0 || z1 < z0) ? 0 : w * d * (y1 - y0 + 1L);

            public boolean hasNext() { return index < total; }

            public BlockPos next() {
                if (index >= total) throw new java.util.NoSuchElementException();
                long i = index++;
                // Unlike the game, whose iterator steps y before z, this one visits z second and y
                // last. For a 2 by 2 by 2 box the fifth position is (x0, y0+1, z0) here but (x0,
                // y0, z0+1) in the game.
                return cursor.set(x0 + (int) (i % w), y0 + (int) (i / (w * d)), z0 + (int) (i / w % d));
            }
        };
    }

    public static Iterable<BlockPos> betweenClosed(net.minecraft.world.phys.AABB box) {
        return betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ));
    }

    public static Stream<BlockPos> betweenClosedStream(BlockPos a, BlockPos b) {
        return StreamSupport.stream(betweenClosed(a, b).spliterator(), false);
    }

    public static Stream<BlockPos> betweenClosedStream(net.minecraft.world.phys.AABB box) {
        return StreamSupport.stream(betweenClosed(box).spliterator(), false);
    }

    /** Positions within the given x/y/z reach of the centre, nearest (by Manhattan distance) first. */
    public static Iterable<BlockPos> withinManhattan(BlockPos c, int rx, int ry, int rz) {
        // The whole box is built and sorted up front. Positions at the same distance keep the x,
        // then y, then z loop order, which need not match the order in which the game yields them.
        List<BlockPos> out = new ArrayList<>();
        for (int dx = -rx; dx <= rx; dx++)
            for (int dy = -ry; dy <= ry; dy++)
                for (int dz = -rz; dz <= rz; dz++)
                    out.add(c.offset(dx, dy, dz));
        out.sort(Comparator.comparingInt(p -> p.distManhattan(c)));
        return out;
    }

    public static Stream<BlockPos> withinManhattanStream(BlockPos c, int rx, int ry, int rz) {
        return StreamSupport.stream(withinManhattan(c, rx, ry, rz).spliterator(), false);
    }

    public static Optional<BlockPos> findClosestMatch(BlockPos c, int h, int v, Predicate<BlockPos> test) {
        for (BlockPos p : withinManhattan(c, h, v, h)) if (test.test(p)) return Optional.of(p);
        return Optional.empty();
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }

        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos(double x, double y, double z) { this(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }

        public MutableBlockPos set(int x, int y, int z) {
            setX(x);
            setY(y);
            setZ(z);
            return this;
        }

        public MutableBlockPos set(double x, double y, double z) { return set(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }

        public MutableBlockPos set(Vec3i v) { return set(v.getX(), v.getY(), v.getZ()); }

        public MutableBlockPos set(long packed) { return set(getX(packed), getY(packed), getZ(packed)); }

        public MutableBlockPos setWithOffset(Vec3i v, Direction d) {
            return set(v.getX() + d.getStepX(), v.getY() + d.getStepY(), v.getZ() + d.getStepZ());
        }

        public MutableBlockPos setWithOffset(Vec3i v, int dx, int dy, int dz) {
            return set(v.getX() + dx, v.getY() + dy, v.getZ() + dz);
        }

        public MutableBlockPos setWithOffset(Vec3i v, Vec3i o) {
            return set(v.getX() + o.getX(), v.getY() + o.getY(), v.getZ() + o.getZ());
        }

        public MutableBlockPos move(Direction d) { return move(d, 1); }

        public MutableBlockPos move(Direction d, int n) {
            return set(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n);
        }

        public MutableBlockPos move(int dx, int dy, int dz) { return set(getX() + dx, getY() + dy, getZ() + dz); }

        public MutableBlockPos move(Vec3i o) { return move(o.getX(), o.getY(), o.getZ()); }

        @Override
        public MutableBlockPos setX(int x) { super.setX(x); return this; }

        @Override
        public MutableBlockPos setY(int y) { super.setY(y); return this; }

        @Override
        public MutableBlockPos setZ(int z) { super.setZ(z); return this; }

        @Override
        public BlockPos immutable() { return new BlockPos(getX(), getY(), getZ()); }
    }
}
