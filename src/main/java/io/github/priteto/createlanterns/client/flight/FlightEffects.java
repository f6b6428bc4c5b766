package io.github.priteto.createlanterns.client.flight;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.fx.CameraShake;
import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.FlightLimits;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

/**
 * Client-side flight effects: the trail behind a flier, the slipstream streaks and rings at speed,
 * the full-speed burst, the sonic boom, water splashes, gear-shift flashes, the roll spiral and the
 * landing. Colors come from the ring's spectrum via {@link RingEffects}.
 *
 * <p>Driven by observing flight, not local input, so other fliers get effects too; their limits
 * and gears are read from their synced attachment.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class FlightEffects {
    private static final Vector3f UP = new Vector3f(0, 1, 0);

    private static final float FULL_SPEED = 2.5f;
    /** Freefall speed at which the wind loop is at its loudest. */
    private static final float FALL_FULL_SPEED = 3.5f;
    /**
     * Streaks start above this speed in blocks per tick and reach full density 1.4 later.
     */
    private static final double STREAK_MIN_SPEED = 1.1;

    /** Arm the full-speed burst past this fraction of the limit… */
    private static final double FULL_SPEED_ENTER = 0.9;

    /** …and re-arm only below this (hysteresis — cruising at the cap bursts once, not twenty times). */
    private static final double FULL_SPEED_EXIT = 0.72;
    private static final int RING_INTERVAL = 5;
    /**
     * This is 80 ticks, four seconds at 20 ticks a second, between full-speed bursts of one flier.
     */
    private static final int FULL_SPEED_BOOM_COOLDOWN = 80;
    /** Lower speed of the supersonic hysteresis band. */
    private static final double SUBSONIC_SPEED = 15.0;

    /** Minimum spacing between sonic booms per pilot — covers hovering on the barrier. */
    private static final int SONIC_BOOM_COOLDOWN = 100;

    /** How far a sonic boom shakes the camera at strength 1.0; scales linearly with it. */
    private static final double BOOM_SHAKE_RANGE = 48.0;
    /** Shake intensity at the boom's own position, strength 1.0. */
    private static final double BOOM_SHAKE = 0.8;
    /** Third-party boom loudness at strength 1.0; scales linearly with the strength. */
    private static final double BOOM_VOLUME = 2.5;

    /** The pilot's own boom plays this much quieter. */
    private static final float OWN_BOOM_VOLUME = 0.24f;
    /** The boom ring's size at strength 1.0; grows with the square root of the strength. */
    private static final float BOOM_RING_SIZE = 10f;

    /** Per-tick movement beyond this is a relocation, not flight. */
    private static final double TELEPORT = 60.0;
    /** Below this speed a water crossing doesn't splash. */
    private static final double SPLASH_MIN_SPEED = 0.3;
    private static final int WHITE = 0xFFFFFF;

    /** Per-player state, keyed by entity id; entries for players no longer flying are dropped each tick. */
    private static final Map<Integer, Flier> FLIERS = new HashMap<>();
    private static WindSound wind;

    private static final class Flier {
        /** Last tick's position; the trail ribbon runs from here to the current one. */
        Vec3 behind;
        boolean airborne;
        boolean landed;
        boolean full;
        boolean supersonic;
        /** Smoothed speed, read by the full-speed and supersonic checks. */
        double smoothed;
        /**
         * Counts tracked ticks from 0. The boom ages start at Integer.MIN_VALUE / 2 so that age
         * minus them clears any cooldown on the first ticks; starting at Integer.MIN_VALUE would
         * overflow that subtraction to a negative value.
         */
        int age;
        /** Age at the last full-speed burst. */
        int lastBoomAge = Integer.MIN_VALUE / 2;
        /** Age at the last sonic boom. */
        int lastSonicBoomAge = Integer.MIN_VALUE / 2;
        /** The gear last seen in the flier's attachment, so shifts are noticed from the outside too. */
        int gear;
        /** While {@code tickCount <= rollUntil}, the roll spiral is drawn. */
        int rollUntil = -1;
        /** Debug tally: slipstream streaks emitted for this flier this second. */
        int streaks;
        /** Debug tally: full-speed ring pulses this second. */
        int rings;
        /** Sonic booms since this flier was tracked. */
        int sonicBooms;
        /** Last wet state seen, so a splash is one transition, not a tick. */
        boolean wet;

        /** Debug tally: water entries/exits this flier produced. */
        int waterCrossings;

        /**
         * This seeds the state from current motion, so a flier first seen already fast, supersonic
         * or wet fires no burst, boom or splash on its first tick.
         */
        Flier(Player player) {
            behind = new Vec3(player.xo, player.yo, player.zo);
            wet = player.isInWater();
            var v = new Vec3(player.getX() - player.xo, player.getY() - player.yo, player.getZ() - player.zo);
            smoothed = v.length();
            full = smoothed >= FULL_SPEED_ENTER * limit(player);
            supersonic = smoothed >= soundBarrier();
            gear = gearOf(player);
        }
    }

    /** Read from the server config so every client agrees on where the barrier is. */
    private static double soundBarrier() {
        return GLConfig.SERVER.flight().sonicBoomSpeed();
    }

    /** Own gear is live input; every other flier is read from their synced attachment. */
    private static int gearOf(Player player) {
        if (player == Minecraft.getInstance().player) return FlightControls.gear();
        RingState s = player.getExistingDataOrNull(GLAttachments.RING);
        return s != null ? s.gear() : 0;
    }

    /** The gear's limit scaled by the flier's tow. */
    private static double limit(Player player) {
        RingState s = player.getExistingDataOrNull(GLAttachments.RING);
        // With no attachment the tow is 1.0.
        return FlightLimits.gear(gearOf(player)) * (s != null ? s.tow() : 1.0);
    }

    private FlightEffects() {}

    // ---- the wake -------------------------------------------------------------------------------

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Leaving a world wipes all state, so the next world starts without stale entity ids or a
        // wind loop.
        if (mc.level == null || mc.player == null) {
            FLIERS.clear();
            wind = null;
            return;
        }
        // This returns before retainAll, so pausing keeps every tracked flier instead of dropping
        // them.
        if (mc.isPaused()) return;

        var alive = new HashSet<Integer>();
        for (var player : mc.level.players()) {
            var flier = FLIERS.get(player.getId());
            if (FlightControls.flying(player)) {
                alive.add(player.getId());
                if (flier == null) FLIERS.put(player.getId(), flier = new Flier(player));
                // airborne only turns true after leaving the ground, so starting flight on the
                // ground does not land at once. landed makes land fire once per touchdown.
                if (!player.onGround()) {
                    flier.airborne = true;
                    flier.landed = false;
                } else if (flier.airborne && !flier.landed) {
                    flier.landed = true;
                    land(player);
                }
                trail(player, flier);
                speed(player, flier);
                water(player, flier);
            } else if (flier != null && !flier.landed) {
                // Stopped flying without a landing: close the flight out.
                land(player);
            }
        }
        // A flier that stopped flying is dropped here, so its close-out landing fires only once. A
        // player gone from the level list is dropped without one.
        FLIERS.keySet().retainAll(alive);

        // Own wind loop: started again whenever it isn't playing while flying or freefalling.
        if ((FlightControls.flying(mc.player) || FlightControls.isFreefalling())
                && (wind == null || !wind.playingFor(mc.player))) {
            // A stopped sound instance stays stopped, so a new one is made each time. A new player
            // entity also fails playingFor and gets its own loop.
            wind = new WindSound(mc.player);
            mc.getSoundManager().play(wind);
        }
    }

    static final class WindSound extends AbstractTickableSoundInstance {
        private final Player player;
        private float fade; // flight fade-in/out, 0..1
        private float air = 1f; // 1 in air, 0 under water or in thin air

        WindSound(Player player) {
            super(GLSounds.FLIGHT_WIND.get(), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.player = player;
            this.looping = true;
            this.delay = 0;
            this.volume = 0.01f;
            this.pitch = 0.8f;
            // A relative sound at 0,0,0 sits on the listener, so distance never attenuates it.
            this.relative = true; // rides with the listener
            this.x = this.y = this.z = 0;
        }

        boolean playingFor(Player p) {
            return player == p
                    && !isStopped()
                    && Minecraft.getInstance().getSoundManager().isActive(this);
        }

        @Override
        public void tick() {
            // Both flight and freefall fade the wind in, and fade it out again before stopping.
            boolean fall = FlightControls.isFreefalling();
            boolean on = !player.isRemoved() && (FlightControls.flying(player) || fall);
            // The fade takes 10 ticks to reach full and about 13 to return to silence before
            // stopping.
            fade = Math.clamp(fade + (on ? 0.1f : -0.08f), 0f, 1f);
            if (!on && fade <= 0f) {
                stop();
                return;
            }
            double speed = player.getDeltaMovement().length();
            // In flight, 1.25 blocks a tick gives loud 0.5; in freefall, 3.5 or more gives 1.
            float t = (float) speed / (fall ? FALL_FULL_SPEED : FULL_SPEED);
            float loud = Mth.clamp(t, 0f, 1f);
            double over = fall ? 0 : FlightEffects.hyperSpeedFactor(speed); // past the cap only; not in freefall
            // The air factor crosses its full range in 20 ticks, so entering water or thin air
            // fades out rather than cuts.
            air = Math.clamp(air + (FlightEffects.airless(player) || player.isUnderWater() ? -0.05f : 0.05f), 0f, 1f);
            // At full speed this gives volume fade × air × 0.87 and pitch 1.25. At twenty times
            // full speed it gives 1.0 and 1.7.
            volume = fade * air * (0.12f + 0.75f * loud + 0.13f * (float) over);
            pitch = 0.7f + 0.55f * loud + 0.45f * (float) over;
        }

        @Override
        public boolean canStartSilent() {
            // This lets the loop start even while its computed volume is 0, for example in thin
            // air or under water.
            return true;
        }
    }

    /** The short whoosh that follows a roll, fading out over its last ticks. */
    static final class RollSound extends AbstractTickableSoundInstance {
        static final float VOLUME = 0.8f;
        static final int FADE_TICKS = 4;

        private final Player player;
        private int age;

        RollSound(Player player) {
            super(GLSounds.FLIGHT_WIND.get(), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.player = player;
            this.delay = 0;
            this.volume = VOLUME;
            this.pitch = 1.8f;
            this.follow();
        }

        /** Keeps the sound at the player's chest height. */
        private void follow() {
            this.x = player.getX();
            this.y = player.getY() + 1.0;
            this.z = player.getZ();
        }

        @Override
        public void tick() {
            age++;
            // The sound lives at most 14 ticks, and touching ground ends it from the second tick
            // on.
            if (player.isRemoved() || age > RollSound.FADE_TICKS + 10 || (player.onGround() && age > 1)) {
                stop();
                return;
            }
            if (FlightEffects.airless(player)) volume = 0;
            else if (age > 10) volume = VOLUME * (1f - (age - 10) / (float) FADE_TICKS);
            follow();
        }
    }

    /** Players in thin air (see the Cosmonautics adapter) fly without sound. */
    private static boolean airless(Player player) {
        return Cosmonautics.isThinAir(player);
    }

    /** The trail: a ribbon of motes between last tick's and this tick's position, or a faint swirl when hovering. */
    private static void trail(Player player, Flier flier) {
        Fx.light(RingEffects.spectrum(player));
        var rider = RingEffects.palette(player);
        var random = Fx.random();
        var v = new Vec3(player.getX() - player.xo, player.getY() - player.yo, player.getZ() - player.zo);
        double speed = v.length();
        var previous = flier.behind;
        var tail = new Vec3(player.xo, player.yo, player.zo);
        // behind advances every tick, including skipped relocation ticks, so a jump is never drawn
        // on the next tick.
        flier.behind = tail;
        double ribbon = previous.distanceTo(tail);

        // This is the same 60-block cut as TELEPORT.
        if (speed > 0.25 && ribbon < 60.0) { // far spans are a relocation, not flight
            float yaw = player.yBodyRot * (float) (Math.PI / 180.0);
            var side = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw)).scale(0.38);
            var intoWind = v.normalize().scale(-0.35);
            var under = new Vec3(0, 1.05f * player.getScale(), 0);
            // This is one mote per 0.3 blocks of span. A 1.5-block span gives 5 and a 4.5-block
            // span gives 15; the cap is 10 for spans up to 3 blocks and 20 above.
            int fore = Mth.clamp((int) Math.round(ribbon / 0.3), 1, ribbon > 3.0 ? 20 : 10);
            int motes = Fx.count(fore, 1);
            for (int i = 0; i < motes; i++) { // samples spread along the span keep the trail continuous
                // Each mote lands at a random point in its own slice of the span, and consecutive
                // motes alternate sides.
                var at = previous.lerp(tail, (i + random.nextDouble()) / motes)
                        .add(under).add(intoWind)
                        .add(i % 2 == 0 ? side : side.reverse())
                        .add(random.nextGaussian() * 0.05, random.nextGaussian() * 0.05 - 0.1, random.nextGaussian() * 0.05);
                // The colour runs from primary to halfway toward hot.
                int rgb = Spectrum.Palette.mix(rider.primary(), rider.hot(), random.nextFloat() * 0.5f);
                Fx.mote(at, v.scale(0.12), 12 + random.nextInt(8), 0.035f + random.nextFloat() * 0.025f, rgb, 0.75f)
                        .drag(0.86f).fadeIn(0.1f);
            }
        } else if (random.nextInt(3) == 0 && !Fx.isMinimalParticles()) {
            // hovering: a faint drift of motes below the feet; skipped on Minimal particles
            double a = random.nextDouble() * Math.PI * 2, r = 0.1 + random.nextDouble() * 0.25;
            var at = player.position().add(Math.cos(a) * r, 0.05, Math.sin(a) * r);
            Fx.mote(at, new Vec3(0, -0.035 - random.nextDouble() * 0.02, 0), 16 + random.nextInt(10),
                    0.03f + random.nextFloat() * 0.02f, rider.primary(), 0.6f).drag(0.97f).fadeIn(0.15f);
        }
    }

    /** Speed effects: sonic boom, full-speed burst, slipstream streaks and the roll spiral. */
    private static void speed(Player player, Flier flier) {
        flier.age++;
        if (flier.age % 20 == 0) { // the debug tallies count per second
            flier.rings = 0;
            flier.streaks = 0;
        }
        var v = new Vec3(player.getX() - player.xo, player.getY() - player.yo, player.getZ() - player.zo);
        double speed = v.length();
        // This returns before the smoothing and state updates, so a relocation tick leaves
        // smoothed, supersonic and full untouched. Only age has already advanced.
        if (speed > 60.0) return; // a relocation, not motion (see trail above)

        var riders = RingEffects.palette(player);
        var random = Fx.random();
        // Vec3.ZERO is assigned here as the constant itself, so the later dir != Vec3.ZERO tests
        // can compare by identity to mean "no direction this tick".
        var dir = speed > 1e-4 ? v.scale(1 / speed) : Vec3.ZERO;
        var chest = player.position().add(0, 1.05f * player.getScale(), 0);
        // This is an exponential average. Flying steadily at 2.5 from rest gives 1.0, 1.6, 1.96,
        // 2.18, 2.31, so a 2.5 limit is reached (0.9 × 2.5 = 2.25) on the fifth tick.
        flier.smoothed = Mth.lerp(0.4, flier.smoothed, speed);

        // Another flier's gear comes from their attachment — diff it here so their shifts announce too.
        if (player != Minecraft.getInstance().player) {
            int g = gearOf(player);
            if (g != flier.gear) onGearShift(player, flier, g, g > flier.gear);
        }

        // Sonic boom: fires on crossing the barrier; once supersonic, the flier stays so until the
        // smoothed speed drops below 15/17.5 of the barrier, and booms are spaced by a cooldown.
        double line = soundBarrier();
        // The exit threshold is 15/17.5, about 0.857 of the barrier; with a 17.5 barrier it is
        // SUBSONIC_SPEED. Thin air or the config switch forces this false, so leaving thin air at
        // speed counts as a fresh crossing.
        boolean sonic = GLConfig.SERVER.flight().sonicBoom()
                && !Cosmonautics.isThinAir(player)
                && (flier.supersonic ? flier.smoothed >= line * 15.0 / 17.5 : flier.smoothed >= line);
        // A crossing inside the 100-tick cooldown is swallowed, not deferred: supersonic still
        // latches true below, so the next boom needs a drop under the exit threshold and a new
        // crossing.
        if (sonic && !flier.supersonic && flier.age - flier.lastSonicBoomAge >= SONIC_BOOM_COOLDOWN) {
            flier.lastSonicBoomAge = flier.age;
            flier.sonicBooms++;
            sonicBoom(player, chest, v, dir, riders, random);
        } else if (sonic && flier.age % 4 == 0 && dir != Vec3.ZERO) {
            // Faint rings off the nose while we stay supersonic.
            var nose = chest.add(dir.scale(0.5));
            Fx.pulse(() -> nose, dir.toVector3f(), 0.5f, 1.3f, 6,
                    Spectrum.Palette.mix(0xFFFFFF, riders.primary(), 0.2f), 0.22f);
        }
        flier.supersonic = sonic;

        // Reaching the limit is an event: one bright ring ahead and a flare at the chest, then
        // nothing until the speed has dropped off again.
        double limit = limit(player);
        // Gears whose limit is under FULL_SPEED never burst; the 0.99 tolerates rounding of a
        // limit equal to it. With limit 2.5 the burst arms at smoothed 2.25 and re-arms below 1.8.
        boolean full = limit >= FULL_SPEED * 0.99 && (flier.full
                ? flier.smoothed >= FULL_SPEED_EXIT * limit
                : flier.smoothed >= FULL_SPEED_ENTER * limit);
        // The same latch as the sonic boom: a crossing inside the 80-tick cooldown sets full
        // without a burst.
        if (full && !flier.full && flier.age - flier.lastBoomAge >= FULL_SPEED_BOOM_COOLDOWN) {
            flier.lastBoomAge = flier.age;
            final var hub = chest;
            Fx.pulse(() -> hub, dir.toVector3f(), 0.6f, 3.4f, 16,
                    Spectrum.Palette.mix(riders.primary(), 0xFFFFFF, 0.5f), 0.8f);
            Fx.flash(() -> hub, 1.4f, 6, riders.hot(), 0.7f);
            if (!airless(player))
                player.level().playLocalSound(hub.x, hub.y, hub.z, GLSounds.FLIGHT_TAKEOFF.get(),
                        SoundSource.PLAYERS, 1.0f, 0.55f, false);
            if (player == Minecraft.getInstance().player) FlightCamera.onFullSpeed();
            flier.rings++;
        } else if (full && speed >= FULL_SPEED_EXIT * limit && flier.age % RING_INTERVAL == 0) {
            // Holding the limit: a small ring behind every few ticks.
            var hub = chest.subtract(dir.scale(0.6));
            Fx.pulse(() -> hub, dir.toVector3f(), 0.5f, 1.7f, 12, riders.primary(), 0.45f);
            flier.rings++;
        }
        flier.full = full;

        // Slipstream streaks ahead and around the body, denser the faster we go.
        if (speed > STREAK_MIN_SPEED && !Fx.isMinimalParticles()) {
            // Flight that is nearly vertical falls back to the x axis, because a cross product
            // with up degenerates there.
            var side = Math.abs(dir.y) < 0.95 ? dir.cross(new Vec3(0, 1, 0)).normalize() : new Vec3(1, 0, 0);
            var up = side.cross(dir);
            // At speed 1.8 this is 0.5 × 4 = 2 before density. It reaches 4 at 2.5 and 8 at fifty
            // times full speed.
            float intensity = (float) (Mth.clamp((speed - STREAK_MIN_SPEED) / 1.4, 0, 1)
                    * 4 + hyperSpeedFactor(speed) * 4) * Fx.density();
            // The fractional part becomes a probability: 2.3 gives 2 streaks plus a 30% chance of
            // a third.
            int streaks = (int) intensity + (random.nextFloat() < intensity % 1 ? 1 : 0);
            double reach = Math.max(1, speed / FULL_SPEED); // faster flight spawns streaks further ahead
            // Above 1.2 the drift is capped at 0.54 blocks a tick along the flight direction.
            var flow = speed > 1.2 ? v.scale(0.45 * Math.min(1.0, 1.2 / speed)) : v.scale(0.45);
            for (int i = 0; i < streaks; i++) {
                double a = random.nextDouble() * Math.PI * 2, r = 1.1 + random.nextDouble() * 2.2;
                // Streaks start 2 to 6 blocks ahead, times reach: at speed 5 that is 4 to 12
                // blocks.
                var at = chest.add(dir.scale((2.0 + random.nextDouble() * 4.0) * reach))
                        .add(side.scale(Math.cos(a) * r))
                        .add(up.scale(Math.sin(a) * r));
                int rgb = Spectrum.Palette.mix(riders.primary(), 0xFFFFFF, 0.55f + random.nextFloat() * 0.3f);
                Fx.spark(at, flow, 4 + random.nextInt(3), 0.018f + random.nextFloat() * 0.012f, rgb, 0.55f)
                        .gravity(0).drag(1.0f);
                flier.streaks++;
            }
        }

        // Roll spiral: while a roll is live, two arms of motes circle the chest at the pose's roll angle.
        if (player.tickCount <= flier.rollUntil && speed > 1.0E-4) {
            var pose = FlightPose.of(player);
            float roll = pose != null ? pose.rollAngle(player, 1f) : 0;
            var side = Math.abs(dir.y) < 0.95 ? dir.cross(new Vec3(0, 1, 0)).normalize() : new Vec3(1, 0, 0);
            var up = side.cross(dir);
            for (int arm = 0; arm < 2; arm++) {
                double a = roll + arm * Math.PI;
                var at = chest.add(side.scale(Math.cos(a) * 0.85)).add(up.scale(Math.sin(a) * 0.85));
                for (int k = 0; k < 3; k++) {
                    // The three motes per arm are spread back over one tick of motion.
                    var back = at.subtract(v.scale(k / 3.0));
                    Fx.mote(back, v.scale(0.05), 14 + random.nextInt(6), 0.05f,
                            Spectrum.Palette.mix(riders.primary(), riders.hot(), 0.4f), 0.85f)
                            .drag(0.88f).fadeIn(0.05f);
                }
            }
        }
    }

    /**
     * The splash when entering or leaving water: a ring and a burst of motes at the surface.
     * Rides the wet-state edge, so long dunks splash once.
     */
    private static void water(Player player, Flier flier) {
        boolean wet = player.isInWater();
        if (wet == flier.wet) return;
        // The wet state updates before the speed check, so a slow crossing uses up the edge
        // without splashing.
        flier.wet = wet;
        var v = new Vec3(player.getX() - player.xo, player.getY() - player.yo, player.getZ() - player.zo);
        double speed = v.length();
        if (speed < SPLASH_MIN_SPEED || speed > 60.0) return; // drifting, or a relocation

        flier.waterCrossings++;
        Fx.light(RingEffects.spectrum(player));
        var riders = RingEffects.palette(player);
        // On entry the splash sits at the water surface; on exit it sits just below the feet.
        double surface = wet ? player.getY() + player.getFluidHeight(FluidTags.WATER) : player.getY() - 0.1;
        var at = new Vec3(player.getX(), surface + 0.05, player.getZ());
        // Speed 1 gives 1.8; the cap of 6 is reached from speed 8.
        float scale = (float) Math.min(6.0, 1.2 + speed * 0.6); // faster crossings splash wider
        Fx.pulse(() -> at, UP, 0.3f, scale, 16,
                Spectrum.Palette.mix(riders.primary(), 0xFFFFFF, 0.35f), 0.7f);
        var random = Fx.random();
        for (int i = Fx.count(12, 4); i > 0; --i) {
            double a = random.nextDouble() * Math.PI * 2;
            var out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Fx.mote(at.add(out.scale(0.3)),
                    out.scale(0.08 + random.nextDouble() * 0.1).add(0, 0.08 + random.nextDouble() * 0.1, 0),
                    12 + random.nextInt(8), 0.04f, riders.primary(), 0.7f).drag(0.88f);
        }
    }

    public static int waterCrossings(Player player) {
        var f = FLIERS.get(player.getId());
        return f != null ? f.waterCrossings : 0;
    }

    /**
     * How far past full speed we are: 0 up to full speed, rising log-curved to 1 at twenty times it.
     */
    static double hyperSpeedFactor(double speed) {
        // Speed 5 gives about 0.23, speed 25 about 0.77, and speed 50 gives 1.
        if (speed <= FULL_SPEED) return 0;
        return Mth.clamp(Math.log(speed / FULL_SPEED)
                        / Math.log(20.0),
                0, 1);
    }


    /**
     * A gear shift. Shifting up flares a ring ahead and a flash at the chest; shifting down is one
     * soft ring. Fed locally and by other fliers' attachment changes in {@link #onClientTick}.
     */
    public static void shift(Player player, int gear, boolean up) {
        var f = FLIERS.get(player.getId());
        // This tracks the player here if a shift arrives before the tick has seen it fly.
        if (f == null) FLIERS.put(player.getId(), f = new Flier(player));
        onGearShift(player, f, gear, up);
    }

    private static void onGearShift(Player player, Flier flier, int gear, boolean up) {
        flier.gear = gear;
        // Gear 2 with top gear 4 gives 0.5. The max avoids dividing by zero when the top gear is
        // 0.
        spawnGearFlash(player, gear / (float) Math.max(1, FlightLimits.topGear()), up);
    }

    /** The shift's light and sound; {@code through} is how far up the gears the shift lands, 0..1. */
    public static void spawnGearFlash(Player player, float through, boolean up) {
        Fx.light(RingEffects.spectrum(player));
        var riders = RingEffects.palette(player);
        var chest = player.position().add(0, 1.05f * player.getScale(), 0);
        var facing = player.getLookAngle();
        if (up) {
            // Shifting up: brighter and wider the higher the gear.
            Fx.pulse(() -> chest, facing.toVector3f(), 0.5f, 2.2f + 2.0f * through, 10,
                    Spectrum.Palette.mix(riders.primary(), 0xFFFFFF, 0.4f), 0.75f);
            Fx.flash(() -> chest, 0.9f + 0.6f * through, 4, riders.hot(), 0.6f);
        } else {
            // Shifting down: a single soft ring shrinking back in.
            Fx.pulse(() -> chest, facing.toVector3f(), 2.0f, 0.4f, 8, riders.primary(), 0.45f);
        }
        if (airless(player)) return;
        player.level().playLocalSound(chest.x, chest.y, chest.z, GLSounds.FLIGHT_GEAR.get(), SoundSource.PLAYERS,
                up ? 0.9f : 0.5f, up ? 0.8f + 0.7f * through : 0.7f, false);
    }

    /**
     * The sonic boom: a mist cone streaming back from the nose, an expanding ring sized by
     * {@link #boomRing}, a smaller ring behind, a white flash, the boom sound and, for observers,
     * a delayed camera shake.
     */
    private static void sonicBoom(Player player, Vec3 chest, Vec3 v, Vec3 dir,
            Spectrum.Palette riders, RandomSource random) {
        // The caller has already counted this boom and started its cooldown, so a tick with no
        // direction consumes a boom without showing one.
        if (dir == Vec3.ZERO) return;
        // Strength is a config multiplier on the default boom (1.0); the visuals scale with its square root.
        double s = GLConfig.SERVER.flight().sonicBoomStrength();
        // This is the square root of the clamped strength: strength 4 gives 2, and 0.25 gives 0.5.
        float scale = boomRing(s) / BOOM_RING_SIZE;
        var side = Math.abs(dir.y) < 0.95 ? dir.cross(new Vec3(0, 1, 0)).normalize() : new Vec3(1, 0, 0);
        var up = side.cross(dir);
        int mist = Spectrum.Palette.mix(0xFFFFFF, riders.primary(), 0.12f);
        // At strength 1 this asks for 110 motes, or 36 on the lower setting; at strength 4 it asks
        // for 220 and 72. The max keeps at least 12 and 6 at strength 0.
        int disc = Fx.count(Math.max(12, Math.round(110 * scale)), Math.max(6, Math.round(36 * scale)));
        for (int i = 0; i < disc; i++) {
            double along = random.nextDouble(); // 0 at the nose, 1 at the back of the cone
            double a = random.nextDouble() * Math.PI * 2;
            // Across the cone, motes sit from 0.2 to 3.2 × scale behind the nose, with a radius of
            // 0.2 to 2.0 × scale.
            double aft = (0.2 + along * 3.0) * scale, rr = (0.2 + along * 1.8) * scale + random.nextGaussian() * 0.08;
            var at = chest.add(dir.scale(0.6 - aft)).add(side.scale(Math.cos(a) * rr)).add(up.scale(Math.sin(a) * rr));
            Fx.mote(at, v.scale(0.8), 10 + random.nextInt(10), (0.08f + random.nextFloat() * 0.07f) * Math.min(1.5f, scale),
                    mist, 0.5f).sprite(Fx.Sprite.WISP).drag(0.55f).fadeIn(0.02f);
        }
        Fx.pulse(() -> chest, dir.toVector3f(), 0.8f * scale, boomRing(s), 18,
                Spectrum.Palette.mix(0xFFFFFF, riders.primary(), 0.25f), 0.7f); // the wavefront
        var tail = chest.subtract(dir.scale(2.5 * scale));
        Fx.pulse(() -> tail, dir.toVector3f(), 0.5f * scale, 6f * scale, 14,
                riders.primary(), 0.45f); // a smaller ring behind the front
        Fx.flash(() -> chest, 2.6f * Math.min(2.0f, scale), 5, WHITE, 0.8f);
        var mc = Minecraft.getInstance();
        if (player == mc.player) {
            // Own boom: much quieter and lower, and the shake goes through the flight camera.
            player.level().playLocalSound(chest.x, chest.y, chest.z, GLSounds.FLIGHT_SONIC_BOOM.get(),
                    SoundSource.PLAYERS, boomVolume(s) * OWN_BOOM_VOLUME, 0.75f, false);
            // The cap of 2 is the square root of the largest clamped strength, 4.
            FlightCamera.sonicBoom((float) Math.min(2.0, Math.sqrt(s)));
        } else {
        // The true flag asks for distance-delayed playback; soundDelayTicks uses the same 10-block
        // threshold and 40 blocks a second, so the shake lands with the sound.
        player.level().playLocalSound(chest.x, chest.y, chest.z, GLSounds.FLIGHT_SONIC_BOOM.get(),
                SoundSource.PLAYERS, boomVolume(s), 1.0f, true);
        // Camera shake faded by distance, delayed until the sound would reach the listener.
        double d = mc.gameRenderer.getMainCamera().getPosition().distanceTo(chest);
        float shake = boomShake(d, s);
        if (shake > 0) {
            int delay = soundDelayTicks(d);
            if (delay <= 0) CameraShake.shake(shake, 26);
            else Fx.later(delay, () -> CameraShake.shake(shake, 26));
        }
        }
    }

    /** Third-party boom loudness: {@link #BOOM_VOLUME} scaled by the clamped strength. */
    public static float boomVolume(double strength) {
        // Strength 2 gives 5.0, and a non-finite strength gives 2.5.
        return (float) (BOOM_VOLUME * clampStrength(strength));
    }

    /** The distance within which a boom shakes the camera. */
    public static double boomShakeRange(double strength) {
        return BOOM_SHAKE_RANGE * clampStrength(strength);
    }

    /** The boom ring's visible size (strength 1.0 → 10 blocks). */
    public static float boomRing(double strength) {
        // Strength 4 gives 20 blocks, and strength 0 gives 0.
        return (float) (BOOM_RING_SIZE * Math.sqrt(clampStrength(strength)));
    }

    /** Non-finite strengths fall back to 1.0; the rest are clamped to 0..4. */
    private static double clampStrength(double strength) {
        // Negatives become 0. Infinities are not finite, so they fall back to 1.0 rather than
        // clamping to 4.
        return Double.isFinite(strength) ? Math.clamp(strength, 0.0, 4.0) : 1.0;
    }

    /** Ticks until a boom is heard, at ~40 blocks a second; none within 10 blocks. */
    static int soundDelayTicks(double distance) {
        // 100 blocks gives 50 ticks, 11 blocks gives 5, and exactly 10 gives 0.
        return distance > 10 ? (int) (distance / 40.0 * 20) : 0;
    }

    /**
     * How hard a boom at {@code distance} shakes the camera: {@link #BOOM_SHAKE} scaled by the
     * square root of the strength, fading to zero at {@link #boomShakeRange}.
     */
    public static float boomShake(double distance, double strength) {
        double shakeRange = boomShakeRange(strength);
        // The negated test also returns 0 for a NaN distance, and for strength 0, where the range
        // is 0 and the division below would be by zero.
        if (!(distance < shakeRange)) return 0;
        // At strength 1 and 24 blocks this is 0.8 × (1 − 24/48) = 0.4. Negative distances count as
        // 0.
        return (float) (BOOM_SHAKE * Math.sqrt(clampStrength(strength)) * (1 - Math.max(0, distance) / shakeRange));
    }

    /** Sonic booms counted for this flier. */
    public static int sonicBooms(Player player) {
        var f = FLIERS.get(player.getId());
        return f != null ? f.sonicBooms : 0;
    }

    /** A roll: starts the roll spiral for ten ticks and plays the roll sounds. */
    public static void roll(Player player, boolean left) {
        var f = FLIERS.get(player.getId());
        if (f == null) FLIERS.put(player.getId(), f = new Flier(player));
        // This is read by speed, which draws the spiral while tickCount <= rollUntil.
        f.rollUntil = player.tickCount + 10;
        if (airless(player)) return; // the spiral still shows in thin air, only silent
        // The takeoff sound, pitched up.
        player.level().playLocalSound(player.getX(), player.getY() + 1.0, player.getZ(),
                GLSounds.FLIGHT_TAKEOFF.get(), SoundSource.PLAYERS, 0.7f, 1.55f, false);
        Minecraft.getInstance().getSoundManager().play(new RollSound(player));
    }

    /** Debug card: {@code [slipstream streaks, ring pulses]} in the current second. */
    public static int[] trail(Player player) {
        var f = FLIERS.get(player.getId());
        // A fresh array is returned on each call; an untracked player reads zeros.
        return f != null ? new int[]{f.streaks, f.rings} : new int[]{0, 0};
    }

    private static void land(Player player) {
        Fx.light(RingEffects.spectrum(player));
        var riders = RingEffects.palette(player);
        // A landing counts as grounded if anything lies within 1.2 blocks below the hitbox, even
        // while onGround is false.
        if (!player.onGround() && player.level().noCollision(player, player.getBoundingBox().move(0, -1.2, 0))) {
            // Not near the ground: flight ended mid-air, so just a small puff of motes and no sound.
            var random = Fx.random();
            var chest = player.position().add(0, 1.05f * player.getScale(), 0);
            for (int i = Fx.count(8, 3); i > 0; --i) {
                var out = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.5, random.nextGaussian()).normalize();
                Fx.mote(chest.add(out.scale(0.4)), out.scale(0.06).add(0, 0.03, 0), 12 + random.nextInt(8),
                        0.04f, riders.primary(), 0.7f).drag(0.9f);
            }
            return;
        }
        var at = player.position().add(0, 0.06, 0);
        Fx.pulse(() -> at, UP, 0.25f, 1.6f, 12, riders.primary(), 0.5f);
        var random = Fx.random();
        for (int i = Fx.count(10, 4); i > 0; --i) {
            double a = random.nextDouble() * Math.PI * 2;
            var out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Fx.mote(player.position().add(out.scale(0.25)).add(0, 0.1, 0),
                    out.scale(0.08 + random.nextDouble() * 0.05).add(0, 0.02, 0),
                    10 + random.nextInt(6), 0.035f, riders.primary(), 0.7f).drag(0.85f);
        }
        player.level().playLocalSound(player.getX(), player.getY(), player.getZ(), GLSounds.FLIGHT_LAND.get(),
                SoundSource.PLAYERS, 0.7f, 1.0f, false);
    }
}
