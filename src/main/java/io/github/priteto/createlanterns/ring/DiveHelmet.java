package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.util.Ease;

import net.minecraft.world.entity.player.Player;

/**
 * The dive helmet: a bubble shown underwater only while the suit is
 * breathing for the player.
 */
public final class DiveHelmet {

    public static final int FORM_TICKS = 10;
    public static final float EDGE = 0.16f;

    private DiveHelmet() {}

    public static boolean shows(Player player) {
        return shows(LifeSupport.breathesUnderWater(player), player.isSpectator());
    }

    /** Whether the helmet shows, given breathing and spectator state. */
    public static boolean shows(boolean breathing, boolean spectator) {
        // Never shown for spectators.
        return breathing && !spectator;
    }

    /** The fraction of the bubble made: forming over ten ticks, unforming as fast. */
    public static float made(boolean on, float from, double since) {
        // A negative elapsed time counts as zero. For example, from 0.3 with 4 ticks elapsed,
        // forming gives 0.7 and unforming gives 0; the result is clamped to 0..1.
        float step = (float) Math.max(0.0, since) / FORM_TICKS;
        return Ease.clamp01(on ? from + step : from - step);
    }

    /** The edge strength while the bubble forms — gone entirely at each end of its making. */
    public static float edge(float made) {
        if (made <= 0.0f || made >= 1.0f) {
            return 0.0f;
        }
        // The edge rises over the first tenth and fades over the last 15 percent. Halfway, at 0.5,
        // it is 1.
        return Ease.smoothstep(0.0f, 0.1f, made) * (1.0f - Ease.smoothstep(0.85f, 1.0f, made));
    }
}
