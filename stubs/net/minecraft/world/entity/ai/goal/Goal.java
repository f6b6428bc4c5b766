// Stand-in for Minecraft's Goal: one AI goal of a mob (not run here).
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public abstract boolean canUse();
    public boolean canContinueToUse() { return canUse(); }
    public boolean isInterruptable() { return true; }
    public void start() {}
    public void stop() {}
    public boolean requiresUpdateEveryTick() { return false; }
    public void tick() {}
}
