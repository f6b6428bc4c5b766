/*
 * Declares the potency section of the server config and reads it back. The constructor opens a
 * "potency" section on the shared spec, registers two on/off flags, a strength for each and a
 * radius, then closes it. The getters read values through the inherited on and num helpers, and
 * each strength getter folds its flag in, so callers can scale by the result without checking the
 * flag themselves.
 */
package io.github.priteto.createlanterns.config;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * How the lights affect each other: rings worn together, and the lit rings of
 * bearers near each other.
 */
public final class PotencySettings extends Settings {

    private final ModConfigSpec.BooleanValue wornTogether;
    private final ModConfigSpec.DoubleValue wornTogetherStrength;
    private final ModConfigSpec.BooleanValue nearby;
    private final ModConfigSpec.DoubleValue nearbyStrength;
    private final ModConfigSpec.DoubleValue radius;

    PotencySettings(final Spec spec, final BooleanSupplier loaded) {
        super(loaded);
        // Everything registered between this push and the pop at the end of the constructor is
        // placed in the potency section, so new entries belong between them.
        spec.push(
            "potency",
            "How the lights affect each other. Two rings worn together, and the lit rings of bearers near each other,",
            "strengthen or weaken each other's light (hope feeds will, hope calms rage, opposites dim each other, death and life",
            "most of all). A weakened ring's abilities, grip and constructs get weaker, and its charge drains faster.",
            "A strengthened one's the other way round.");
        wornTogether = spec.flag(
            "wornTogether",
            true,
            "If true, two rings worn together affect each other. Blue and green strengthen each",
            "other, and opposites clash and both get weaker. If false, they don't.");
        // The range is 0 to 4 with a default of 1, so a strength of 0 reads the same as the flag
        // being off once it passes through the getter.
        wornTogetherStrength = spec.number(
            "wornTogetherStrength",
            1.0,
            0.0,
            4.0,
            "How strongly two rings worn together affect each other,",
            "compared to the default (1 makes blue and green each a quarter stronger, opposites each a quarter weaker, black and white",
            "each by half).");
        nearby = spec.flag(
            "nearby",
            true,
            "If true, the lit rings of bearers near each other affect each other. A blue ring nearby weakens",
            "a red or yellow one and strengthens a green one. Opposites weaken each other, black and white the most.",
            "If false, they don't.");
        nearbyStrength = spec.number(
            "nearbyStrength",
            1.0,
            0.0,
            4.0,
            "How strongly another bearer's lit ring nearby affects a bearer's,",
            "compared to the default (1 is as much as worn together, while they're within a quarter of the radius).");
        radius = spec.number(
            "radius",
            16.0,
            0.0,
            128.0,
            "How close (blocks) another bearer's lit ring has to be to affect a bearer's. It's full strength within a",
            "quarter of that, then it fades out to nothing at the edge.");
        spec.pop();
    }

    /** How strongly two rings worn together affect each other; 0 when turned off. */
    public float wornTogether() {
        // With the flag on and a strength of 2.5 this returns 2.5f; with the flag off it returns
        // 0.0f whatever the strength is, and the cast to float cannot overflow within the 0 to 4
        // range.
        return on(wornTogether) ? (float) num(wornTogetherStrength) : 0.0f;
    }

    /** How strongly another bearer's lit ring nearby affects a bearer's; 0 when turned off. */
    public float nearby() {
        return on(nearby) ? (float) num(nearbyStrength) : 0.0f;
    }

    /** How close, in blocks, another bearer's lit ring has to be to affect a bearer's. */
    public double radius() {
        // Unlike the two strengths, the radius is returned as a double and has no flag of its own.
        return num(radius);
    }
}
