// Stand-in for Minecraft's BlockGetter: read access to block states, fluids and block entities, with a block ray cast.
package net.minecraft.world.level;

import java.util.Optional;
import java.util.stream.Stream;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        return be != null && be.getType() == type ? Optional.of((T) be) : Optional.empty();
    }

    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(this, pos); }

    default int getMaxLightLevel() { return 15; }

    default Stream<BlockState> getBlockStates(AABB box) {
        return BlockPos.betweenClosedStream(box).map(this::getBlockState);
    }

    /**
     * The first block along the ray: in the level, or in a sub-level's plot, the ray carried into its frame by its pose (as
     * Sable's clip does); a sub-level hit gives its plot position and point.
     */
    default BlockHitResult clip(ClipContext context) {
        BlockHitResult hit = clipAlong(context);
        if (!(this instanceof net.minecraft.world.level.Level level)) return hit;
        dev.ryanhcode.sable.api.sublevel.SubLevelContainer container = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
        if (container == null) return hit;
        Vec3 from = context.getFrom();
        double best = hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? Double.MAX_VALUE : from.distanceToSqr(hit.getLocation());
        for (dev.ryanhcode.sable.sublevel.SubLevel subLevel : container.getAllSubLevels()) {
            var pose = subLevel.logicalPose();
            BlockHitResult inPlot = clipAlong(context.between(pose.transformPositionInverse(from), pose.transformPositionInverse(context.getTo())));
            if (inPlot.getType() == net.minecraft.world.phys.HitResult.Type.MISS) continue;
            double distance = from.distanceToSqr(pose.transformPosition(inPlot.getLocation()));
            if (distance < best) {
                best = distance;
                hit = inPlot;
            }
        }
        return hit;
    }

    private BlockHitResult clipAlong(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 dir = to.subtract(from);
        if (dir.lengthSqr() < 1.0E-14) {
            return BlockHitResult.miss(to, Direction.getNearest(dir.x, dir.y, dir.z), BlockPos.containing(to));
        }
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int endX = Mth.floor(to.x), endY = Mth.floor(to.y), endZ = Mth.floor(to.z);
        int stepX = (int) Math.signum(dir.x), stepY = (int) Math.signum(dir.y), stepZ = (int) Math.signum(dir.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dir.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dir.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dir.z);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? 1.0 - (from.x - x) : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? 1.0 - (from.y - y) : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? 1.0 - (from.z - z) : from.z - z);
        int guard = 0;
        // Stops after 100000 cells and reports a miss, whereas Minecraft's block traversal has no
        // such cap.
        while (guard++ < 100000) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(context, pos);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                if (tMaxX > 1.0) break;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1.0) break;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1.0) break;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to));
    }

    @Nullable
    private BlockHitResult clipBlock(ClipContext context, BlockPos pos) {
        BlockState state = getBlockState(pos);
        FluidState fluid = getFluidState(pos);
        // The block shape's hit keeps its own face here; Minecraft also clips the block's
        // interaction shape and, when that is hit nearer, takes that shape's face instead.
        BlockHitResult blockHit = clipShape(context.getFrom(), context.getTo(), pos, context.getBlockShape(state, this, pos));
        BlockHitResult fluidHit = clipShape(context.getFrom(), context.getTo(), pos, context.getFluidShape(fluid, this, pos));
        if (blockHit == null) return fluidHit;
        if (fluidHit == null) return blockHit;
        double b = context.getFrom().distanceToSqr(blockHit.getLocation());
        double f = context.getFrom().distanceToSqr(fluidHit.getLocation());
        return b <= f ? blockHit : fluidHit;
    }

    @Nullable
    static BlockHitResult clipShape(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape) {
        if (shape.isEmpty()) return null;
        double best = Double.MAX_VALUE;
        Direction bestFace = null;
        boolean inside = false;
        Vec3 d = to.subtract(from);
        for (AABB local : shape.toAabbs()) {
            AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            // An inside start here reports the start point exactly. Minecraft's VoxelShape.clip
            // instead tests and reports a point nudged 0.001 of the ray forward. It also returns
            // no hit for a ray whose squared length is under 1.0E-7, a check this method lacks.
            if (box.contains(from)) {
                if (0 < best) {
                    best = 0;
                    bestFace = Direction.getNearest(-d.x, -d.y, -d.z);
                    inside = true;
                }
                continue;
            }
            double tMin = 0, tMax = 1;
            Direction face = null;
            double[] o = {from.x, from.y, from.z};
            double[] v = {d.x, d.y, d.z};
            double[] lo = {box.minX, box.minY, box.minZ};
            double[] hi = {box.maxX, box.maxY, box.maxZ};
            Direction[] neg = {Direction.WEST, Direction.DOWN, Direction.NORTH};
            Direction[] posDir = {Direction.EAST, Direction.UP, Direction.SOUTH};
            boolean miss = false;
            for (int a = 0; a < 3 && !miss; a++) {
                if (Math.abs(v[a]) < 1.0E-12) {
                    if (o[a] < lo[a] || o[a] > hi[a]) miss = true;
                    continue;
                }
                double t1 = (lo[a] - o[a]) / v[a];
                double t2 = (hi[a] - o[a]) / v[a];
                Direction enter = v[a] > 0 ? neg[a] : posDir[a];
                double near = Math.min(t1, t2), far = Math.max(t1, t2);
                if (near > tMin) {
                    tMin = near;
                    face = enter;
                }
                if (far < tMax) tMax = far;
                if (tMin > tMax) miss = true;
            }
            if (!miss && face != null && tMin < best) {
                best = tMin;
                bestFace = face;
                inside = false;
            }
        }
        if (bestFace == null) return null;
        Vec3 at = from.add(d.scale(best));
        return new BlockHitResult(at, bestFace, pos, inside);
    }
}
