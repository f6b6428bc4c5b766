// Stand-in for Minecraft's Input: the movement impulses and key flags of this tick.
package net.minecraft.client.player;

import net.minecraft.world.phys.Vec2;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    public void tick(boolean slow, float slowFactor) {
    }

    public Vec2 getMoveVector() {
        return new Vec2(leftImpulse, forwardImpulse);
    }

    public boolean hasForwardImpulse() {
        return forwardImpulse > 1.0E-5F;
    }
}
