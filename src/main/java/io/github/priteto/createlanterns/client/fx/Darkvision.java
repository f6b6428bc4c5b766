package io.github.priteto.createlanterns.client.fx;

import io.github.priteto.createlanterns.ring.LightSight;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/** Fades the darkvision effect in and out over the ticks while the player can see the invisible. */
public final class Darkvision {
    /**
     * At 0.05 per tick it takes 20 ticks to go from off to full.
     */
    private static final float STEP = 0.05F;

    /** This tick's strength and the last one's, so a frame between the ticks can be eased. */
    private static float level;
    private static float previous;

    private Darkvision() {
    }

    public static void tick() {
        // Saved before the update, so scale() eases from last tick's strength.
        previous = level;
        boolean on = LightSight.canSeeInvisible(Minecraft.getInstance().player);
        level = Mth.clamp(level + (on ? STEP : -STEP), 0, 1);
    }

    /** Whether it is on at all this tick or the last. */
    public static boolean on() {
        // Checking previous too keeps the last frame of a fade-out drawn.
        return level > 0 || previous > 0;
    }

    /** The strength eased between the last two ticks. */
    public static float scale(float partialTick) {
        return Mth.lerp(partialTick, previous, level);
    }

    public static void clear() {
        previous = 0;
        level = 0;
    }
}
