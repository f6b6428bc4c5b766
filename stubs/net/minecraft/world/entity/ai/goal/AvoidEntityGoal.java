// Stand-in for Minecraft's AvoidEntityGoal: keep away from entities of a class.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob mob;
    protected final Class<T> avoidClass;
    protected final float maxDist;

    /**
     * Both speeds are ignored, and canUse looks for no flee path, unlike Minecraft.
     */
    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walkSpeed, double sprintSpeed) {
        this.mob = mob;
        this.avoidClass = avoidClass;
        this.maxDist = maxDist;
    }

    @Override
    public boolean canUse() {
        return !mob.level().getEntitiesOfClass(avoidClass, mob.getBoundingBox().inflate(maxDist, 3.0, maxDist), e -> e != mob).isEmpty();
    }
}
