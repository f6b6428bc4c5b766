// Stand-in for Minecraft's Shapes: builds and combines box-list shapes (joins done on a compressed grid).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    public static final double EPSILON = 1.0E-7;

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (!(x1 <= x2 && y1 <= y2 && z1 <= z2)) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x1, y1, z1, x2, y2, z2);
    }
    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < EPSILON || y2 - y1 < EPSILON || z2 - z1 < EPSILON) return EMPTY;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }
    public static VoxelShape create(AABB b) { return create(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }

    /**
     * Concatenates the two box lists, keeping overlaps and duplicates; Minecraft merges the shapes
     * through an OR join, so toAabbs can list more boxes here.
     */
    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        List<AABB> all = new ArrayList<>(a.boxes);
        all.addAll(b.boxes);
        return new VoxelShape(all);
    }
    public static VoxelShape or(VoxelShape a, VoxelShape... more) {
        VoxelShape s = a;
        for (VoxelShape m : more) s = or(s, m);
        return s;
    }

    /**
     * Returns joinUnoptimized unchanged, so the result keeps one box per grid cell that the op
     * accepts; Minecraft's join optimizes the result, merging neighbouring cells.
     */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) { return joinUnoptimized(a, b, op); }

    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException("op must not be true for two empty shapes");
        List<AABB> out = new ArrayList<>();
        grid(a, b, op, out, false);
        return new VoxelShape(out);
    }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException("op must not be true for two empty shapes");
        return grid(a, b, op, new ArrayList<>(), true);
    }

    private static boolean grid(VoxelShape a, VoxelShape b, BooleanOp op, List<AABB> out, boolean stopAtFirst) {
        TreeSet<Double> xs = new TreeSet<>(), ys = new TreeSet<>(), zs = new TreeSet<>();
        for (VoxelShape s : List.of(a, b)) for (AABB box : s.boxes) {
            xs.add(box.minX); xs.add(box.maxX); ys.add(box.minY); ys.add(box.maxY); zs.add(box.minZ); zs.add(box.maxZ);
        }
        Double[] x = xs.toArray(new Double[0]), y = ys.toArray(new Double[0]), z = zs.toArray(new Double[0]);
        boolean any = false;
        for (int i = 0; i + 1 < x.length; i++) for (int j = 0; j + 1 < y.length; j++) for (int k = 0; k + 1 < z.length; k++) {
            double cx = (x[i] + x[i + 1]) / 2, cy = (y[j] + y[j + 1]) / 2, cz = (z[k] + z[k + 1]) / 2;
            if (op.apply(inside(a, cx, cy, cz), inside(b, cx, cy, cz))) {
                if (stopAtFirst) return true;
                any = true;
                out.add(new AABB(x[i], y[j], z[k], x[i + 1], y[j + 1], z[k + 1]));
            }
        }
        return any;
    }

    private static boolean inside(VoxelShape s, double x, double y, double z) {
        for (AABB b : s.boxes) if (b.contains(x, y, z)) return true;
        return false;
    }

    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
