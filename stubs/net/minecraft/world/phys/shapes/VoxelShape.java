// Stand-in for Minecraft's VoxelShape: a shape kept as a list of boxes (block-local coordinates).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return new ArrayList<>(boxes); }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.minmax(o);
        return b;
    }

    public double min(Direction.Axis axis) { return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis); }
    public double max(Direction.Axis axis) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis); }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> out = new ArrayList<>();
        for (AABB b : boxes) out.add(b.move(x, y, z));
        return new VoxelShape(out);
    }

    public VoxelShape move(Vec3 v) { return move(v.x, v.y, v.z); }

    /**
     * Returns this; Minecraft's optimize merges the boxes.
     */
    public VoxelShape optimize() { return this; }

    public VoxelShape singleEncompassing() { return isEmpty() ? Shapes.empty() : Shapes.create(bounds()); }

    public void forAllBoxes(Shapes.DoubleLineConsumer action) {
        for (AABB b : boxes) action.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    public void forAllEdges(Shapes.DoubleLineConsumer action) {
        for (AABB b : boxes) {
            double[] xs = {b.minX, b.maxX}, ys = {b.minY, b.maxY}, zs = {b.minZ, b.maxZ};
            for (double y : ys) for (double z : zs) action.consume(b.minX, y, z, b.maxX, y, z);
            for (double x : xs) for (double z : zs) action.consume(x, b.minY, z, x, b.maxY, z);
            for (double x : xs) for (double y : ys) action.consume(x, y, b.minZ, x, y, b.maxZ);
        }
    }

    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) return null;
        Vec3 d = to.subtract(from);
        if (d.lengthSqr() < 1.0E-7) return null;
        Vec3 local = from.subtract(pos.getX(), pos.getY(), pos.getZ());
        for (AABB b : boxes) {
            // Tests the start itself and always gives UP at from; Minecraft tests a point 0.001 of
            // the way along and gives the face opposite the travel direction, at that point.
            if (b.contains(local)) return new BlockHitResult(from, Direction.UP, pos, true);
        }
        return AABB.clip(boxes, from, to, pos);
    }

    @Override
    public String toString() { return "VoxelShape" + boxes; }
}
