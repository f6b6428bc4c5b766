package io.github.priteto.createlanterns.client.fx;

import io.github.priteto.createlanterns.calling.ship.CorpsFitting;
import io.github.priteto.createlanterns.calling.ship.LightStripBlock;
import io.github.priteto.createlanterns.calling.ship.SeveredConduitBlock;
import io.github.priteto.createlanterns.calling.ship.ShipFx;
import io.github.priteto.createlanterns.calling.ship.ShipSpace;
import io.github.priteto.createlanterns.calling.ship.ThrusterBlock;
import io.github.priteto.createlanterns.calling.ship.ThrusterBlockEntity;
import io.github.priteto.createlanterns.client.sound.ThrusterSound;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client half of {@link ShipFx}: the particles and sounds of ship fittings — an arcing severed
 * conduit, a flickering light strip, a sputtering thruster, and the plume of a firing thruster.
 *
 * <p>The fits are driven by the world {@code gameTime} and the block position, so no block state
 * beyond the block itself is needed.
 *
 * <p><strong>Render thread only</strong> (particles and sounds).
 */
public final class ShipBlockFx implements ShipFx.Client {
    private static final int WARM = 0xFFE6B0;
    private static final int EMBER = 0xFF8A30;
    /** The most thruster sounds playing at once. */
    private static final int ROARING = 8;
    /** How far away a thruster may be for a new sound to be started for it. */
    private static final double ROAR_HEARING_RANGE = 40.0;
    // Fit period and fit length, in ticks, for each kind of fitting.
    private static final int CONDUIT_FIT_PERIOD = 200, CONDUIT_FIT_TICKS = 24;
    private static final int STRIP_FIT_PERIOD = 240, STRIP_FIT_TICKS = 16;
    private static final int SPUTTER_FIT_PERIOD = 180, SPUTTER_FIT_TICKS = 20;
    /** The least gap after a crackle, in ticks, before the next may sound. */
    private static final int QUIET = 40;
    /** Random extra added to {@link #QUIET}. */
    private static final int QUIET_JITTER = 40;
    /** The longest a quiet may still last; longer ones are clamped to this. */
    private static final int MAX_QUIET = 80;
    /** How far from the camera a crackle is still played. */
    private static final double HEARD = 12.0;

    /** The playing thruster sounds, keyed weakly by their thruster. Capped at {@link #ROARING}. */
    private final Map<ThrusterBlockEntity, ThrusterSound> thrusterSounds = new WeakHashMap<>();
    /** The fit in which each position last crackled, so each fit crackles at most once.
        Cleared when it grows past 512 entries. */
    private final Long2LongOpenHashMap lastCrackleFits = new Long2LongOpenHashMap();
    /** The game time until which no crackle sounds, clamped to {@link #MAX_QUIET} ahead. */
    private long quietUntil;
    /** How many crackles have been played. */
    public static int crackleCount;

    public ShipBlockFx() {
        // A position with no entry returns Long.MIN_VALUE, so it can never equal a real fit start.
        // The map's usual default of 0 would match a fit that began at game time 0 and wrongly
        // silence its first crackle.
        this.lastCrackleFits.defaultReturnValue(Long.MIN_VALUE);
    }

    @Override
    public void animate(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Only fittings carry a band to take their colour from; other blocks give no effect.
        if (!(state.getBlock() instanceof CorpsFitting fitting)) {
            return;
        }
        Fx.dark(false);
        int rgb = colour(fitting.band());
        if (state.getBlock() instanceof SeveredConduitBlock) {
            conduit(state, level, pos, random, rgb);
        } else if (state.getBlock() instanceof LightStripBlock) {
            strip(level, pos, random, rgb);
        } else if (state.getBlock() instanceof ThrusterBlock) {
            sputter(state, level, pos, random, rgb, fitting.band());
        }
    }

    /** A severed conduit: a rare spark off the tip between fits, arcs and spark bursts during one. */
    private void conduit(BlockState state, Level level, BlockPos pos, RandomSource random, int rgb) {
        Direction facing = state.getValue(SeveredConduitBlock.FACING);
        Vec3 out = Vec3.atLowerCornerOf(facing.getNormal());
        Vec3 tip = SeveredConduitBlock.tip(pos, state);
        // A negative result means the position is between fits. Passing the position makes each
        // block keep its own fit timing.
        int into = ShipFx.ticksIntoFit(pos.asLong(), level.getGameTime(), CONDUIT_FIT_PERIOD, CONDUIT_FIT_TICKS);
        if (into < 0) {
            // Between fits: a faint scatter off the stump, without a flash.
            if (random.nextFloat() < 0.06F) {
                sparks(tip.add(across(facing, random, 0.18)), out, rgb, Fx.count(1 + random.nextInt(2), 1), 0.07,
                        false);
            }
            return;
        }
        // During a fit: most ticks burst, some stay dark.
        if (random.nextFloat() < 0.3F) {
            return;
        }
        Vec3 a = tip.add(across(facing, random, 0.18));
        Vec3 b = tip.add(across(facing, random, 0.18));
        arc(a, b, Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.6F), 3);
        sparks(a, out, rgb, Fx.count(7 + random.nextInt(8), 3), 0.11, true);
        // gameTime - into is the tick the current fit began. It is the same on every tick of one
        // fit, so crackle() can tell whether this fit has already sounded.
        crackle(level, pos, random, level.getGameTime() - into, 0.18F, 1.0F);
        // Sometimes a second burst a few ticks later.
        if (random.nextFloat() < 0.4F) {
            // This second burst reuses the tip, direction and colour captured here, so it comes
            // from the same stump.
            Fx.later(3 + random.nextInt(6), () -> {
                Vec3 again = tip.add(across(facing, random, 0.18));
                sparks(again, out, rgb, Fx.count(4 + random.nextInt(5), 2), 0.09, true);
            });
        }
    }

    /** A light strip: a rare dim flicker on an open face between fits, brighter flickers with
     * sparks and crackles during one. */
    private void strip(Level level, BlockPos pos, RandomSource random, int rgb) {
        int into = ShipFx.ticksIntoFit(pos.asLong(), level.getGameTime(), STRIP_FIT_PERIOD, STRIP_FIT_TICKS);
        // About 90% of ticks are skipped between fits and 20% during one, so flickers are rare
        // until a fit starts.
        if (random.nextFloat() < (into < 0 ? 0.9F : 0.2F)) {
            return;
        }
        Direction face = open(level, pos, random);
        if (face == null) {
            return;
        }
        Vec3 out = Vec3.atLowerCornerOf(face.getNormal());
        Vec3 at = Vec3.atCenterOf(pos).add(out.scale(0.53)).add(across(face, random, 0.3));
        if (into < 0) {
            // Between fits the flicker is dim and short: strength 0.5 to 0.7, lasting 2 or 3
            // ticks.
            Fx.flash(() -> at, 0.5F + random.nextFloat() * 0.2F, 2 + random.nextInt(2), rgb, 0.3F);
            return;
        }
        Fx.flash(() -> at, 0.8F + random.nextFloat() * 0.4F, 3 + random.nextInt(3), rgb, 0.55F);
        if (random.nextFloat() < 0.65F) {
            sparks(at, out, rgb, Fx.count(4 + random.nextInt(6), 2), 0.08, true);
            if (random.nextFloat() < 0.6F) {
                crackle(level, pos, random, level.getGameTime() - into, 0.12F, 1.05F);
            }
        }
    }

    /** A sputtering thruster: a thin curl of smoke between fits, bursts of flame, sparks and smoke
     * during one. */
    private void sputter(BlockState state, Level level, BlockPos pos, RandomSource random, int rgb, Spectrum band) {
        Direction facing = state.getValue(ThrusterBlock.FACING);
        Vec3 out = Vec3.atLowerCornerOf(facing.getNormal());
        Vec3 nozzle = Vec3.atCenterOf(pos).add(out.scale(0.56));
        int into = ShipFx.ticksIntoFit(pos.asLong(), level.getGameTime(), SPUTTER_FIT_PERIOD, SPUTTER_FIT_TICKS);
        if (into < 0) {
            // Between fits: a thin curl of smoke off the nozzle.
            if (random.nextFloat() < 0.12F) {
                Fx.smoke(nozzle.add(out.scale(0.25)), out.scale(0.015).add(0, 0.02, 0), 30 + random.nextInt(20),
                        0.24F, 0x2E2C2C, 0.3F).rise(0.0015F).grow(2.2F);
            }
            return;
        }
        if (random.nextFloat() < 0.2F) {
            return;
        }
        int hot = band.palette().hot();
        for (int i = Fx.count(4, 2); i > 0; i--) {
            Vec3 v = out.scale(0.06 + random.nextDouble() * 0.1).add(randomInBall(random, 0.025));
            Fx.mote(nozzle.add(randomInBall(random, 0.12)), v, 5 + random.nextInt(5),
                            0.22F + random.nextFloat() * 0.18F, random.nextBoolean() ? hot : rgb, 0.85F)
                    .drag(0.86F);
        }
        sparks(nozzle, out, rgb, Fx.count(5 + random.nextInt(6), 2), 0.13, true);
        Fx.smoke(nozzle.add(out.scale(0.25)), out.scale(0.02).add(0, 0.025, 0), 40 + random.nextInt(20), 0.3F,
                        0x2E2C2C, 0.45F)
                .rise(0.0015F).grow(2.5F);
        crackle(level, pos, random, level.getGameTime() - into, 0.16F, 0.8F);
    }

    /** A firing thruster: a plume of flame motes and sparks scaled by its power, occasional smoke,
     * all carried along with the ship's own velocity, and its sound.
     *
     * <p><strong>Render thread only.</strong>
     * @param thruster the firing thruster */
    @Override
    public void fire(ThrusterBlockEntity thruster) {
        Level level = thruster.getLevel();
        if (level == null || !(thruster.getBlockState().getBlock() instanceof CorpsFitting fitting)) {
            return;
        }
        Spectrum band = fitting.band();
        Fx.dark(false);
        int rgb = colour(band);
        int hot = band.palette().hot();
        // Power 15 gives 1.0 and power 6 gives 0.4; every size and speed below scales with this.
        float brightness = thruster.power() / 15.0F;
        Vec3 nozzle = thruster.nozzle();
        Vec3 out = thruster.out();
        Vec3 carried = ShipSpace.velocity(level, thruster.getBlockPos());
        double reach = thruster.reach();
        RandomSource random = Fx.random();

        // Outer glow and hot core at the nozzle.
        Fx.mote(nozzle.add(out.scale(0.15)), carried, 2, 0.75F + 0.4F * brightness, rgb, 0.7F);
        Fx.mote(nozzle.add(out.scale(0.1)), carried, 2, 0.35F + 0.15F * brightness, hot, 0.8F);
        // The jet: fast sparks living long enough to cover the thruster's reach.
        for (int i = Fx.count(4 + Math.round(4 * brightness), 2); i > 0; i--) {
            // At full brightness the speed ranges from 0.95 × 0.8 = 0.76 to 0.95 × 1.2 = 1.14. The
            // lowest possible is 0.45 × 0.8 = 0.36, so the division below never divides by zero.
            double speed = (0.45 + 0.5 * brightness) * (0.8 + 0.4 * random.nextDouble());
            Vec3 v = out.scale(speed).add(randomInBall(random, 0.04)).add(carried);
            // For example, reach 4 and speed 0.8 give round(3.0) = 3 ticks, plus 0 or 1. The floor
            // of 3 keeps a short-reach jet visible.
            int life = Math.max(3, (int) Math.round(reach / speed * 0.6)) + random.nextInt(2);
            Fx.spark(nozzle.add(randomInBall(random, 0.12)), v, life, 0.14F + 0.12F * brightness,
                            random.nextInt(3) == 0 ? hot : rgb, 0.75F)
                    .gravity(0.0F).drag(0.93F).bounce(0.0F);
        }
        // Slower flame motes around the jet.
        for (int i = Fx.count(3, 1); i > 0; i--) {
            Vec3 v = out.scale(0.25 + 0.3 * brightness).add(randomInBall(random, 0.035)).add(carried);
            Fx.mote(nozzle.add(randomInBall(random, 0.14)), v, 5 + random.nextInt(3),
                            0.38F + 0.3F * brightness * random.nextFloat(), random.nextBoolean() ? hot : rgb, 0.75F)
                    .drag(0.88F);
        }
        // An occasional hot spark.
        if (random.nextInt(5) == 0) {
            Fx.spark(nozzle, out.scale(0.5).add(randomInBall(random, 0.12)).add(carried), 8 + random.nextInt(8),
                            0.035F, WARM, 0.95F)
                    .gravity(0.02F);
        }
        // Smoke near the end of the plume, every third tick.
        if (level.getGameTime() % 3 == 0) {
            Fx.smoke(nozzle.add(out.scale(reach * 0.75)).add(randomInBall(random, 0.2)),
                            out.scale(0.05).add(0, 0.02, 0).add(carried), 24 + random.nextInt(12), 0.3F, 0x3C3A40,
                            0.16F)
                    .rise(0.002F).grow(3.0F);
        }
        roar(thruster, level);
    }

    /** Starts the thruster's sound if it has none playing, within the cap and hearing range, and
        tells the sound it was heard this tick. */
    private void roar(ThrusterBlockEntity thruster, Level level) {
        ThrusterSound roar = this.thrusterSounds.get(thruster);
        // A sound that has stopped is replaced by a new one, so a thruster that keeps firing
        // starts its sound again.
        if (roar == null || roar.isStopped()) {
            Minecraft mc = Minecraft.getInstance();
            // Stopped sounds are pruned before the cap check so that finished sounds do not hold
            // any of the ROARING slots.
            this.thrusterSounds.values().removeIf(ThrusterSound::isStopped);
            // The squared distance is compared with the squared range, which avoids a square root.
            if (this.thrusterSounds.size() >= ROARING
                            || mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(thruster.nozzle())
                                            > ROAR_HEARING_RANGE * ROAR_HEARING_RANGE) {
                return;
            }
            roar = new ThrusterSound(thruster);
            this.thrusterSounds.put(thruster, roar);
            mc.getSoundManager().play(roar);
        }
        // This runs on every fire tick, for an already-playing sound as well as a new one.
        roar.heard(level.getGameTime());
    }

    /**
     * @return the RGB colour the fitting's particles take: the band's primary colour. */
    static int colour(Spectrum band) {
        return band.palette().primary();
    }

    /**
     * Electric scatter off {@code out}, with a flash.
     *
     * @param out   direction the sparks scatter along
     * @param rgb   the band colour; some sparks are warm-white instead
     * @param count how many sparks to spawn */
    public static void sparks(Vec3 at, Vec3 out, int rgb, int count, double speed) {
        sparks(at, out, rgb, count, speed, true);
    }

    /** Electric scatter; {@code flash} decides whether a flash is added. */
    static void sparks(Vec3 at, Vec3 out, int rgb, int count, double speed, boolean flash) {
        sparks(at, out, rgb, count, speed, flash, true);
    }

    /** The full form: with {@code warm=false} every spark takes the band colour and no embers
     * are spawned. */
    static void sparks(Vec3 at, Vec3 out, int rgb, int count, double speed, boolean flash, boolean warm) {
        RandomSource random = Fx.random();
        for (int i = 0; i < count; i++) {
            // Sparks move along out at 0.4 to 1.3 times speed, with a random spread up to 0.9 ×
            // speed and a slight upward lift.
            Vec3 v = out.scale(speed * (0.4 + random.nextDouble() * 0.9))
                            .add(randomInBall(random, speed * 0.9)).add(0, speed * 0.25, 0);
            // With warm false, own is always true, so the ember branch below never runs.
            boolean own = random.nextInt(5) < 2 || !warm; // two in five in the band colour, the rest warm-white
            Fx.spark(at, v, 10 + random.nextInt(16), 0.04F + random.nextFloat() * 0.03F,
                            own ? rgb : WARM, 0.95F)
                    .gravity(0.03F + random.nextFloat() * 0.02F);
            // Some warm sparks also leave a falling ember.
            if (!own && random.nextInt(3) == 0) {
                Fx.mote(at, v.scale(0.8), 18 + random.nextInt(14), 0.05F, EMBER, 0.9F)
                                .sprite(Fx.Sprite.EMBER).gravity(0.03F).drag(0.95F).settle();
            }
        }
        if (flash) {
            Fx.flash(() -> at, 0.55F, 4, Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.6F), 0.9F);
        }
    }

    /**
     * A jagged arc of three or four beam segments from {@code a} to {@code b}.
     *
     * @param a    one end of the arc
     * @param b    the other end of the arc
     * @param life how many ticks the beam segments live for */
    public static void arc(Vec3 a, Vec3 b, int rgb, int life) {
        RandomSource random = Fx.random();
        Vec3 from = a;
        // The arc has 3 or 4 segments. Only the inner joints are jittered, so the final segment
        // always ends exactly at b.
        int steps = 3 + random.nextInt(2);
        // A 1-block arc jitters by up to 0.18. Very short arcs still jitter by at least 0.04.
        double jag = Math.max(0.04, a.distanceTo(b) * 0.18);
        for (int i = 1; i <= steps; i++) {
            Vec3 to = i == steps ? b : a.lerp(b, (double) i / steps).add(randomInBall(random, jag));
            Fx.beam(from, to, 0.045F, life, rgb, 0.95F);
            from = to;
        }
    }

    /**
     * Plays a crackle at {@code pos} unless the quiet since the last crackle has not passed, this
     * position already crackled in this {@code fit}, or the camera is too far away. The pitch is
     * varied per position.
     */
    private void crackle(Level level, BlockPos pos, RandomSource random, long fit, float volume, float pitch) {
        long now = level.getGameTime();
        // quietUntil is only ever set up to now + 79, so it can lie more than MAX_QUIET ahead only
        // if game time went backwards. The clamp keeps crackles from going silent for that long.
        if (this.quietUntil - now > MAX_QUIET) {
            this.quietUntil = now + MAX_QUIET;
        }
        if (now < this.quietUntil) {
            return;
        }
        // This position has already crackled in this fit.
        if (lastCrackleFits.get(pos.asLong()) == fit) {
            return;
        }
        // The same point is used for the distance check and for the sound.
        Vec3 at = ShipSpace.point(level, pos, Vec3.atCenterOf(pos));
        if (Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                            .distanceToSqr(at) > HEARD * HEARD) {
            return;
        }
        // Once the map passes 512 entries it is cleared. After that, a position may crackle again
        // within the same fit, limited only by the quiet gap.
        if (this.lastCrackleFits.size() > 512) {
            this.lastCrackleFits.clear();
        }
        this.lastCrackleFits.put(pos.asLong(), fit);
        // The gap until the next crackle is 40 to 79 ticks.
        this.quietUntil = now + QUIET + random.nextInt(QUIET_JITTER);
        crackleCount++;
        // floorMod keeps negative hash codes in the range 0 to 5, so voice is one of 0.90, 0.95,
        // up to 1.15.
        float voice = 0.9F + Math.floorMod(pos.hashCode(), 6) * 0.05F;
        level.playLocalSound(at.x, at.y, at.z, GLSounds.WRECK_SPARK.get(),
                        SoundSource.BLOCKS, volume, pitch * voice * (0.95F + random.nextFloat() * 0.1F), false);
    }

    /**
     * A face of {@code pos} whose neighbour is not a solid render block, checked from a random
     * starting face; null if every face is covered.
     */
    private static Direction open(Level level, BlockPos pos, RandomSource random) {
        Direction[] faces = Direction.values();
        // Starting at a random face keeps the result from always favouring the first direction in
        // the enum order.
        int start = random.nextInt(faces.length);
        for (int i = 0; i < faces.length; i++) {
            Direction face = faces[(start + i) % faces.length];
            BlockPos beside = pos.relative(face);
            if (!level.getBlockState(beside).isSolidRender(level, beside)) {
                return face;
            }
        }
        return null;
    }

    /**
     * A random offset in the plane perpendicular to {@code normal}, up to {@code reach} along
     * each of its two axes.
     */
    private static Vec3 across(Direction normal, RandomSource random, double reach) {
        double u = (random.nextDouble() * 2 - 1) * reach;
        double v = (random.nextDouble() * 2 - 1) * reach;
        // The switch covers every axis, so a value is always returned.
        return switch (normal.getAxis()) {
            case X -> new Vec3(0, u, v);
            case Y -> new Vec3(u, 0, v);
            case Z -> new Vec3(u, v, 0);
        };
    }

    /** A uniform random offset inside a ball of {@code radius}. */
    private static Vec3 randomInBall(RandomSource random, double radius) {
        double x, y, z;
        do {
            x = random.nextDouble() * 2 - 1;
            y = random.nextDouble() * 2 - 1;
            z = random.nextDouble() * 2 - 1;
        } while (x * x + y * y + z * z > 1);
        return new Vec3(x * radius, y * radius, z * radius);
    }
}
