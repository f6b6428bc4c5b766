// Stand-in for Minecraft's CollisionContext: who is asking for a collision shape.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;

public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }

    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }

    boolean isDescending();

    boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend);

    boolean isHoldingItem(Item item);
}
