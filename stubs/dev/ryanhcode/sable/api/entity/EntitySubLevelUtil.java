// Stand-in for Sable's entity helpers: kicking an entity out of a sub-level's plot to its place in the world.
package dev.ryanhcode.sable.api.entity;

import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class EntitySubLevelUtil {
    private EntitySubLevelUtil() {
    }

    /** Moves the entity from plot space to the same spot in the world, carrying its motion along the pose. */
    public static void kickEntity(SubLevel subLevel, Entity entity) {
        Vec3 at = subLevel.logicalPose().transformPosition(entity.position());
        Vec3 motion = subLevel.logicalPose().transformNormal(entity.getDeltaMovement());
        entity.setPos(at.x, at.y, at.z);
        entity.setDeltaMovement(motion);
    }
}
