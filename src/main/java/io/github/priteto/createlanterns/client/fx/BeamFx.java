package io.github.priteto.createlanterns.client.fx;

import io.github.priteto.createlanterns.client.render.BeamRenderer;
import io.github.priteto.createlanterns.weapon.laser.LaserBeam;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The particle effects of beams: opening at the lens, landing at the end, cooling down, and a laser being destroyed
 * or disabled.
 */
public final class BeamFx {
    private BeamFx() {}

    /** Beyond this distance from the camera, end, destroy and disable effects are skipped. */
    public static final double EFFECTS_SEEN = 64.0;

    /** Range within which a beam event shakes the camera, fading with distance. */
    private static final double RUMBLE_FAR = 40.0;

    /** Ticks between the impact glows at a beam's end. */
    private static final int IMPACT_RING_EVERY = 8;

    // Counts and colours of the cool-down effects.
    private static final int COOL_PUFFS = 12, COOL_DROPS = 6, COOL_MOTES = 3;
    private static final int SMOKE_SHADE = 0x7A7672;
    private static final int EMBER_COLOUR = 0xFF8A30;

    /** Glow colour of melting smoke and the destruction pulse. */
    private static final int MELT_GLOW = 0xFF7A2A;
    private static final int MOLTEN_DROPS = 26, MELT_PUFFS = 8, MELT_SPARKS = 20;
    /** Sparks sprayed along the beam when a laser is disabled. */
    private static final int LASER_SPARKS = 30;

    /**
     * Disabled sparks spawn within half this length on either side of the lens, scaled by lens
     * size.
     */
    private static final double LASER_LENGTH = 5;
    /** Added to the blast radius for the size of the impact glow. */
    private static final float IMPACT_PAST = 0.5f;

    /** The size of the impact glow for the given blast radius. */
    public static float impact(double reach) {
        return (float) reach + IMPACT_PAST;
    }

    /** A beam opening at its lens, with camera shake. */
    public static void opened(Vec3 lens, Vec3 axis, BeamRenderer.Colours palette, float charge, float lensScale) {
        opened(lens, axis, palette, charge, lensScale, true);
    }

    /**
     * A beam opening at its lens: glow pulses, a spark spray along the axis and, if {@code shakes}, a camera shake.
     *
     * @param shakes whether the opening may shake the camera
     */
    public static void opened(Vec3 lens, Vec3 axis, BeamRenderer.Colours palette, float charge, float lensScale, boolean shakes) {
        RandomSource rnd = Fx.random();
        float over = LaserBeam.overcharge(charge);
        int hot = palette.heated(palette.body(), over);

        // The flare in front of the lens, growing with charge.
        Fx.pulse(() -> lens.add(axis.scale(0.6 * lensScale)), null, 0.8f * lensScale, Math.min(2.0f + 0.6f * charge, 3.6f) * lensScale,
                8, palette.core(), 0.95f, Fx.Sprite.GLOW);
        // A smaller, shorter hot pulse at the same spot.
        Fx.pulse(() -> lens.add(axis.scale(0.6 * lensScale)), null, 0.3f * lensScale, (1.0f + 0.3f * charge) * lensScale,
                5, palette.hot(), 1.0f, Fx.Sprite.GLOW);
        // A ring facing along the axis at the lens, in the heated body colour.
        Fx.pulse(() -> lens, axis.toVector3f(), 0.3f * lensScale, Math.min(2.2f + 0.9f * charge, 4.0f) * lensScale,
                12, hot, 0.55f, Fx.Sprite.GLOW);
        // Sparks thrown forward along the axis, scaled by charge and lens size.
        for (int i = Fx.count(Math.round((10 + 6 * Math.round(charge)) * lensScale), 4); i > 0; i--) {
            // With a unit axis the 1.2 weight outweighs the unit random part, so every spark has a
            // forward component.
            Vec3 drift = away(rnd)
                    .add(axis.scale(1.2))
                    .normalize();
            Fx.spark(lens, drift.scale((0.35 + rnd.nextDouble() * 0.45) * lensScale), 8 + rnd.nextInt(8),
                    0.04f, hot, 0.95f).gravity(0.01f).drag(0.88f);
        }
        // Fast, short-lived core-coloured sparks just ahead of the lens.
        for (int i = Fx.count(Math.round((12 + 4 * Math.round(charge)) * lensScale), 6); i > 0; i--) {
            // The 0.8 weight is below 1, so a few of these sparks can point slightly backwards.
            Vec3 drift = away(rnd)
                    .add(axis.scale(0.8))
                    .normalize();
            Fx.spark(lens.add(axis.scale(0.3 * lensScale)), drift.scale((0.9 + rnd.nextDouble() * 0.7) * lensScale),
                    5 + rnd.nextInt(3), 0.06f + 0.03f * over, palette.core(), 1.0f)
                    .gravity(0f).drag(0.72f).bounce(0f);
        }
        // Callers passing false get the same particles without a camera shake.
        if (shakes) rumble(lens, RUMBLE_FAR, (0.35f + 0.25f * charge) * lensScale, 10);
    }

    /** The effects where a beam ends, at full strength. */
    public static void landing(Vec3 at, Vec3 axis, BeamRenderer.Colours palette, float charge, double length, int tick, boolean melts) {
        landing(at, axis, palette, charge, length, tick, melts, 1f);
    }

    /**
     * The effects where a beam ends: sparks, melting smoke and embers if {@code melts}, and every
     * {@link #IMPACT_RING_EVERY} ticks an impact glow of {@link #impact} size. {@code theatre} scales the glows and,
     * squared, the chance of the particle effects.
     */
    public static void landing(Vec3 at, Vec3 axis, BeamRenderer.Colours palette, float charge, double reach, int tick, boolean melts, float theatre) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Squared distances avoid a square root: 64 blocks compares against 4096.
        if (at.distanceToSqr(camera) > EFFECTS_SEEN * EFFECTS_SEEN) return;
        RandomSource rnd = Fx.random();
        float over = LaserBeam.overcharge(charge);
        int hot = palette.heated(palette.body(), over);
        // The chance falls with the square of theatre: 0.5 gives a 25% chance for each effect, and
        // 1 or more always fires.
        float presence = theatre * theatre;
        // Sparks thrown back towards the source.
        if (presence >= 1f || rnd.nextFloat() < presence) {
            ShipBlockFx.sparks(at, axis.scale(-1), hot,
                    Fx.count(2 + Math.round(2f * charge), 1),
                    0.14 + 0.04 * charge, false, melts);
        }
        // Rising glowing smoke off a melting surface.
        if (melts && rnd.nextInt(2) == 0 && (presence >= 1f || rnd.nextFloat() < presence)) {
            Vec3 up = new Vec3((rnd.nextDouble() - 0.5) * 0.03, 0.04 + rnd.nextDouble() * 0.04, (rnd.nextDouble() - 0.5) * 0.03);
            Fx.smoke(at.add(axis.scale(-0.45)).add(away(rnd).scale(0.2)), up, 30 + rnd.nextInt(20),
                            0.25f + 0.06f * charge, SMOKE_SHADE, 0.4f)
                            .rise(0.0025f).glow(MELT_GLOW, 0.3f);
        }
        // Embers falling off a melting surface, more of them when overcharged.
        if (melts && rnd.nextFloat() < (0.5f + 0.5f * over) * presence) {
            // The backwards axis term outweighs the random part, so embers head back towards the
            // source.
            Vec3 life = away(rnd).add(axis.scale(-1.2)).normalize();
            Fx.mote(at.add(axis.scale(-0.1)), life.scale(0.12 + rnd.nextDouble() * 0.22), 20 + rnd.nextInt(16),
                    0.09f + 0.03f * over, EMBER_COLOUR, 1f).gravity(0.045f).drag(0.97f).settle();
        }

        // The glows below appear only on ticks 0, 8, 16 and so on; the particles above run every
        // tick.
        if (tick % IMPACT_RING_EVERY != 0) return;
        float imp = impact(reach);
        Fx.pulse(() -> at.add(axis.scale(-0.06)), axis.scale(-1).toVector3f(), 0.2f * theatre, imp * theatre, 10, hot, 0.5f, Fx.Sprite.GLOW);
        // A hot flash pulled towards the camera, sized by how near the end is to the eye.
        float near = RingBeams.nearEye(at) * theatre;
        // towardEye stops at half the gap, so the flash never reaches or passes the camera.
        Fx.pulse(() -> towardEye(at, 1.0 + 0.4 * charge), null, 0.5f * near, (1.0f + 0.4f * charge) * near, 4, palette.hot(), 0.7f, Fx.Sprite.GLOW);
    }

    /**
     * The effects after a beam stops, starting {@code after} ticks from now: a few rising motes for a cold end, or a
     * trail of smoke puffs and falling embers when {@code melted}.
     */
    public static void cooled(Vec3 at, Vec3 axis, int after, BeamRenderer.Colours palette, boolean melted) {
        RandomSource rnd = Fx.random();
        if (!melted) {
            for (int i = 0; i < COOL_MOTES; i++) {
                Vec3 rise = at.add(axis.scale(-0.3)).add((rnd.nextDouble() - 0.5) * 0.4, rnd.nextDouble() * 0.2, (rnd.nextDouble() - 0.5) * 0.4);
                int age = 20 + rnd.nextInt(12);
                // The position and age are drawn now; the motes appear 3 ticks apart, at after+1,
                // after+4 and after+7.
                Fx.later(after + 1 + i * 3, () -> Fx.mote(rise, new Vec3(0, 0.03, 0), age, 0.07f, palette.body(), 0.9f).gravity(0f).drag(0.97f));
            }
            return;
        }
        // Smoke puffs, each fainter than the one before.
        for (int i = 0; i < COOL_PUFFS; i++) {
            // Puff i fades to 1 − i/12: 1, 11/12 … 1/12, each 5 ticks after the last, the final
            // one at after+56.
            float life = 1f - i / (float) COOL_PUFFS;
            Vec3 rise = at.add(axis.scale(-0.4)).add((rnd.nextDouble() - 0.5) * 0.4, rnd.nextDouble() * 0.2, (rnd.nextDouble() - 0.5) * 0.4);
            Fx.later(after + 1 + i * 5, () -> Fx.smoke(rise, new Vec3(0, 0.03, 0), 50, 0.3f, SMOKE_SHADE, 0.4f * life)
                            .rise(0.002f));
        }
        for (int i = 0; i < COOL_DROPS; i++) {
            Vec3 drift = away(rnd).add(axis.scale(-1.2)).normalize().scale(0.08 + rnd.nextDouble() * 0.12);
            int age = 30 + rnd.nextInt(20);
            // All drops fall together at after+1, unlike the staggered puffs.
            Fx.later(after + 1, () -> Fx.mote(at.add(axis.scale(-0.1)), drift, age, 0.08f, EMBER_COLOUR, 1f)
                            .gravity(0.045f).drag(0.97f).settle());
        }
    }

    /** The palette for a beam colour; the rifle's colour, when not dark, gets the rifle palette. */
    public static BeamRenderer.Colours colours(int glint, boolean weak) {
        // The mask drops the alpha byte, so the rifle colour matches at any alpha.
        return (glint & 0xFFFFFF) == 0x47FFFA && !weak
                ? BeamRenderer.Colours.RIFLE
                : BeamRenderer.Colours.of(glint, weak);
    }

    /** A laser destroyed: flare, pulses, sparks, molten drops, smoke, a cool-down and a camera shake. */
    public static void destroyed(Vec3 lens, Vec3 axis, BeamRenderer.Colours palette, float lensScale) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        if (lens.distanceToSqr(camera) > EFFECTS_SEEN * EFFECTS_SEEN) return;
        RandomSource rnd = Fx.random();
        int hot = palette.heated(palette.body(), 0.6f);
        RingBeams.flare(() -> lens, 2.4f * lensScale, palette, 0.9f, 16);
        Fx.pulse(() -> lens, null, 0.4f * lensScale, 3.0f * lensScale, 10, palette.core(), 0.9f, Fx.Sprite.GLOW);
        Fx.pulse(() -> lens, null, 0.3f * lensScale, 2.2f * lensScale, 14, MELT_GLOW, 0.7f, Fx.Sprite.GLOW);
        ShipBlockFx.sparks(lens, axis.scale(-1), hot, Fx.count(MELT_SPARKS, 6), 0.32, false, true);
        // Molten drops thrown up and back, falling and settling.
        for (int i = Fx.count(MOLTEN_DROPS, MELT_PUFFS); i > 0; i--) {
            Vec3 dir = away(rnd).add(0, 0.7, 0).add(axis.scale(-0.4)).normalize();
            Fx.mote(lens.add(away(rnd).scale(0.5 * lensScale)), dir.scale((0.12 + rnd.nextDouble() * 0.3) * lensScale),
                            26 + rnd.nextInt(20), 0.09f + 0.05f * rnd.nextFloat(), EMBER_COLOUR, 1f)
                    .gravity(0.045f).drag(0.97f).settle();
        }
        for (int i = 0; i < MELT_PUFFS; i++) {
            Vec3 at = lens.add(away(rnd).scale(0.6 * lensScale));
            Fx.smoke(at, new Vec3(0, 0.03 + rnd.nextDouble() * 0.03, 0),
                            40 + rnd.nextInt(20), 0.45f * lensScale, SMOKE_SHADE, 0.5f)
                    .rise(0.002f).glow(MELT_GLOW, 0.3f);
        }
        // Starts 6 ticks later, so the cool-down follows the flare and smoke instead of
        // overlapping them.
        cooled(lens, axis, 6, palette, true);
        rumble(lens, RUMBLE_FAR, 0.7f * lensScale, 12);
    }

    /** A laser disabled: flare, a pulse, sparks along the beam's axis and a camera shake. */
    public static void disabled(Vec3 lens, Vec3 axis, BeamRenderer.Colours palette, float lensScale) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        if (lens.distanceToSqr(camera) > EFFECTS_SEEN * EFFECTS_SEEN) return;
        RandomSource rnd = Fx.random();
        int cold = palette.heated(palette.body(), 0.5f);
        RingBeams.flare(() -> lens, 2.0f * lensScale, palette, 0.8f, 14);
        Fx.pulse(() -> lens, null, 0.4f * lensScale, 2.6f * lensScale, 10, palette.core(), 0.85f, Fx.Sprite.GLOW);
        // Sparks spread along the axis around the lens.
        for (int i = Fx.count(LASER_SPARKS, 10); i > 0; i--) {
            Vec3 spawn = lens.add(axis.scale((rnd.nextDouble() - 0.5) * LASER_LENGTH * lensScale));
            Fx.spark(spawn, away(rnd).scale((0.15 + rnd.nextDouble() * 0.25) * lensScale), 10 + rnd.nextInt(8), 0.05f, cold, 0.95f)
                    .gravity(0.02f).drag(0.9f);
        }
        rumble(lens, RUMBLE_FAR, 0.4f * lensScale, 10);
    }

    /** The point {@code dist} from {@code from} towards the camera, but at most halfway to it. */
    static Vec3 towardEye(Vec3 from, double dist) {
        Vec3 toEye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(from);
        double gap = toEye.length();
        // The guard avoids dividing by zero when the camera sits on the point. Example: dist 1.4,
        // gap 2 moves 1 block.
        return gap < 1.0E-4 ? from : from.add(toEye.scale(Math.min(dist, gap * 0.5) / gap));
    }

    /** Shakes the camera if it is within {@code range} of {@code at}, weaker with distance. */
    static void rumble(Vec3 at, double range, float amp, int ticks) {
        double dist = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceTo(at);
        if (dist >= range) return;
        // The amplitude fades linearly: at 20 of 40 blocks half the strength is used.
        CameraShake.shakeFrom(at, 2.0D, amp * (float) (1.0 - dist / range), ticks);
    }

    /** A uniformly random direction on the unit sphere. */
    static Vec3 away(RandomSource rnd) {
        // A uniform height with a uniform angle gives a uniform spread on the sphere; max(0, …)
        // keeps rounding from giving sqrt a negative.
        double z = rnd.nextDouble() * 2 - 1;
        double t = rnd.nextDouble() * Math.PI * 2;
        double rr = Math.sqrt(Math.max(0, 1 - z * z));
        return new Vec3(Math.cos(t) * rr, z, Math.sin(t) * rr);
    }

}
