// Stand-in for Minecraft's WrappedGoal: a goal with its priority in a selector.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean isRunning;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public Goal getGoal() { return goal; }
    public int getPriority() { return priority; }
    public boolean isRunning() { return isRunning; }
    @Override public boolean canUse() { return goal.canUse(); }
    /**
     * Forwards on every call, where Minecraft skips a goal that is already running or already
     * stopped.
     */
    @Override public void start() { isRunning = true; goal.start(); }
    @Override public void stop() { isRunning = false; goal.stop(); }
}
