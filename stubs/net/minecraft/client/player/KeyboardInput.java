// Stand-in for Minecraft's KeyboardInput: reads the movement key mappings into the impulses.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class KeyboardInput extends Input {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    private static float impulse(boolean a, boolean b) {
        return a == b ? 0.0F : a ? 1.0F : -1.0F;
    }

    @Override
    public void tick(boolean slow, float slowFactor) {
        up = options.keyUp.isDown();
        down = options.keyDown.isDown();
        left = options.keyLeft.isDown();
        right = options.keyRight.isDown();
        forwardImpulse = impulse(up, down);
        leftImpulse = impulse(left, right);
        jumping = options.keyJump.isDown();
        shiftKeyDown = options.keyShift.isDown();
        if (slow) {
            leftImpulse *= slowFactor;
            forwardImpulse *= slowFactor;
        }
    }
}
