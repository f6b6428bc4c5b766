// Stand-in for Minecraft's CollisionGetter: collision tests of boxes against block shapes (and entities, where the getter has them).
package net.minecraft.world.level;

import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    WorldBorder getWorldBorder();

    default boolean isUnobstructed(@Nullable Entity entity, VoxelShape shape) { return true; }

    default boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        return shape.isEmpty() || isUnobstructed(null, shape.move(pos.getX(), pos.getY(), pos.getZ()));
    }

    default boolean isUnobstructed(Entity entity) { return isUnobstructed(entity, Shapes.create(entity.getBoundingBox())); }

    default boolean noCollision(AABB box) { return noCollision(null, box); }

    default boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }

    /**
     * Checks block collision shapes only, whereas Minecraft's noCollision also fails on entities
     * with hard collision, such as boats and shulkers, and on the world border when an entity is
     * given.
     */
    default boolean noCollision(@Nullable Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        int x0 = Mth.floor(box.minX - 1.0E-7) - 1, x1 = Mth.floor(box.maxX + 1.0E-7) + 1;
        int y0 = Mth.floor(box.minY - 1.0E-7) - 1, y1 = Mth.floor(box.maxY + 1.0E-7) + 1;
        int z0 = Mth.floor(box.minZ - 1.0E-7) - 1, z1 = Mth.floor(box.maxZ + 1.0E-7) + 1;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (state.isAir()) continue;
                    VoxelShape shape = state.getCollisionShape(this, pos, context);
                    if (shape.isEmpty()) continue;
                    for (AABB part : shape.toAabbs()) {
                        if (part.move(x, y, z).intersects(box)) return false;
                    }
                }
            }
        }
        return true;
    }
}
