// Stand-in for Minecraft's ProjectileUtil: finds the nearest entity a segment passes through.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        return getEntityHitResult(level, shooter, from, to, area, filter, 0.3F);
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, float inflate) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : level.getEntities(shooter, area, filter)) {
            AABB box = e.getBoundingBox().inflate(inflate);
            Optional<Vec3> clip = box.clip(from, to);
            // Minecraft's version ignores a box the segment starts inside and reports the entity's
            // own position. This one counts such an entity at distance zero and reports the clip
            // point.
            if (box.contains(from)) {
                if (best > 0) { best = 0; hit = e; at = from; }
            } else if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best) { best = d; hit = e; at = clip.get(); }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxDistSqr) {
        double best = maxDistSqr;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : shooter.level().getEntities(shooter, area, filter)) {
            AABB box = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> clip = box.clip(from, to);
            if (box.contains(from)) {
                if (best >= 0) { hit = e; at = clip.orElse(from); best = 0; }
            } else if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best || best == 0 && hit == null) { best = d; hit = e; at = clip.get(); }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }
}
