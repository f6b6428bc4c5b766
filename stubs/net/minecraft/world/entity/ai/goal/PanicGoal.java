// Stand-in for Minecraft's PanicGoal: run about when hurt.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class PanicGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;

    public PanicGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
    }

    /**
     * start is left empty, so no run is begun, unlike Minecraft.
     */
    @Override
    public boolean canUse() { return mob.getLastHurtByMob() != null || mob.isOnFire(); }
}
