// Stand-in for Minecraft's EntityCollisionContext: the collision context of one entity (or none).
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the entity's descent, height and held item at each call, while Minecraft's context copies
 * them when it is built.
 */
public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(null);
    @Nullable private final Entity entity;

    public EntityCollisionContext(@Nullable Entity entity) {
        this.entity = entity;
    }

    @Nullable
    public Entity getEntity() { return entity; }

    @Override
    public boolean isDescending() { return entity != null && entity.isDescending(); }

    @Override
    public boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend) {
        if (entity == null) return false;
        return entity.getY() > pos.getY() + shape.max(net.minecraft.core.Direction.Axis.Y) - 1.0E-5;
    }

    @Override
    public boolean isHoldingItem(Item item) {
        return entity instanceof LivingEntity l && l.getMainHandItem().is(item);
    }
}
