// Stand-in for Minecraft's PathNavigation: remembers where a mob was told to go (no pathfinding runs).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class PathNavigation {
    protected final Mob mob;
    @Nullable private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * Always returns true and only records the spot. Minecraft returns false when it finds no
     * path.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        target = new Vec3(x, y, z);
        speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }

    @Nullable public Vec3 getTargetPos() { return target; }
    public double getSpeedModifier() { return speedModifier; }
    public boolean isDone() { return target == null; }
    public boolean isInProgress() { return target != null; }
    public void stop() { target = null; }
    public void tick() {}
}
