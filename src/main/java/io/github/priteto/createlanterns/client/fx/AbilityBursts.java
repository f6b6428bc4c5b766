package io.github.priteto.createlanterns.client.fx;

import io.github.priteto.createlanterns.client.anim.RingGestures;
import io.github.priteto.createlanterns.client.render.BeamRenderer;
import io.github.priteto.createlanterns.network.FxPayload;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/// Client-side bursts for ring abilities: beams, particles and camera shake,
/// picked by the payload's kind. Colours come off [LightBursts#colours].
final class AbilityBursts {
    private static final Vector3f UP = new Vector3f(0, 1, 0);

    /// Expose only draws a beam when the hand is at least this far from the subject.
    private static final double SHORTEST_BEAM = 1.5;

    private static final float GATHER_FLARE = 1.2f;

    /// Base colour of crumble dust.
    private static final int CRUMBLE_ASH = 0x3a3530;
    /// How far lit crumble dust leans toward the ring's colour.
    private static final float CRUMBLE_TINT = 0.45f;

    /**
     * Only static helpers; no instances.
     */
    private AbilityBursts() {
    }

    static boolean play(FxPayload fx, @Nullable Player caster) {
        // Returns false for kinds not drawn here and true for every kind handled.
        switch (fx.kind()) {
            case ERUPTION -> {
                // The caster's own eruption lands a couple of ticks late.
                if (caster != null) {
                    // The two-tick delay applies only when there is a caster. Without one the
                    // eruption draws at once.
                    Fx.later(2, () -> {
                        Fx.dark(fx.dark());
                        eruption(fx, caster);
                    });
                } else {
                    eruption(fx, null);
                }
            }
            case PLUNDER -> plunder(fx, caster);
            case CAGE_SLAM -> cageSlam(fx);
            case CAGE_STRUCK -> cageStruck(fx);
            case FIST -> fist(fx, caster);
            case WARD -> ward(fx);
            case EXCHANGE -> exchange(fx);
            case ENTHRALL -> enthrall(fx, caster);
            case EXPOSE -> expose(fx, caster);
            case STARBURST -> starburst(fx);
            case STAR_STRIKE -> starStrike(fx);
            case RISE -> rise(fx);
            case CRUMBLE -> crumble(fx);
            case REAP -> reap(fx, caster);
            case NIGHT_FALLS -> nightFalls(fx);
            case PURGE -> purge(fx, caster);
            case BLOOM -> bloom(fx);
            case SPROUT -> sprout(fx);
            case DAY_BREAKS -> dayBreaks(fx);
            case RED_RING_FORMS -> redRingForms(fx);
            case RED_RING_SLAM -> redRingSlam(fx);
            case ULTIMATE_GATHERS -> ultimateGathers(fx, caster);
            default -> {
                return false;
            }
        }
        return true;
    }

    /// A ground shock around the feet: claws raking outward, a flare on every
    /// living thing in range, embers, flame and ash.
    ///
    ///@param fx     feet position, radius in the scale, the ring's colour
    ///@param caster left out of the flares; `null` marks everything in range
    private static void eruption(FxPayload fx, @Nullable Player caster) {
        Vec3 centre = fx.at();
        int tint = fx.rgb();
        int ashen = hot(tint);
        // At least 1. This also keeps the distance / radius division below from being by zero.
        float radius = Math.max(1f, fx.scale());
        BeamRenderer.Colours beams = LightBursts.colours(fx);

        /// ── the seal: flare and ground shocks ──
        Vec3 floorAt = centre.add(0, 0.08, 0);
        Vec3 chest = centre.add(0, 1.0, 0);
        RingBeams.flare(() -> chest, 1.8f, beams, 0.6f, 10);
        // An inner shock in the heated colour out to the radius, then a wider, longer one to 1.3 ×
        // radius.
        Fx.pulse(() -> floorAt, UP, 0.4f, radius, 14, ashen, 0.95f, Fx.Sprite.SHOCK);
        Fx.pulse(() -> floorAt, UP, 0.4f, radius * 1.3f, 22, tint, 0.7f, Fx.Sprite.SHOCK);
        Fx.pulse(() -> chest, null, 0.3f, radius * 0.5f, 9, tint, 0.6f);

        /// ── the claws: strokes raking outward around the seal ──
        RandomSource rand = Fx.random();
        int strands = Fx.count(10, 4);
        float around = rand.nextFloat() * (float) Math.PI * 2;
        for (int i = 0; i < strands; i++) {
            // Strokes are evenly spaced around a random start. Each gets up to ±0.2 rad of jitter,
            // which is 0.4 * (-0.5..0.5).
            double ang = around + (float) i / strands * (float) Math.PI * 2
                    + (rand.nextDouble() - 0.5) * 0.4;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 begin = centre.add(out.scale(0.4)).add(0, 0.5, 0);
            // Each stroke ends between 0.75 and 1.0 of the radius from the centre.
            Vec3 end = centre.add(out.scale(radius * (0.75 + rand.nextDouble() * 0.25)))
                    .add(0, 0.15, 0);
            double rake = 0.6 + rand.nextDouble() * 0.7;
            // A stroke lasts 4 to 6 ticks, and its landing sparks are delayed by the same amount.
            int spanTicks = 4 + rand.nextInt(3);
            /// A stroke that arcs from the feet to its end over its life.
            RingBeams.bolt(t -> {
                // Fraction of the stroke from 0 to 1, held at 1 past spanTicks. The lift rake *
                // 4f(1 - f) is zero at both ends and equals rake at the midpoint: rake 1.0 lifts
                // the stroke 1 block at f = 0.5.
                double f = Math.clamp(t / spanTicks, 0, 1);
                return begin.lerp(end, f).add(0, rake * 4 * f * (1 - f), 0);
            }, 1.4, beams, RingBeams.SPURT, spanTicks);
            /// Each claw sparks where it lands.
            boolean already = Fx.pixeling();
            Fx.pixel(false);
            Fx.later(spanTicks, () -> {
                // The scheduled work runs after this call has returned, so it sets dark mode again
                // from the payload before drawing. The other delayed bursts do the same.
                Fx.dark(fx.dark());
                RingBeams.sparks(end, new Vec3(0, 1, 0).add(out.scale(0.5)), beams, 4, 0.12);
            });
            Fx.pixel(already);
        }

        /// ── marks: a flare on each living thing in range ──
        ClientLevel world = Minecraft.getInstance().level;
        if (world != null) {
            // The inflated box is a cube, not a sphere, so things in its corners are marked too.
            // The filter skips the caster; with a null caster it skips nobody.
            for (LivingEntity victim : world.getEntitiesOfClass(LivingEntity.class,
                    new AABB(centre, centre).inflate(radius),
                    e -> e != caster && e.isAlive())) {
                Vec3 at = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
                /// Nearer ones are struck first.
                int hitAt = 2 + (int) Math.round(3 * Math.min(1, victim.position().distanceTo(centre) / radius));
                Fx.later(hitAt, () -> {
                    Fx.dark(fx.dark());
                    RingBeams.flare(() -> at, 0.8f, beams, 0.4f, 8);
                });
            }
        }

        /// ── embers thrown out from the seal ──
        for (int i = Fx.count(56, 18); i > 0; i--) {
            double ang = rand.nextDouble() * (float) Math.PI * 2;
            double speed = 0.3 + rand.nextDouble() * 0.35;
            Vec3 vel = new Vec3(Math.cos(ang) * speed, 0.15 + rand.nextDouble() * 0.3,
                    Math.sin(ang) * speed);
            Vec3 begin = centre.add(Math.cos(ang) * 0.5,
                    0.6 + rand.nextDouble() * 0.8, Math.sin(ang) * 0.5);
            Fx.mote(begin, vel, 18 + rand.nextInt(16),
                    0.08f + rand.nextFloat() * 0.1f,
                    rand.nextInt(3) == 0 ? ashen : tint, 0.95f)
                    .sprite(Fx.Sprite.EMBER).gravity(0.035f).drag(0.94f).settle();
        }

        /// ── spurts of fire from the chest ──
        for (int i = Fx.count(14, 5); i > 0; i--) {
            double ang = rand.nextDouble() * (float) Math.PI * 2;
            double speed = 0.18 + rand.nextDouble() * 0.2;
            Fx.mote(chest, new Vec3(Math.cos(ang) * speed, rand.nextDouble() * 0.12,
                            Math.sin(ang) * speed), 12 + rand.nextInt(8),
                            0.35f + rand.nextFloat() * 0.3f, tint, 0.8f)
                    .sprite(rand.nextBoolean() ? Fx.Sprite.FLAME : Fx.Sprite.TONGUE)
                    .drag(0.88f);
        }

        /// ── ash rolls out ──
        for (int i = Fx.count(10, 3); i > 0; i--) {
            double ang = rand.nextDouble() * (float) Math.PI * 2;
            Fx.smoke(centre.add(Math.cos(ang) * radius * 0.4, 0.4,
                            Math.sin(ang) * radius * 0.4),
                    new Vec3(Math.cos(ang) * 0.05, 0.04, Math.sin(ang) * 0.05),
                    36 + rand.nextInt(20), 0.5f, 0x3a0a0a, 0.5f)
                    .rise(0.002f).grow(2.2f).glow(tint, 0.35f);
        }

        // Felt out to 1.5 × (radius + 2).
        shakeNear(centre, radius + 2, 0.2f, 8);
    }

    /// A grab at a point. A hit opens the beam to the hand and draws glints to it;
    /// a miss leaves a small flare and cinders drifting toward the hand.
    private static void plunder(FxPayload fx, @Nullable Player caster) {
        Vec3 at = fx.at();
        Vec3 held = fx.to();
        int tint = fx.rgb();
        int ashen = hot(tint);
        BeamRenderer.Colours beams = LightBursts.colours(fx);
        /// Relics follow the hand they were taken into, wherever it moves.
        Supplier<Vec3> grip = fist(caster, held);

        RandomSource rand = Fx.random();
        // A scale above 0.5 is a hit, anything else a miss.
        if (fx.scale() > 0.5f) {
            /// Hit: the beam, and glints rushing to the hand.
            RingBeams.open(() -> at, grip, beams, RingBeams.PLUNDER, caster);
            for (int i = Fx.count(6, 2); i > 0; i--) {
                Fx.mote(at.add(randomInBall(rand, 0.3)), randomInBall(rand, 0.08),
                        22, 0.12f, ashen, 0.95f).sprite(Fx.Sprite.GLINT)
                        .attract(grip, 0.06f).spin(0.3f);
            }
            return;
        }

        /// Miss: the hand shuts on nothing. A small flare at the grab and cinders.
        RingBeams.flare(() -> at, 1.4f, beams, 0.4f, 10);
        Fx.pulse(() -> at, null, 0.2f, 1.6f, 10, tint, 0.75f);
        for (int i = Fx.count(16, 6); i > 0; i--) {
            Fx.mote(at, randomInBall(rand, 0.25).add(0, 0.12, 0),
                    26 + rand.nextInt(10), 0.12f + rand.nextFloat() * 0.06f,
                    rand.nextBoolean() ? ashen : tint, 0.95f)
                    .sprite(rand.nextBoolean() ? Fx.Sprite.STAR : Fx.Sprite.GLINT)
                    .gravity(0.02f).drag(0.92f).attract(grip, 0.012f).spin(0.25f);
        }
    }

    /// The cage lands a few ticks late: ground shock, flare, sparks and dust along its rim.
    private static void cageSlam(FxPayload fx) {
        Vec3 floorAt = fx.at().add(0, 0.06, 0);
        int ashen = hot(fx.rgb());
        float radius = Math.max(1f, fx.scale());
        // Everything drawn here waits 4 ticks. The random source is fetched when the delayed work
        // runs.
        Fx.later(4, () -> {
            Fx.dark(fx.dark());
            Fx.pulse(() -> floorAt, UP, radius * 0.8f, radius * 1.8f, 12,
                    ashen, 0.9f, Fx.Sprite.SHOCK);
            RingBeams.flare(() -> floorAt.add(0, 1, 0), Math.min(2.4f, radius * 0.9f),
                    LightBursts.colours(fx), 0.5f, 8);
            RandomSource rand = Fx.random();
            for (int i = Fx.count(24, 8); i > 0; i--) {
                double ang = rand.nextDouble() * (float) Math.PI * 2;
                double speed = 0.2 + rand.nextDouble() * 0.3;
                Fx.spark(floorAt.add(Math.cos(ang) * radius, 0.1, Math.sin(ang) * radius),
                        new Vec3(Math.cos(ang) * speed, 0.08 + rand.nextDouble() * 0.12,
                                Math.sin(ang) * speed), 8 + rand.nextInt(8),
                        0.04f, rand.nextBoolean() ? ashen : fx.rgb(), 0.9f)
                        .gravity(0.04f).drag(0.9f);
            }
            for (int i = Fx.count(12, 4); i > 0; i--) {
                double ang = rand.nextDouble() * (float) Math.PI * 2;
                Fx.smoke(floorAt.add(Math.cos(ang) * radius, 0.15, Math.sin(ang) * radius),
                        new Vec3(Math.cos(ang) * 0.12, 0.02, Math.sin(ang) * 0.12),
                        26 + rand.nextInt(14), 0.35f, dustColour(rand), 0.5f)
                        .grow(2.0f).drag(0.9f);
            }
            shakeNear(floorAt, radius + 3, 0.12f, 6);
        });
    }

    /// Something strikes the cage: a small flare and sparks thrown back against
    /// the outward direction carried in the payload's `to`.
    private static void cageStruck(FxPayload fx) {
        Vec3 at = fx.at();
        // A `to` shorter than 0.01 counts as no direction. The sparks then fly back along -X, so a
        // zero vector is never normalized.
        Vec3 out = fx.to().lengthSqr() > 1.0e-4 ? fx.to().normalize() : new Vec3(1, 0, 0);
        int ashen = hot(fx.rgb());
        RingBeams.flare(() -> at, 0.8f, LightBursts.colours(fx), 0.4f, 6);
        RandomSource rand = Fx.random();
        for (int i = Fx.count(10, 4); i > 0; i--) {
            Vec3 vel = out.scale(-(0.12 + rand.nextDouble() * 0.15))
                    .add(randomInBall(rand, 0.08)).add(0, 0.05, 0);
            Fx.spark(at, vel, 6 + rand.nextInt(6),
                    0.035f, rand.nextBoolean() ? ashen : fx.rgb(), 0.95f)
                    .gravity(0.03f).drag(0.9f);
        }
    }

    /// A fist of light flies from the hand to the target and bursts there.
    private static void fist(FxPayload fx, @Nullable Player caster) {
        Supplier<Vec3> fromHand = caster != null ? RingEffects.follow(caster) : fx::at;
        // The start is read once, for the flying motes. The beam keeps following the hand.
        Vec3 from = fromHand.get();
        Vec3 to = fx.to();
        int tint = fx.rgb();
        int ashen = hot(tint);
        BeamRenderer.Colours beams = LightBursts.colours(fx);
        Vec3 way = to.subtract(from);
        // Flight time is one tick per 3 blocks, rounded up and held within 2..6. At 10 blocks:
        // ceil(3.33) = 4 ticks at 2.5 blocks per tick. At 30 blocks the cap of 6 gives 5 per tick.
        // At 1 block it is 2 ticks.
        int flightTicks = Math.max(2, Math.min(6, (int) Math.ceil(way.length() / 3.0)));
        // The way split into flightTicks equal steps. With drag 1 the motes below keep this speed,
        // so they reach `to` on the tick the impact fires.
        Vec3 stepVel = way.scale(1.0 / flightTicks);

        /// ── the beam and the fist in flight ──
        RingBeams.open(fromHand, () -> to, beams, RingBeams.FIST.opening(flightTicks), caster);
        // The motes live one tick past the flight so they are still there when the impact is
        // scheduled.
        Fx.mote(from, stepVel, flightTicks + 1, 1.8f, tint, 0.9f)
                .drag(1f).spin(0f).roll(0f);
        Fx.mote(from, stepVel, flightTicks + 1, 1.0f, ashen, 0.95f)
                .drag(1f).spin(0f);
        RandomSource rand = Fx.random();
        for (int i = 0; i < 6; i++) {
            Vec3 off = randomInBall(rand, 0.7);
            Fx.mote(from.add(off), stepVel, flightTicks + 1, 0.5f, tint, 0.8f)
                    .sprite(Fx.Sprite.SHARD).drag(1f).spin(0.2f);
        }

        /// ── impact ──
        Fx.later(flightTicks, () -> {
            Fx.dark(fx.dark());
            RingBeams.flare(() -> to, 1.6f, beams, 0.6f, 10);
            Fx.pulse(() -> to, null, 0.5f, 4.4f, 12, tint, 0.8f);
            RandomSource r = Fx.random();
            for (int i = Fx.count(32, 12); i > 0; i--) {
                Fx.spark(to, randomInBall(r, 0.45).add(way.normalize().scale(-0.12)),
                        8 + r.nextInt(10), 0.06f, r.nextBoolean() ? ashen : tint, 0.95f)
                        .gravity(0.03f).drag(0.92f);
            }
            for (int i = Fx.count(16, 6); i > 0; i--) {
                Fx.mote(to, randomInBall(r, 0.3), 12 + r.nextInt(8),
                        0.22f, tint, 0.9f).sprite(Fx.Sprite.SHARD)
                        .gravity(0.02f).drag(0.9f).spin(0.4f).settle();
            }
            shakeNear(to, 9, 0.2f, 7);
        });
    }

    /// A warded hit: a small flare and sparks thrown along the outward
    /// direction carried in the payload's `to`.
    private static void ward(FxPayload fx) {
        Vec3 at = fx.at();
        // Without a usable direction the sparks get only their random scatter and the small lift.
        Vec3 out = fx.to().lengthSqr() > 1.0e-4 ? fx.to().normalize() : Vec3.ZERO;
        BeamRenderer.Colours beams = LightBursts.colours(fx);

        // Sizes below 0.6 are raised to 0.6.
        float oval = Math.max(0.6f, fx.scale());
        RingBeams.flare(() -> at, 0.8f * oval, beams, 0.3f, 7);

        // Heated from the beam's body colour, not from the payload colour like the other bursts.
        int ashen = beams.heated(beams.body(), 0.5f);
        RandomSource rand = Fx.random();
        for (int i = Fx.count(6, 2); i > 0; i--) {
            Fx.spark(at.add(randomInBall(rand, 0.3)),
                    out.scale(0.14 + rand.nextDouble() * 0.1).add(randomInBall(rand, 0.05)).add(0, 0.05, 0),
                    10 + rand.nextInt(6), 0.04f, ashen, 0.95f).gravity(0.02f).drag(0.9f);
        }
    }

    /// A beam from the payload's `to` to its `at`, with a pulse, flare and motes
    /// where it arrives.
    private static void exchange(FxPayload fx) {
        Vec3 at = fx.at();
        Vec3 to = fx.to();
        int tint = fx.rgb();
        int ashen = hot(tint);
        float size = Math.max(0.6f, fx.scale());
        BeamRenderer.Colours beams = LightBursts.colours(fx);

        RingBeams.open(() -> to, () -> at, beams, RingBeams.EXCHANGE);
        Fx.pulse(() -> at, null, 0.1f, 1.4f * size, 10, tint, 0.85f);
        RingBeams.flare(() -> at, 1.2f * size, beams, 0.5f, 8);
        RandomSource rand = Fx.random();
        for (int i = Fx.count(18, 6); i > 0; i--) {
            Fx.mote(at.add(randomInBall(rand, size * 0.5)), randomInBall(rand, 0.12),
                    12 + rand.nextInt(8), 0.07f, rand.nextBoolean() ? ashen : tint, 0.9f)
                    .drag(0.88f);
        }
    }

    /// A beam from the hand to the subject, an inward pulse, and a quiet light
    /// rising over the subject.
    private static void enthrall(FxPayload fx, @Nullable Player caster) {
        Vec3 at = fx.at();
        int tint = fx.rgb();
        int ashen = hot(tint);
        float size = Math.max(0.6f, fx.scale());
        BeamRenderer.Colours beams = LightBursts.colours(fx);

        /// The flare arrives when the beam has reached them.
        RingBeams.open(fist(caster, fx.to()), () -> at, beams, RingBeams.ENTHRALL, caster);
        // Starts wide and shrinks to 0.2, so this pulse closes inward.
        Fx.pulse(() -> at, null, size * 1.4f, 0.2f, 12, tint, 0.8f);
        LightBursts.arrival(caster, fx, () -> RingBeams.flare(() -> at, size, beams, 0.3f, 10),
                Math.round(RingBeams.ENTHRALL.opens()));
        Vec3 top = at.add(0, size * 0.6 + 0.3, 0);
        RandomSource rand = Fx.random();
        for (int i = Fx.count(12, 4); i > 0; i--) {
            Fx.mote(top.add(randomInBall(rand, 0.3)), new Vec3(0, 0.03 + rand.nextDouble() * 0.03, 0),
                    22 + rand.nextInt(10), 0.12f, rand.nextBoolean() ? ashen : tint, 0.9f)
                    .sprite(rand.nextInt(3) == 0 ? Fx.Sprite.STAR : Fx.Sprite.GLOW)
                    .grow().drag(0.95f);
        }
    }

    /// A bright flare on the subject with light bars around it. The beam is
    /// skipped when the hand is too close.
    private static void expose(FxPayload fx, @Nullable Player caster) {
        Vec3 at = fx.at();
        int tint = fx.rgb();
        int ashen = hot(tint);
        float size = Math.max(0.6f, fx.scale());
        BeamRenderer.Colours beams = LightBursts.colours(fx);

        Supplier<Vec3> hand = fist(caster, fx.to());
        Vec3 start = hand.get();
        // A missing start or a hand closer than SHORTEST_BEAM draws no beam.
        boolean reaches = start != null && start.distanceTo(at) >= SHORTEST_BEAM;
        if (reaches) {
            RingBeams.open(hand, () -> at, beams, RingBeams.EXPOSE, caster);
        }
        /// The flare waits for the beam to land.
        LightBursts.arrival(reaches ? caster : null, fx,
                () -> RingBeams.flare(() -> at, Math.min(3.2f, size * 1.4f), beams, 0.8f, 12),
                Math.round(RingBeams.EXPOSE.opens()));

        /// ── light bars around the subject ──
        RandomSource rand = Fx.random();
        int bars = Fx.count(10, 6);
        for (int i = 0; i < bars; i++) {
            // Bars are spread evenly around a full turn, each with up to 0.3 rad of jitter. Ten
            // bars are 36° apart, alternating hot and plain.
            Fx.mote(at, Vec3.ZERO, 14, 1.1f * size, i % 2 == 0 ? ashen : tint, 0.6f)
                    .sprite(Fx.Sprite.RAY)
                    .roll((float) i / bars * (float) Math.PI * 2 + rand.nextFloat() * 0.3f)
                    .spin(0.02f).grow();
        }
    }

    /// A star thrown on an arc that lands on the target after the scale's number
    /// of ticks, leaving glints along the way.
    private static void starburst(FxPayload fx) {
        Vec3 at = fx.at();
        Vec3 to = fx.to();
        int tint = fx.rgb();
        int ashen = hot(tint);
        // At least 2 ticks. The scale is rounded to whole ticks.
        int ticks = Math.max(2, Math.round(fx.scale()));
        float gravity = 0.06f;
        Vec3 delta = to.subtract(at);
        // Launch speed chosen so that gravity brings the star down on the target.
        double vy = (delta.y + gravity * ticks * (ticks + 1) / 2.0) / ticks;
        Vec3 vel = new Vec3(delta.x / ticks, vy, delta.z / ticks);

        /// ── the star in flight ──
        Fx.mote(at, vel, ticks + 1, 0.4f, ashen, 0.95f)
                .sprite(Fx.Sprite.STAR).gravity(gravity).drag(1f).spin(0.35f);

        /// The beam follows the same arc.
        RingBeams.bolt(age -> new Vec3(at.x + vel.x * age,
                at.y + vel.y * age - gravity * age * (age + 1) / 2,
                at.z + vel.z * age), 1.2, LightBursts.colours(fx), RingBeams.STAR, ticks);

        /// ── a glint at each tick's point on the arc ──
        for (int i = 1; i < ticks; i++) {
            // The height reached after i ticks on the same arc. Glints go only on the inner
            // points, 1 to ticks - 1, so none doubles the start or the landing.
            double dropped = vy * i - gravity * i * (i + 1) / 2;
            Vec3 pos = new Vec3(at.x + vel.x * i, at.y + dropped, at.z + vel.z * i);
            Fx.later(i, () -> {
                Fx.dark(fx.dark());
                Fx.mote(pos, new Vec3(0, -0.01, 0), 10 + Fx.random().nextInt(6),
                        0.09f, Fx.random().nextBoolean() ? ashen : tint, 0.85f)
                        .sprite(Fx.Sprite.GLINT).spin(0.2f);
            });
        }
    }

    /// Where a star lands: flare, pulse, scattered sparks, and stars thrown up.
    private static void starStrike(FxPayload fx) {
        Vec3 at = fx.at();
        int tint = fx.rgb();
        int ashen = hot(tint);
        float size = Math.max(0.6f, fx.scale());
        BeamRenderer.Colours beams = LightBursts.colours(fx);

        RingBeams.flare(() -> at, 0.6f * size, beams, 0.5f, 10);
        Fx.pulse(() -> at, null, 0.2f, 1.8f * size, 10, tint, 0.8f);
        RingBeams.scatter(at, beams, 10, 0.24);

        /// ── stars and glints thrown up, falling back ──
        RandomSource rand = Fx.random();
        for (int i = Fx.count(18, 6); i > 0; i--) {
            Vec3 vel = randomInBall(rand, 0.3).add(0, 0.12, 0);
            Fx.mote(at, vel, 24 + rand.nextInt(12),
                            0.14f + rand.nextFloat() * 0.08f, rand.nextBoolean() ? ashen : tint, 0.95f)
                    .sprite(rand.nextBoolean() ? Fx.Sprite.STAR : Fx.Sprite.GLINT)
                    .gravity(0.015f).drag(0.93f).spin(0.25f);
        }
    }

    /// A pulse at the feet, flames licking up and wisps along a column.
    ///
    ///@param fx feet position, column height in the scale
    private static void rise(FxPayload fx) {
        Vec3 feet = fx.at();
        int tint = fx.rgb();
        float amount = Math.max(1f, fx.scale());
        Vec3 floorAt = feet.add(0, 0.06, 0);

        /// ── a pulse of the ring's own colour ──
        Fx.pulse(() -> floorAt, UP, 0.2f, 1.8f, 16, tint, 0.9f, Fx.Sprite.SHOCK);

        RandomSource rand = Fx.random();
        /// ── flames licking up around the feet ──
        for (int i = Fx.count(16, 6); i > 0; i--) {
            double ang = rand.nextDouble() * (float) Math.PI * 2;
            double off = 0.2 + rand.nextDouble() * 0.5;
            Fx.mote(feet.add(Math.cos(ang) * off, 0.05, Math.sin(ang) * off),
                    new Vec3(0, 0.05 + rand.nextDouble() * 0.06, 0),
                    14 + rand.nextInt(10), 0.3f + rand.nextFloat() * 0.3f, tint, 0.9f)
                    .sprite(rand.nextBoolean() ? Fx.Sprite.FLAME : Fx.Sprite.TONGUE)
                    .drag(0.92f);
        }

        /// ── wisps rising along the column ──
        for (int i = Fx.count(10, 4); i > 0; i--) {
            Fx.mote(feet.add(randomInBall(rand, 0.5)).add(0, rand.nextDouble() * amount, 0),
                    new Vec3(0, 0.04, 0), 30 + rand.nextInt(14),
                    0.35f, tint, 0.8f).sprite(Fx.Sprite.WISP)
                    .grow().spin(0.1f).drag(0.95f);
        }
    }

    /// Dust settling and wisps drifting off along a column.
    ///
    ///@param fx feet position, column height in the scale
    private static void crumble(FxPayload fx) {
        Vec3 feet = fx.at();
        int tint = fx.rgb();
        float amount = Math.max(1f, fx.scale());
        /// Plain ash when dark, otherwise tinted toward the ring's colour.
        int dust = fx.dark() ? CRUMBLE_ASH
                : Spectrum.Palette.mix(CRUMBLE_ASH, tint, CRUMBLE_TINT);
        RandomSource rand = Fx.random();

        /// ── dust settling along the column ──
        for (int i = Fx.count(14, 5); i > 0; i--) {
            Fx.smoke(feet.add(randomInBall(rand, 0.4)).add(0, rand.nextDouble() * amount, 0),
                    new Vec3(0, -0.02, 0), 30 + rand.nextInt(16),
                    0.3f + rand.nextFloat() * 0.2f, dust, 0.6f)
                    .grow(1.6f).drag(0.93f);
        }
        /// ── wisps drifting off ──
        for (int i = Fx.count(10, 4); i > 0; i--) {
            Vec3 at = feet.add(randomInBall(rand, 0.4)).add(0, rand.nextDouble() * amount, 0);
            Fx.mote(at, randomInBall(rand, 0.03).add(0, 0.03, 0), 24,
                    0.25f, tint, 0.8f).sprite(Fx.Sprite.WISP)
                    .grow().drag(0.95f);
        }
    }

    /// A crescent of wisps around the target, then wisps drawn to the hand.
    ///
    ///@param fx target position, hand fallback in `to`, a scale above 0.5 for a whole reap
    private static void reap(FxPayload fx, @Nullable Player caster) {
        Vec3 at = fx.at();
        Vec3 held = fx.to();
        int tint = fx.rgb();
        // A scale above 0.5 marks a whole reap. It picks the wider beam, the bigger flare, more
        // wisps and the closing pulse.
        boolean all = fx.scale() > 0.5f;
        BeamRenderer.Colours beams = LightBursts.colours(fx);
        Supplier<Vec3> grip = fist(caster, held);

        /// ── the sickle: a crescent drawn two marks per tick ──
        RandomSource rand = Fx.random();
        float start = rand.nextFloat() * (float) Math.PI * 2;
        // Nine marks 0.35 rad apart cover 2.8 rad of the circle. Each mark sits 0.06 lower than
        // the last, from 0.3 down to -0.18.
        for (int i = 0; i < 9; i++) {
            float ang = start + i * 0.35f;
            Vec3 arc = at.add(Mth.cos(ang) * 1.2, 0.3 - i * 0.06, Mth.sin(ang) * 1.2);
            // Integer division pairs the marks: ticks 1, 1, 2, 2, … and the ninth alone at tick 5.
            int delay = i / 2;
            Fx.later(1 + delay, () -> {
                Fx.dark(fx.dark());
                Fx.mote(arc, Vec3.ZERO, 8, 0.7f, tint, 0.9f)
                        .sprite(Fx.Sprite.WISP).roll(ang).spin(0.15f);
            });
        }

        /// ── the gleaning: the beam to the hand and wisps drawn along it ──
        RingBeams.open(() -> at, grip, beams,
                all ? RingBeams.WHOLE_REAP : RingBeams.REAP, caster);
        RingBeams.flare(() -> at, all ? 2.2f : 1.3f, beams, all ? 0.8f : 0.5f, 12);
        for (int i = Fx.count(all ? 30 : 16, 6); i > 0; i--) {
            Fx.mote(at.add(randomInBall(rand, 0.5)), randomInBall(rand, 0.1).add(0, 0.06, 0),
                    30, 0.16f + rand.nextFloat() * 0.1f, tint, 0.9f)
                    .sprite(Fx.Sprite.WISP)
                    .attract(grip, 0.02f + rand.nextFloat() * 0.02f).drag(0.9f).spin(0.3f);
        }

        if (all) {
            Fx.pulse(() -> at, null, 0.3f, 2.6f, 12, tint, 0.85f);
        }
    }

    /// Night falls around the feet: flash, shocks, rising flame, a tide along the
    /// ground and a second shock ten ticks later.
    ///
    ///@param fx feet position, radius in the scale (at least 4)
    private static void nightFalls(FxPayload fx) {
        Vec3 feet = fx.at();
        int tint = fx.rgb();
        // The radius is never less than 4 blocks.
        float reach = Math.max(4f, fx.scale());
        Vec3 floorAt = feet.add(0, 0.1, 0);

        Vec3 core = feet.add(0, 1.2, 0);
        Fx.flash(() -> core, 6f, 26, tint, 0.95f);

        /// ── ground shocks ──
        Fx.pulse(() -> floorAt, UP, 1f, reach, 30, tint, 0.95f, Fx.Sprite.SHOCK);
        Fx.pulse(() -> floorAt, UP, 1f, reach * 0.6f, 20, tint, 0.9f, Fx.Sprite.SHOCK);
        Fx.pulse(() -> core, null, 0.5f, reach * 0.5f, 18, tint, 0.7f);

        /// ── flame rising around the feet ──
        RandomSource rand = Fx.random();
        for (int i = Fx.count(48, 16); i > 0; i--) {
            double ang = rand.nextDouble() * (float) Math.PI * 2;
            double rr = 1 + rand.nextDouble() * 2.5;
            Fx.mote(feet.add(Math.cos(ang) * rr, 0.1, Math.sin(ang) * rr),
                    new Vec3(Math.cos(ang) * 0.05, 0.12 + rand.nextDouble() * 0.15,
                            Math.sin(ang) * 0.05),
                    20 + rand.nextInt(16), 0.6f + rand.nextFloat() * 0.6f, tint, 0.95f)
                    .sprite(rand.nextBoolean() ? Fx.Sprite.FLAME : Fx.Sprite.TONGUE)
                    .drag(0.93f);
        }

        /// ── a tide creeping along the ground, low and fast ──
        for (int i = Fx.count(40, 12); i > 0; i--) {
            double ang = rand.nextDouble() * (float) Math.PI * 2;
            double speed = 0.4 + rand.nextDouble() * 0.5;
            Fx.mote(floorAt, new Vec3(Math.cos(ang) * speed, 0.02, Math.sin(ang) * speed),
                    30 + rand.nextInt(20), 0.5f + rand.nextFloat() * 0.5f, tint, 0.85f)
                    .sprite(Fx.Sprite.WISP).drag(0.95f).grow();
        }

        /// ── a second shock at ten ticks ──
        Fx.later(10, () -> {
            Fx.dark(fx.dark());
            Fx.pulse(() -> floorAt, UP, 2f, reach * 1.05f, 34, tint, 0.8f,
                    Fx.Sprite.SHOCK);
        });

        shakeNear(feet, reach, 0.6f, 30);
    }

    /// A beam from the hand to the target, which bursts into rays of its colour
    /// and white once the beam arrives.
    private static void purge(FxPayload fx, @Nullable Player caster) {
        Vec3 target = fx.to();
        int tint = fx.rgb();
        int ashen = hot(tint);
        BeamRenderer.Colours beams = LightBursts.colours(fx);

        Supplier<Vec3> hand = fist(caster, fx.at());
        RingBeams.open(hand, () -> target, beams, RingBeams.PURGE, caster);

        // The burst waits for the beam's opening time, rounded to whole ticks.
        Fx.later(Math.round(RingBeams.PURGE.opens()), () -> {
            Fx.dark(fx.dark());
            RingBeams.flare(() -> target, 1.8f, beams, 0.8f, 10);
            RandomSource rand = Fx.random();
            int rays = Fx.count(8, 4);
            for (int i = 0; i < rays; i++) {
                // Rays alternate between the heated tint and white.
                Fx.mote(target, Vec3.ZERO, 12, 1.0f, i % 2 == 0 ? ashen : 0xffffff, 0.7f)
                        .sprite(Fx.Sprite.RAY)
                        .roll((float) i / rays * (float) Math.PI * 2 + rand.nextFloat() * 0.2f)
                        .spin(0.02f).grow();
            }
        });
    }

    /// Shocks of the ring's colour and green across the ground, with spores rising from it.
    ///
    ///@param fx ground position, spread radius in the scale
    private static void bloom(FxPayload fx) {
        Vec3 floorAt = fx.at().add(0, 0.06, 0);
        int tint = fx.rgb();
        int ashen = hot(tint);
        int soft = 0x9cf29a;
        float reach = Math.max(1f, fx.scale());

        /// ── shocks and a soft flash ──
        Fx.pulse(() -> floorAt, UP, 0.5f, reach, 26, tint, 0.8f, Fx.Sprite.SHOCK);
        Fx.pulse(() -> floorAt, UP, 0.5f, reach * 0.7f, 20, soft, 0.6f, Fx.Sprite.SHOCK);
        Fx.flash(() -> floorAt.add(0, 1, 0), 1.8f, 14, ashen, 0.7f);

        /// ── spores rising slowly from the ground in reach ──
        RandomSource rand = Fx.random();
        for (int i = Fx.count(40, 14); i > 0; i--) {
            double ang = rand.nextDouble() * (float) Math.PI * 2;
            // The square root spreads points evenly over the disc's area rather than crowding them
            // at the centre.
            double rr = Math.sqrt(rand.nextDouble()) * reach;
            Fx.mote(floorAt.add(Math.cos(ang) * rr, 0, Math.sin(ang) * rr),
                    new Vec3(0, 0.03 + rand.nextDouble() * 0.05, 0),
                    30 + rand.nextInt(20), 0.08f + rand.nextFloat() * 0.06f,
                    rand.nextInt(3) == 0 ? soft : rand.nextBoolean() ? ashen : tint, 0.85f)
                    .sprite(rand.nextInt(3) == 0 ? Fx.Sprite.STAR : Fx.Sprite.GLOW)
                    .grow().flutter(0.003f).drag(0.96f);
        }
    }

    /// A few rising motes and one glint over a sprouting spot.
    private static void sprout(FxPayload fx) {
        Vec3 at = fx.at().add(0, 0.3, 0);
        int tint = fx.rgb();
        int soft = 0x9cf29a;

        RandomSource rand = Fx.random();
        for (int i = Fx.count(5, 2); i > 0; i--) {
            Fx.mote(at.add(randomInBall(rand, 0.35)),
                    new Vec3(0, 0.03 + rand.nextDouble() * 0.03, 0),
                    20 + rand.nextInt(10), 0.07f, rand.nextBoolean() ? soft : tint, 0.85f)
                    .grow().drag(0.95f);
        }
        /// One glint on top.
        Fx.mote(at.add(0, 0.3, 0), Vec3.ZERO, 14, 0.16f, 0xffffff, 0.9f)
                .sprite(Fx.Sprite.GLINT).spin(0.2f).grow();
    }

    /// Day breaks around the feet: flare, flash, white and gold shocks, rays,
    /// rising embers and a second shock ten ticks later.
    ///
    ///@param fx feet position, radius in the scale (at least 4)
    private static void dayBreaks(FxPayload fx) {
        Vec3 feet = fx.at();
        int tint = fx.rgb();
        int ashen = hot(tint);
        int warm = 0xfff2c0;
        float reach = Math.max(4f, fx.scale());
        Vec3 floorAt = feet.add(0, 0.1, 0);

        RingBeams.flare(() -> feet.add(0, 1.2, 0), 6f, LightBursts.colours(fx), 1f, 24);

        Vec3 core = feet.add(0, 1.2, 0);
        Fx.flash(() -> core.add(0, 1, 0), 5f, 34, warm, 0.6f);

        /// ── ground shocks ──
        Fx.pulse(() -> floorAt, UP, 1f, reach, 26, 0xffffff, 0.95f, Fx.Sprite.SHOCK);
        Fx.pulse(() -> floorAt, UP, 1f, reach * 0.6f, 18, warm, 0.9f, Fx.Sprite.SHOCK);

        /// ── rays from the chest ──
        RandomSource rand = Fx.random();
        int rays = Fx.count(18, 10);
        for (int i = 0; i < rays; i++) {
            Fx.mote(core, Vec3.ZERO, 24, 4.0f, i % 2 == 0 ? 0xffffff : warm, 0.75f)
                    .sprite(Fx.Sprite.RAY)
                    .roll((float) i / rays * (float) Math.PI * 2 + rand.nextFloat() * 0.2f)
                    .spin(0.008f).grow();
        }

        /// ── warm embers rising from the ground ──
        for (int i = Fx.count(60, 20); i > 0; i--) {
            double ang = rand.nextDouble() * (float) Math.PI * 2;
            // Same even spread over the disc, out to 0.6 of the reach.
            double rr = Math.sqrt(rand.nextDouble()) * reach * 0.6;
            Fx.mote(floorAt.add(Math.cos(ang) * rr, 0, Math.sin(ang) * rr),
                    new Vec3(0, 0.08 + rand.nextDouble() * 0.1, 0),
                    30 + rand.nextInt(20), 0.1f + rand.nextFloat() * 0.1f,
                    rand.nextBoolean() ? ashen : 0xffffff, 0.9f)
                    .sprite(rand.nextInt(4) == 0 ? Fx.Sprite.STAR : Fx.Sprite.GLOW)
                    .grow().drag(0.96f);
        }

        /// ── a second shock at ten ticks ──
        Fx.later(10, () -> {
            Fx.dark(fx.dark());
            Fx.pulse(() -> floorAt, UP, 2f, reach * 1.05f, 30, warm, 0.7f,
                    Fx.Sprite.SHOCK);
        });

        shakeNear(feet, reach, 0.35f, 20);
    }

    /// The red ring forms around the feet: flash, shocks, rays, embers and a
    /// second shock ten ticks later.
    ///
    ///@param fx feet position, radius in the scale (at least 4)
    private static void redRingForms(FxPayload fx) {
        Vec3 feet = fx.at();
        int tint = fx.rgb();
        int ashen = hot(tint);
        float amount = Math.max(4f, fx.scale());
        Vec3 floorAt = feet.add(0, 0.1, 0);

        Vec3 core = feet.add(0, 1.2, 0);
        Fx.flash(() -> core, 8f, 24, ashen, 0.95f);

        /// ── ground shocks ──
        Fx.pulse(() -> floorAt, UP, 1f, amount, 26, tint, 0.95f, Fx.Sprite.SHOCK);
        Fx.pulse(() -> floorAt, UP, 1f, amount * 0.6f, 18, ashen, 0.9f, Fx.Sprite.SHOCK);

        /// ── rays from the chest, every fourth one dark ──
        RandomSource rand = Fx.random();
        int rays = Fx.count(16, 8);
        for (int i = 0; i < rays; i++) {
            // Every fourth ray (i = 3, 7, 11, …) is dark red.
            Fx.mote(core, Vec3.ZERO, 22, 3.5f, i % 4 == 3 ? 0x300000 : tint, 0.75f)
                    .sprite(Fx.Sprite.RAY)
                    .roll((float) i / rays * (float) Math.PI * 2).spin(0.04f).grow();
        }

        /// ── embers rising from the ground ──
        for (int i = Fx.count(50, 16); i > 0; i--) {
            double ang = rand.nextDouble() * (float) Math.PI * 2;
            // Same even spread over the disc, out to half the radius.
            double rr = Math.sqrt(rand.nextDouble()) * amount * 0.5;
            Fx.mote(floorAt.add(Math.cos(ang) * rr, 0, Math.sin(ang) * rr),
                    new Vec3(0, 0.06 + rand.nextDouble() * 0.08, 0),
                    30 + rand.nextInt(20), 0.12f + rand.nextFloat() * 0.1f,
                    rand.nextBoolean() ? ashen : tint, 0.9f)
                    .sprite(rand.nextInt(3) == 0 ? Fx.Sprite.SPARK : Fx.Sprite.GLOW)
                    .grow().drag(0.96f);
        }

        /// ── a second shock at ten ticks ──
        Fx.later(10, () -> {
            Fx.dark(fx.dark());
            Fx.pulse(() -> floorAt, UP, 2f, amount * 1.05f, 30, tint, 0.7f,
                    Fx.Sprite.SHOCK);
        });

        shakeNear(feet, amount, 0.4f, 20);
    }

    /// A slam into the ground: flare, shock, dust and cinders.
    ///
    ///@param fx impact point, size in the scale
    private static void redRingSlam(FxPayload fx) {
        Vec3 impact = fx.at();
        float reach = Math.max(1f, fx.scale());
        BeamRenderer.Colours beams = LightBursts.colours(fx);
        int tint = fx.rgb();
        int ashen = beams.heated(beams.body(), 0.5f);

        Vec3 floorAt = impact.add(0, 0.08, 0);

        /// ── the blow ──
        RingBeams.flare(() -> floorAt.add(0, 0.5, 0), Math.min(3.2f, reach * 2), beams, 0.5f, 8);
        Fx.pulse(() -> floorAt, UP, 0.5f, reach * 3, 14, tint, 0.9f, Fx.Sprite.SHOCK);
        /// ── crater dust + cinders erupting where it lands ──
        RandomSource rand = Fx.random();
        for (int i = Fx.count(16, 6); i > 0; i--) {
            double ang = rand.nextDouble() * (float) Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Fx.mote(floorAt.add(out.scale(0.3 * reach)), out.scale(0.15 + rand.nextDouble() * 0.15)
                            .add(0, 0.1 + rand.nextDouble() * 0.15, 0),
                    16 + rand.nextInt(12), 0.25f + rand.nextFloat() * 0.25f,
                    dustColour(rand), 0.8f).sprite(Fx.Sprite.SMOKE)
                    .grow().drag(0.9f);
        }
        for (int i = Fx.count(10, 4); i > 0; i--) {
            double ang = rand.nextDouble() * (float) Math.PI * 2;
            double speed = 0.2 + rand.nextDouble() * 0.12;
            Fx.spark(floorAt.add(0, 0.1, 0),
                    new Vec3(Math.cos(ang) * speed, 0.22 + rand.nextDouble() * 0.2, Math.sin(ang) * speed),
                    12 + rand.nextInt(8), 0.05f, ashen, 0.95f).gravity(0.03f).drag(0.92f);
        }

        shakeNear(impact, 10, 0.25f, 8);
    }

    /// The charge-up of an ultimate. Without a caster only a flare shows at the
    /// point; with one, a charging beam and motes drawn in for the scale's number
    /// of ticks, for as long as the caster keeps gathering.
    private static void ultimateGathers(FxPayload fx, @Nullable Player caster) {
        BeamRenderer.Colours beams = LightBursts.colours(fx);

        if (caster == null) {
            Vec3 at = fx.at();
            // Flare size is a fifth of the scale, held within 2..6. Scale 20 gives 4; scale 5
            // would give 1 and is raised to 2.
            RingBeams.flare(() -> at, Mth.clamp(fx.scale() * 0.2f, 2, 6), beams, 1f, 16);
            return;
        }
        // At least one tick, so progress never divides by zero.
        int ticks = Math.max(1, Math.round(fx.scale()));
        int rgb = fx.rgb();
        boolean dark = fx.dark();

        // The charge follows the caster's interpolated position at 0.6 of their height.
        RingBeams.charge(() -> caster.getPosition(partialTick()).add(0, caster.getBbHeight() * 0.6, 0),
                beams, ticks, 1.2f, 1f, !dark,
                time -> caster.isAlive() && (time <= 2 || RingGestures.gathering(caster)));
        gatherStep(caster, rgb, dark, 0, ticks);
    }

    /// One tick of the gather; reschedules itself while the caster is alive and
    /// still gathering.
    private static void gatherStep(Player caster, int rgb, boolean dark, int tick, int ticks) {
        // Stops after ticks + 2 steps, when the caster dies, or once the caster stops gathering
        // past tick 2. This check must match the charge condition in ultimateGathers, or the beam
        // and the motes end at different times. Reads as a || b || (c && d).
        if (tick >= ticks + 2 || !caster.isAlive() || tick > 2 && !RingGestures.gathering(caster)) {
            return;
        }
        Fx.dark(dark);
        // Progress from 0 to 1 over the gather. It stays at 1 for the two extra steps after
        // `ticks`.
        float f = Math.min(1f, (float) tick / ticks);
        Vec3 feet = caster.position();
        int ashen = dark ? rgb : hot(rgb);
        RandomSource rand = Fx.random();

        /// More motes, from closer in, as the gather goes on.
        double ring = 6 - f * 4;
        int count = Fx.count(Math.round(3 + f * 6), 2);
        for (int i = 0; i < count; i++) {
            double ang = rand.nextDouble() * (float) Math.PI * 2;
            Vec3 at = feet.add(Math.cos(ang) * ring, 0.2 + rand.nextDouble() * 2.0, Math.sin(ang) * ring);
            Fx.mote(at, Vec3.ZERO, 18, dark ? 0.3f : 0.12f,
                            rand.nextBoolean() ? ashen : rgb, 0.9f)
                    .sprite(dark ? Fx.Sprite.WISP : Fx.Sprite.GLOW)
                    .attract(() -> caster.position().add(0, caster.getBbHeight() * 0.6, 0),
                            0.04f + f * 0.04f)
                    .drag(0.86f);
        }
        if (tick % 4 == 0) {
            Vec3 floorAt = feet.add(0, 0.08, 0);
            // This pulse runs from just outside the current mote ring in to 0.6, and grows
            // brighter as the gather goes on.
            Fx.pulse(() -> floorAt, UP, (float) ring + 1, 0.6f, 14, rgb,
                    0.6f + f * 0.3f, Fx.Sprite.SHOCK);
        }
        /// The shake grows with the gather.
        if (tick % 6 == 0) {
            shakeNear(feet, 10, 0.05f + f * 0.15f, 6);
        }
        // Dark mode is set and cleared within each step. The next step, run a tick later, sets it
        // again from its own argument.
        Fx.dark(false);
        // Runs again one tick later. The guard above is the only way the chain ends.
        Fx.later(1, () -> gatherStep(caster, rgb, dark, tick + 1, ticks));
    }

    private static float partialTick() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
    }

    /// Camera shake that fades with the camera's distance and is gone beyond
    /// one and a half times the radius.
    private static void shakeNear(Vec3 at, double radius, float strength, int ticks) {
        double dist = Minecraft.getInstance().gameRenderer.getMainCamera()
                .getPosition().distanceTo(at);
        // The shake falls off linearly and is gone at 1.5 × radius. With radius 10 and the camera
        // 5 away: 1 - 5/15 ≈ 0.67 of the strength. The max(1, …) keeps a tiny radius from dividing
        // by near zero.
        float felt = (float) (strength * Math.clamp(1.0 - dist / Math.max(1.0, radius * 1.5), 0, 1));
        // Shakes too weak to notice are dropped.
        if (felt > 0.01f) {
            CameraShake.shake(felt, ticks);
        }
    }

    /// Follows the caster's hand, or stays at the given point without a caster.
    ///
    ///@param otherwise position to park at
    private static Supplier<Vec3> fist(@Nullable Player caster, Vec3 otherwise) {
        // Without a caster the supplier always returns `otherwise`.
        return caster != null ? RingEffects.follow(caster) : () -> otherwise;
    }

    /// Pushes a colour toward white.
    private static int hot(int rgb) {
        // Mixes 55% of the way toward white.
        return Spectrum.Palette.mix(rgb, 0xffffff, 0.55f);
    }

    /// A random earthy dust colour.
    private static int dustColour(RandomSource rand) {
        // A random blend between the two dust colours.
        return Spectrum.Palette.mix(0x6e5c48, 0x8a8580, rand.nextFloat());
    }

    /// A random point in a ball around the origin.
    ///@param spread radius
    private static Vec3 randomInBall(RandomSource rand, double spread) {
        // Rejection sampling: draw in the cube and keep only points inside the unit ball. About
        // 52% of tries (π/6) are kept. The result is even over the ball's volume, then scaled by
        // spread.
        double x, y, z;
        do {
            x = rand.nextDouble() * 2 - 1;
            y = rand.nextDouble() * 2 - 1;
            z = rand.nextDouble() * 2 - 1;
        } while (x * x + y * y + z * z > 1);
        return new Vec3(x * spread, y * spread, z * spread);
    }
}
