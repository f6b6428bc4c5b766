// Stand-in for Minecraft's DefaultRandomPos: picks a spot for a mob to walk to, here straight away from a point.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public final class DefaultRandomPos {
    private DefaultRandomPos() {}

    /**
     * yRange is ignored and null is never returned, unlike the library, which samples random
     * walkable spots and may give null.
     */
    @Nullable
    public static Vec3 getPosAway(PathfinderMob mob, int radius, int yRange, Vec3 away) {
        Vec3 dir = mob.position().subtract(away);
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        if (flat.lengthSqr() < 1.0E-6) {
            double a = mob.getRandom().nextDouble() * Math.PI * 2;
            flat = new Vec3(Math.cos(a), 0, Math.sin(a));
        }
        double reach = radius * (0.5 + 0.5 * mob.getRandom().nextDouble());
        Vec3 at = mob.position().add(flat.normalize().scale(reach));
        return new Vec3(Math.floor(at.x) + 0.5, Math.floor(mob.getY()), Math.floor(at.z) + 0.5);
    }

    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int radius, int yRange) {
        double a = mob.getRandom().nextDouble() * Math.PI * 2;
        return getPosAway(mob, radius, yRange, mob.position().subtract(Math.cos(a), 0, Math.sin(a)));
    }
}
