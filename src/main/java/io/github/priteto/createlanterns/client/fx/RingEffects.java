package io.github.priteto.createlanterns.client.fx;

import io.github.priteto.createlanterns.client.RingAnchors;
import io.github.priteto.createlanterns.client.RingVisuals;
import io.github.priteto.createlanterns.client.anim.Calling;
import io.github.priteto.createlanterns.client.anim.GripStance;
import io.github.priteto.createlanterns.client.anim.Launches;
import io.github.priteto.createlanterns.client.anim.RingGestures;
import io.github.priteto.createlanterns.client.flight.FlightEffects;
import io.github.priteto.createlanterns.client.flight.FlightPose;
import io.github.priteto.createlanterns.client.grip.GripVisuals;
import io.github.priteto.createlanterns.client.gui.RingHud;
import io.github.priteto.createlanterns.client.render.BeamRenderer;
import io.github.priteto.createlanterns.client.render.SuitVisuals;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.RingEventType;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * One-shot ring effects, each assembled from {@link Fx} primitives.
 *
 * <p>These are the <em>moments</em> — taking off, lighting up, binding, wearing,
 * casting, cancelling, refusing, flaring out. What lives here fires once and is done.
 */
public final class RingEffects {

    /** Up axis for ground pulses. */
    private static final Vector3f UP = new Vector3f(0, 1, 0);

    private RingEffects() {}

    // --- The beam gathers --------------------------------------------------------

    /** Pitch range for the gather sound. */
    private static final float GATHER_PITCH_MIN = 0.8f;
    /**
     * The gather pitch is GATHER_SOUND_TICKS / chargeTicks, clamped to this range. A 7-tick charge
     * plays at 1.0 and a 3.5-tick one at 2.0. A 14-tick one would be 0.5 and is raised to 0.8.
     * Charges under one tick count as one.
     */
    private static final float GATHER_PITCH_MAX = 2.0f;

    /**
     * Length, in ticks, the gather sound is pitched against: a shorter charge plays
     * it higher, a longer one lower.
     */
    private static final float GATHER_SOUND_TICKS = 7;

    /** Flare and strength of the charging column. */
    private static final float WIND_UP_FLARE = 0.25f;
    private static final float WIND_UP_STRENGTH = 0.3f;

    /**
     * Draw a beam of light gathering from around the hand.
     *
     * @param chargeTicks how long the wind-up lasts
     */
    public static void gathering(Player player, Spectrum light, float chargeTicks) {
        Fx.light(light);

        BeamRenderer.Colours colours = BeamRenderer.Colours.of(light);
        Supplier<Vec3> hand = follow(player);
        // origin is a snapshot. The motes aim at where the hand was at this moment, while the
        // column gets the live supplier and keeps tracking the hand.
        Vec3 origin = hand.get();
        RandomSource rand = Fx.random();
        int core = colours.heated(colours.body(), 0.3f);

        // --- Motes drawn toward the hand ---------------------------------------
        // Start scattered around it and arrive within the charge.
        int charge = Math.max(1, Math.round(chargeTicks));
        // Each mote's velocity is its offset to the hand divided by its arrival time. With gravity
        // 0 and drag 1 it lands exactly on origin after that many ticks: a start 0.6 away with
        // arrive 5 moves 0.12 per tick.
        for (int i = Fx.count(10, 6); i > 0; i--) {
            Vec3 start = origin.add(randomDirection(rand).scale(0.5 + rand.nextDouble() * 0.4));
            // Arrival falls between 45% and 100% of the charge, never under 3 ticks. A 10-tick
            // charge gives 5 to 10 ticks. A sub-tick charge rounds to 1 and so always gives 3.
            int arrive = Math.max(3, Math.round(charge * (0.45f + rand.nextFloat() * 0.55f)));
            Fx.spark(start, origin.subtract(start).scale(1.0 / arrive), arrive,
                    0.018f + rand.nextFloat() * 0.014f, core, 0.9f)
                .gravity(0).drag(1).bounce(0);
        }

        // --- The column itself ---------------------------------------------------
        RingBeams.charge(hand, colours, charge, WIND_UP_FLARE, WIND_UP_STRENGTH,
                false, null);

        // --- Audio -------------------------------------------------------------
        // Pitched to the charge length and bound to the wielder.
        play(player, GLSounds.POWER_GATHER.get(), 0.75f,
                Math.clamp(GATHER_SOUND_TICKS / Math.max(chargeTicks, 1), GATHER_PITCH_MIN, GATHER_PITCH_MAX));
    }

    /** How much the drawn beam surges when it is released, and how briefly. */
    private static final float MUZZLE_POWER = 2.8f;
    private static final float MUZZLE_BURST = 0.3f;

    /**
     * Open the drawn beam, as the beam leaves the hand, with embers thrown along
     * the line of sight.
     */
    public static void playMuzzleFlash(Player player, Spectrum light) {
        Fx.light(light);
        Spectrum.Palette palette = light.palette();
        Supplier<Vec3> hand = follow(player);
        Vec3 origin = hand.get();
        Vec3 sight = player.getLookAngle();

        BeamFx.opened(origin, sight,
                BeamRenderer.Colours.of(light), MUZZLE_POWER,
                MUZZLE_BURST * RingBeams.nearEye(origin), false);

        RandomSource rand = Fx.random();

        for (int i = Fx.count(6, 2); i > 0; i--) {
            Vec3 vel = sight.scale(0.12 + rand.nextDouble() * 0.1)
                .add(randomDirection(rand).scale(0.04));
            Fx.mote(origin, vel, 6 + rand.nextInt(5), 0.04f, palette.primary(), 0.9f)
                .sprite(Fx.Sprite.EMBER)
                .drag(0.85f);
        }
    }

    /**
     * Activation: a flash at the hand, an expanding shock ring still tracking the player,
     * and motes spraying outward.
     */
    public static void playActivation(Player player, Spectrum.Palette palette) {
        // The light comes from the player's resolved spectrum, while colours come from the palette
        // argument. They match only when the caller passes palette(player).
        Fx.light(spectrum(player));
        Supplier<Vec3> hand = follow(player);
        Vec3 origin = hand.get();

        Fx.flash(hand, 0.42f, 10, palette.primary(), 0.95f);
        Fx.pulse(hand, null, 0.04f, 0.8f, 9, palette.primary(), 0.85f);
        // The ground pulse is the only part dropped under minimal particles.
        if (!Fx.isMinimalParticles()) {
            Fx.pulse(feet(player), UP, 0.3f, 1.7f, 15, palette.primary(), 0.3f);
        }

        RandomSource rand = Fx.random();

        int count = Fx.count(16, 5);
        for (int i = 0; i < count; i++) {
            Vec3 dir = randomDirection(rand);
            double speed = 0.06 + rand.nextDouble() * 0.09;
            // Each mote's colour lies between primary and 60% of the way toward hot.
            int color = Spectrum.Palette.mix(palette.primary(), palette.hot(), rand.nextFloat() * 0.6f);
            Fx.mote(origin, dir.scale(speed), 10 + rand.nextInt(10), 0.035f + rand.nextFloat() * 0.03f, color, 0.9f)
                    .drag(0.84f);
        }
        play(player, GLSounds.RING_ACTIVATE.get(), 0.9f, 0.97f + rand.nextFloat() * 0.06f);
    }

    // --- Deactivation effect ---------------------------------------------------

    /** Deactivation: motes compressed toward the center + ring pulse inward. */
    public static void playDeactivation(Player player, Spectrum.Palette palette) {
        Fx.light(spectrum(player));
        Supplier<Vec3> hand = follow(player);
        Vec3 origin = hand.get();
        RandomSource rand = Fx.random();

        // Compress: particles start outward and attract inward
        int count = Fx.count(9, 3);
        for (int i = 0; i < count; i++) {
            Vec3 begin = origin.add(randomDirection(rand).scale(0.3 + rand.nextDouble() * 0.15));
            // The motes start at rest. All of their motion comes from the pull toward the live
            // hand, damped by drag.
            Fx.mote(begin, Vec3.ZERO, 9 + rand.nextInt(5), 0.035f, palette.primary(), 0.75f)
                    .attract(hand, 0.04f)
                    .drag(0.7f)
                    .grow();
        }

        // Contracting ring
        Fx.pulse(hand, null, 0.5f, 0.04f, 8, palette.secondary(), 0.55f);
        play(player, GLSounds.RING_DEACTIVATE.get(), 0.7f, 1.0f);
    }

    // --- Sputter ---------------------------------------------------------------

    /** A brief sputtering burst of sparks at the ring. */
    public static void sputter(Player player, Spectrum.Palette palette) {
        Fx.light(spectrum(player));
        Vec3 xyz = anchor(player);
        RandomSource rand = Fx.random();
        int count = Fx.count(10, 4);
        for (int i = 0; i < count; i++) {
            // The motes get a small upward push, then gravity curves them back down into a
            // sputter.
            Vec3 vel = randomDirection(rand).scale(0.05 + rand.nextDouble() * 0.05).add(0, 0.03, 0);
            Fx.mote(xyz, vel, 12 + rand.nextInt(10), 0.025f, palette.secondary(), 0.8f)
                    .gravity(0.012f)
                    .drag(0.92f)
                    .sprite(Fx.Sprite.SPARK);
        }
    }

    // --- Ambient ---------------------------------------------------------------

    /** One faint mote floating near the ring. */
    public static void spawnAmbientMote(Player player, Spectrum.Palette palette) {
        Fx.light(spectrum(player));
        RandomSource rand = Fx.random();
        // The start is jittered up to 0.06 on each axis around the ring. The drift always rises,
        // at 0.008 to 0.018 per tick.
        Vec3 xyz = anchor(player).add(
            (rand.nextDouble() - 0.5) * 0.12,
            (rand.nextDouble() - 0.5) * 0.12,
            (rand.nextDouble() - 0.5) * 0.12);
        Vec3 drift = new Vec3(
            (rand.nextDouble() - 0.5) * 0.01,
            0.008 + rand.nextDouble() * 0.01,
            (rand.nextDouble() - 0.5) * 0.01);
        Fx.mote(xyz, drift, 22 + rand.nextInt(14), 0.03f + rand.nextFloat() * 0.025f, palette.primary(), 0.65f)
                .drag(0.97f)
                .fadeIn(0.12f);
    }

    // --- Event dispatch ------------------------------------------------------

    /**
     * React to a ring event for {@code player}. Runs for the local player and for other
     * players alike; barrel rolls are only replayed for other players.
     */
    public static void onEvent(Player player, RingEventType event) {
        Fx.light(spectrum(player));
        Spectrum.Palette palette = palette(player);
        // This is a reference comparison with the client's own player, which is null before a
        // world is joined.
        boolean local = player == Minecraft.getInstance().player;

        switch (event) {
            case BIND -> {
                RingGestures.chosen(player, null);
                if (local) RingHud.title(Component.translatable("message.createlanterns.ring.chosen"), 70);
            }
            case WEAR -> {
                RingGestures.putOn(player);
            }
            case REMOVE -> {
                RingGestures.takeOff(player);
            }
            // If the ring is still worn after the release, the take-off gesture plays. Otherwise
            // only the removal pulse and sound play at the hand.
            case RELEASED -> {
                RingState ring = player.getExistingDataOrNull(GLAttachments.RING);
                if (ring != null && ring.isWorn()) {
                    RingGestures.takeOff(player);
                } else {
                    remove(player, palette, follow(player));
                }
            }
            case REJECT -> RingGestures.refused(player);
            case UNWORTHY -> {
                play(player, GLSounds.RING_REJECT.get(), 1.0f, 0.85f);
                RingGestures.onFlungOff(player);
            }
            case BESTOWED -> {
                RingGestures.chosen(player, Calling.came(player));
            }
            case FIZZLE -> {
                RingGestures.fizzle(player);
            }
            case DEPLETED -> play(player, GLSounds.RING_DEPLETED.get(), 1.0f, 1.0f);
            case LOW_POWER -> {
                play(player, GLSounds.RING_VOICE_LOW_POWER.get(), 1.0f, 1.0f);
                RingGestures.onRingSpeaks(player);
            }
            case TAKE_FLIGHT -> {
                RingEffects.takeOff(player, palette);
                Launches.onLaunch(player);
            }
            case SUIT_UP, SUIT_DOWN, SUIT_HIT -> {
                SuitVisuals.onEvent(player, event);
                // The ring is only needed for SUIT_UP and SUIT_DOWN. With no ring attachment the
                // suit-changed gesture is skipped, but SuitVisuals still runs.
                RingState suitRing = player.getExistingDataOrNull(GLAttachments.RING);
                if (event == RingEventType.SUIT_HIT) RingGestures.onSuitStruck(player);
                else if (suitRing != null) RingGestures.onSuitChanged(player, suitRing);
            }
            case GRIP_HURLED, GRIP_SLIPPED -> {
                GripVisuals.onEvent(player, event);
                if (event == RingEventType.GRIP_HURLED) GripStance.onHurl(player);
                else GripStance.slipped(player);
            }
            case POWER_GATHER -> {
                RingGestures.gather(player);
            }
            case POWER_CAST -> {
                RingGestures.cast(player);
            }
            case ASK_AGAIN -> askAgain(player, palette);
            case CONSTRUCT_DISMISSED -> RingGestures.onDismissed(player);
            case BARREL_ROLL_LEFT, BARREL_ROLL_RIGHT -> {
                // A barrel roll only reaches pose and effects for players other than the local
                // one.
                if (!local) {
                    FlightPose.roll(player, event == RingEventType.BARREL_ROLL_LEFT);
                    FlightEffects.roll(player, event == RingEventType.BARREL_ROLL_LEFT);
                }
            }
            // Event types not listed here produce nothing.
            default -> { }
        }
    }

    // --- Particle workers ----------------------------------------------------

    /**
     * Takeoff: an outward spray of motes and an expanding ground ring as the player
     * lifts off.
     */
    public static void takeOff(Player player, Spectrum.Palette palette) {
        Fx.light(spectrum(player));
        // The position is captured once, so the ground ring stays at the takeoff spot while the
        // player rises. The flash gets a live supplier and follows the ring instead.
        Vec3 xyz = player.position();

        // Expanding ground shock-ring at the takeoff spot.
        Fx.pulse(() -> xyz.add(0, 0.06, 0), UP, 0.2f, 2.4f, 14, palette.primary(), 0.6f);
        Fx.flash(follow(player), 0.35f, 10, palette.primary(), 0.9f);

        // Ring of particles around the feet (the vortex)
        RandomSource rand = Fx.random();
        int count = Fx.count(18, 6);
        for (int i = 0; i < count; i++) {
            // The angle is horizontal only. Motes start 0.2 out and 0.1 up from the feet, spread
            // outward at 0.1 to 0.18, and get a vertical jitter of ±0.02.
            double angle = rand.nextDouble() * Math.PI * 2;
            Vec3 radial = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 vel = radial.scale(0.1 + rand.nextDouble() * 0.08)
                    .add(0, -0.02 + rand.nextDouble() * 0.04, 0);
            int color = Spectrum.Palette.mix(palette.primary(), palette.hot(), rand.nextFloat() * 0.6f);
            Fx.mote(xyz.add(radial.scale(0.2)).add(0, 0.1, 0), vel, 10 + rand.nextInt(8), 0.04f + rand.nextFloat() * 0.03f, color, 0.85f)
                    .drag(0.86f);
        }

        // Brief halo flare
        RingVisuals.of(player).addFlare(0.6f);

        // No takeoff sound in thin air.
        if (!Cosmonautics.isThinAir(player)) {
            play(player, GLSounds.FLIGHT_TAKEOFF.get(), 0.9f, 0.95f + rand.nextFloat() * 0.1f);
        }
    }

    // --- The bind cutscene -----------------------------------------------------

    /**
     * Bind-cutscene gathering — a swarm of motes converging inward plus the bind sound.
     */
    public static void playBindGathering(Player player, Spectrum.Palette palette) {
        Fx.light(spectrum(player));
        Supplier<Vec3> hand = follow(player);
        Vec3 center = hand.get();
        RandomSource rand = Fx.random();
        int count = Fx.count(34, 12);
        for (int i = 0; i < count; i++) {
            Vec3 begin = center.add(randomDirection(rand).scale(1.2 + rand.nextDouble() * 1.4));
            // The pull here is a third of the deactivation pull, and the motes start 1.2 to 2.6
            // away. That makes them converge slowly over their 26 to 39 tick life.
            Fx.mote(begin, Vec3.ZERO, 26 + rand.nextInt(14), 0.05f + rand.nextFloat() * 0.04f, palette.primary(), 0.85f)
                    .attract(hand, 0.012f) // soft inward pull
                    .drag(0.88f)
                    .grow();
        }

        play(player, GLSounds.RING_BIND.get(), 1.0f, 1.0f);
    }

    /** Bind burst — a flash and an outward pulse at the hand, a ground pulse and a halo flare. */
    public static void playBindBurst(Player player, Spectrum.Palette palette) {
        Fx.light(spectrum(player));
        Supplier<Vec3> hand = follow(player);

        Fx.flash(hand, 1.1f, 30, palette.primary(), 1.0f);
        Fx.pulse(hand, null, 0.1f, 2.4f, 24, palette.primary(), 0.9f);
        Fx.pulse(feet(player),   UP,   0.4f, 4.0f, 32, palette.primary(), 0.45f);

        RingVisuals.of(player).addFlare(1.2f);
    }


    public static void wear(Player player, Spectrum.Palette palette) {
        Fx.light(spectrum(player));
        Supplier<Vec3> hand = follow(player);

        // Soft flash on the bearer's hand + a small pulse.
        Fx.flash(hand, 0.3f, 12, palette.primary(), 0.8f);
        Fx.pulse(hand,  null,   0.05f, 0.5f, 10, palette.primary(), 0.6f);

        // A small halo flare.
        RingVisuals.of(player).addFlare(0.5f);

        play(player, GLSounds.RING_WEAR.get(), 0.8f, 1.0f);
    }

    /** Remove the ring — a contracting pulse and the remove sound. */
    public static void remove(Player player, Spectrum.Palette palette, Supplier<Vec3> hand) {
        Fx.light(spectrum(player));
        Fx.pulse(hand,  null,   0.35f, 0.04f, 8, palette.secondary(), 0.5f);
        play(player, GLSounds.RING_REMOVE.get(), 0.7f, 1.0f);
    }

    /**
     * Ask-again tremor — a subtle cue: a contracting pulse and a few motes drawn in.
     */
    public static void askAgain(Player player, Spectrum.Palette palette) {
        Fx.light(spectrum(player));
        Supplier<Vec3> hand = follow(player);
        Vec3 center = hand.get();

        Fx.pulse(hand,  null,   0.3f, 0.05f, 9, palette.primary(), 0.6f);
        RandomSource rand = Fx.random();
        int count = Fx.count(6, 3);
        for (int i = 0; i < count; i++) {
            // The motes start 0.32 to 0.42 out and are drawn to the live hand.
            Vec3 begin = center.add(randomDirection(rand).scale(0.32 + rand.nextDouble() * 0.1));
            Fx.mote(begin, Vec3.ZERO, 8 + rand.nextInt(4), 0.03f, palette.hot(), 0.8f)
                    .attract(hand, 0.05f)
                    .drag(0.75f);
        }
        // Quiet, high click.
        play(player, GLSounds.RING_ASK_AGAIN.get(), 0.6f, 1.3f);
    }

    // --- Failure / refusal ---------------------------------------------------

    public static void reject(Player player, Spectrum.Palette palette, Supplier<Vec3> ring) {
        Fx.light(spectrum(player));
        // The ring position is read once. The sparks and the flash below stay where the rejection
        // happened even if the supplier's target moves.
        Vec3 xyz = ring.get();
        RandomSource rand = Fx.random();
        int count = Fx.count(14, 6);
        for (int i = 0; i < count; i++) {
            Fx.mote(xyz, randomDirection(rand).scale(0.12 + rand.nextDouble() * 0.1), 8 + rand.nextInt(6), 0.03f, palette.hot(), 1.0f)
                    .drag(0.8f)
                    .sprite(Fx.Sprite.SPARK);
        }
        Fx.flash(() -> xyz, 0.5f, 7, palette.hot(), 1.0f);
        play(player, GLSounds.RING_REJECT.get(), 1.0f, 1.0f);
    }

    public static void fizzle(Player player, Spectrum.Palette palette) {
        Fx.light(spectrum(player));
        Vec3 xyz = anchor(player);
        RandomSource rand = Fx.random();
        // The count is a fixed four and does not go through Fx.count like the other effects.
        for (int i = 0; i < 4; i++) {
            Fx.mote(xyz, randomDirection(rand).scale(0.04).add(0, 0.02, 0), 8 + rand.nextInt(5), 0.022f, palette.secondary(), 0.7f)
                    .gravity(0.01f)
                    .sprite(Fx.Sprite.SPARK);
        }
        play(player, GLSounds.RING_FIZZLE.get(), 0.8f, 1.0f);
    }

    /** Charged ring burst — when a held charge becomes a release. */
    public static void playChargeComplete(Player player, Spectrum.Palette palette) {
        Fx.light(spectrum(player));
        Supplier<Vec3> hand = follow(player);

        // Bright flash + rising pulse.
        Fx.flash(hand, 0.7f, 18, palette.primary(), 1.0f);
        Fx.pulse(hand, null, 0.05f, 1.4f, 16, palette.hot(), 0.8f);
        Fx.pulse(feet(player), UP, 0.3f, 2.4f, 20, palette.primary(), 0.35f);

        // Brief crest flare via RingVisuals.
        RingVisuals.of(player).addFlare(0.9f);
    }

    // --- Spectrum + position resolution --------------------------------------

    /** Spectrum of the ring each player last wore. */
    private static final Map<UUID, Spectrum> LAST_LIGHT = new ConcurrentHashMap<>();

    /**
     * Resolve the {@link Spectrum} for this player.
     *
     * <p>Starts at the worn ring (remembering it), falls back to held rings, then to the
     * last worn ring's spectrum, and finally to {@code GREEN}.
     */
    public static Spectrum spectrum(Player player) {
        // The worn ring wins and is the only source that updates LAST_LIGHT. A ring merely held is
        // used but not remembered.
        RingState ring = player.getExistingDataOrNull(GLAttachments.RING);
        if (ring != null && ring.ring().getItem() instanceof RingItem item) {
            LAST_LIGHT.put(player.getUUID(), item.spectrum());
            return item.spectrum();
        }
        // Hand slots are scanned in order, so the first ring found wins.
        for (ItemStack stack : player.getHandSlots()) {
            if (stack.getItem() instanceof RingItem item) {
                return item.spectrum();
            }
        }
        Spectrum last = LAST_LIGHT.get(player.getUUID());

        // With no worn, held or remembered ring, the effects fall back to GREEN.
        return last != null ? last : GLRegistries.GREEN.get();
    }

    /** Shortcut for {@code spectrum(player).palette()} — most effects only need the palette. */
    public static Spectrum.Palette palette(Player player) {
        return spectrum(player).palette();
    }

    /** Foot-level ground position for the ground pulse. */
    public static Supplier<Vec3> feet(Player player) {
        // The 0.06 lift matches the takeoff pulse's offset, keeping ground rings just above the
        // surface.
        return () -> player.getPosition(partialTick()).add(0, 0.06, 0);
    }

    /** Supplier following the ring's anchor position. */
    public static Supplier<Vec3> follow(Player player) {
        // The supplier re-reads the anchor each time it is called, using that moment's partial
        // tick. Effects holding it keep following the ring.
        return () -> RingAnchors.position(player, partialTick());
    }

    /**
     * This is a one-time reading of the same position follow() supplies.
     */
    public static Vec3 anchor(Player player) {
        return RingAnchors.position(player, partialTick());
    }

    private static float partialTick() {
        // The partial tick interpolates between the previous and current tick positions, so
        // effects line up with the rendered frame.
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
    }

    private static Vec3 randomDirection(RandomSource rand) {
        // Picking z uniformly in [-1, 1] together with a uniform angle spreads directions evenly
        // over the unit sphere, not bunched at the poles. r = sqrt(1 - z²) keeps the length at 1:
        // for example z = 0.6 gives r = 0.8.
        double theta = rand.nextDouble() * Math.PI * 2;
        double z     = rand.nextDouble() * 2 - 1;
        double r     = Math.sqrt(1 - z * z);
        return new Vec3(r * Math.cos(theta), z, r * Math.sin(theta));
    }

    // --- Sound playback helpers ----------------------------------------------

    /**
     * Plays an entity-bound sound at the player's current position, so spatial audio
     * follows them if they move during the effect. The volume / pitch come from the
     * caller.
     */
    public static void play(Player player, SoundEvent sound, float volume, float pitch) {
        // This is bound to the player entity, so the sound moves with them. Each instance gets a
        // fresh seed from Fx.random().
        Minecraft.getInstance().getSoundManager().play(
                new EntityBoundSoundInstance(sound, SoundSource.PLAYERS, volume, pitch, player,
                        Fx.random().nextLong()));
    }

    /** Plays a UI-routed sound at normal pitch. */
    public static void playUi(SoundEvent sound, float volume) {
        // forUI takes pitch before volume, so pitch is fixed at 1.0 here and the caller's value is
        // the volume.
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(sound, 1.0f, volume));
    }
}
