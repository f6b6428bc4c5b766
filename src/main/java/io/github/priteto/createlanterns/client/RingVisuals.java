package io.github.priteto.createlanterns.client;

import io.github.priteto.createlanterns.client.anim.RingGestures;
import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.ring.EnergyLevel;
import io.github.priteto.createlanterns.ring.RingPower;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The ring's look over time: how hard it is glowing, and what to do at each
 * power transition.
 *
 * <p>Ignition gathers toward {@link #GATHERED_GLOW}, overshoots to
 * {@link #IGNITION_PEAK} and settles onto the working glow. Deactivation fades
 * back to {@link #IDLE_GLOW}, sputtering on the longer wind-downs.</p>
 *
 * <p>Client-only and never saved; everything is recomputed from synced
 * state plus this object's own clock.</p>
 */
public final class RingVisuals {
    /** The glow of a worn ring that is not powered. */
    public static final float IDLE_GLOW = 0.14F;

    /** Ticks the charge takes to rise to full. */
    private static final float CHARGE_UP_TICKS = 12;
    /** Ticks it takes to fall back after release. */
    private static final float CHARGE_DOWN_TICKS = 8;

    /**
     * One instance per entity id, created lazily by of. An instance is removed when its player
     * stops wearing a ring or the entity leaves the level.
     */
    private static final Int2ObjectMap<RingVisuals> STATES = new Int2ObjectOpenHashMap<>();

    /**
     * Offsets the flicker noise so rings on different players do not pulse in step.
     */
    private final int seed;

    // Last power state seen, to detect transitions.
    private boolean initialized;
    private RingPower lastPower = RingPower.INACTIVE;
    private long lastChangedAt;

    // Cast flare, decaying each tick.
    private float flare;
    private float prevFlare;

    // Charge progress, ramped so it rises and falls rather than snapping.
    private float charge;
    private float prevCharge;

    // Energy, eased toward the synced fraction; negative until first read.
    private float energy = -1;
    private float prevEnergy;

    /** Ticks until the next ambient mote. */
    private int ambientCooldown;

    /**
     * The power transition the displayed base glow is built on, latched per
     * transition together with the glow it started from, so a new transition
     * continues from where the ring actually was.
     */
    @Nullable
    private RingPower shownPower;
    private long shownChangedAt;
    private int shownTicks;
    private float shownFrom = IDLE_GLOW;

    private RingVisuals(int seed) {
        this.seed = seed;
    }

    public static RingVisuals of(Player player) {
        // The seed is id * 31 + 7; entity 5 gets seed 162.
        return STATES.computeIfAbsent(player.getId(), id -> new RingVisuals(id * 31 + 7));
    }

    /** Per-tick client driver for every worn ring in the level. */
    public static void tickAll(ClientLevel level) {
        for (AbstractClientPlayer player : level.players()) {
            RingState state = player.getExistingDataOrNull(GLAttachments.RING);
            if (state == null || !state.isWorn()) {
                // Dropping the state means the next wear starts uninitialised, so no transition
                // effects are replayed for it.
                STATES.remove(player.getId());
                continue;
            }
            of(player).tick(player, state);
            RingGestures.watch(player, state);
        }
        // Every 100 game ticks, states for entities no longer in the level are swept.
        if (level.getGameTime() % 100 == 0) {
            STATES.keySet().removeIf(id -> level.getEntity(id) == null);
            RingGestures.sweep(level);
        }
    }

    public static void clear() {
        STATES.clear();
    }

    private void tick(AbstractClientPlayer player, RingState state) {
        prevFlare = flare;
        // Loses 20% per tick and snaps to 0 below 0.01: 1.0, 0.8, 0.64, and so on.
        flare = flare < 0.01f ? 0 : flare * 0.8f;

        prevCharge = charge;
        // Linear ramp: 0 to 1 in 12 ticks while charging, back down in 8 ticks after release.
        charge = state.charging() ? Math.min(1, charge + 1f / CHARGE_UP_TICKS)
                : Math.max(0, charge - 1f / CHARGE_DOWN_TICKS);

        // The gauge chases the synced level so steps don't pop.
        prevEnergy = energy < 0 ? state.energyFraction() : energy;
        // Closes 35% of the remaining gap each tick. After n ticks, 0.65^n of a step is left.
        energy = energy < 0 ? state.energyFraction() : Mth.lerp(0.35f, energy, state.energyFraction());

        // The first tick only records the power state. A ring already lit when first seen plays no
        // transition effects.
        if (!initialized) {
            rememberPower(state);
            initialized = true;
            return;
        }

        // The change time is compared too, so re-entering the same state still counts as a
        // transition.
        if (state.power() != lastPower || state.powerChangedAt() != lastChangedAt) {
            onPowerChange(player, lastPower, state);
            rememberPower(state);
        }

        ambient(player, state);
    }

    private void rememberPower(RingState state) {
        lastPower = state.power();
        lastChangedAt = state.powerChangedAt();
    }

    private void onPowerChange(Player player, RingPower from, RingState state) {
        Spectrum.Palette palette = RingEffects.palette(player);
        switch (state.power()) {
            case ACTIVATING -> RingGestures.onPowerChanged(player, from, state);
            case DEACTIVATING -> {
                // A wind-down from a state that was not on plays nothing.
                if (!from.isOn()) {
                    return;
                }
                // Long wind-downs sputter; short ones play the plain deactivation.
                if (state.transitionTicks() >= 16) {
                    RingEffects.sputter(player, palette);
                } else {
                    RingEffects.playDeactivation(player, palette);
                }
                RingGestures.onPowerChanged(player, from, state);
            }
            default -> {
            }
        }
    }

    private void ambient(Player player, RingState state) {
        // Short-circuits, so the cooldown only counts down while the ring is ACTIVE.
        if (state.power() != RingPower.ACTIVE || --ambientCooldown > 0) {
            return;
        }
        float density = Fx.density();
        // The cooldown is not reset here. It keeps falling, so a mote spawns on the first tick the
        // density rises again.
        if (density <= 0.05f) {
            return;
        }
        // Density stretches the gap between idle motes.
        ambientCooldown = Math.round((7 + Fx.random().nextInt(9)) / density);
        RingEffects.spawnAmbientMote(player, RingEffects.palette(player));
    }

    /** The cast flare, on top of whatever the power state produces. */
    public void addFlare(float amount) {
        // Stacked casts never push the flare above 1.5.
        flare = Math.min(1.5f, flare + amount);
    }

    /**
     * 0 = idle, easing to 1 = fully charging. Ramped over
     * {@link #CHARGE_UP_TICKS}/{@link #CHARGE_DOWN_TICKS} and smoothstepped.
     */
    public float charge(float partialTick) {
        return Ease.smoothstep(0, 1, Mth.lerp(partialTick, prevCharge, charge));
    }

    /*
     * -----------------------------------------------------------------------
     * The glow.
     *
     *   shown = base envelope            (power state and transitions)
     *          x brightness(energy)
     *          x (1 - instability)
     *          + gesture glow, flare
     * -----------------------------------------------------------------------
     */

    /** The overshoot at the top of the ignition. */
    public static final float IGNITION_PEAK = 1.12f;

    /** The breath around the working level while active. */
    private static final float BREATH_AMPLITUDE = 0.05f;

    /** The glow the ignition gathers toward before overshooting. */
    public static final float GATHERED_GLOW = 0.45f;

    /** Where in the ignition the gather hands over to the overshoot. */
    private static final float OVERCHARGE_AT = 0.6f;

    /** Where in the overshoot phase the peak is reached. */
    private static final float SETTLE_AT = 0.375f;

    /** Seed offset for the shaken channel. */
    private static final int SHAKEN_SEED_OFFSET = 7;
    /** The rattle's flicker rate. */
    private static final float SHAKEN_RATE = 13.0F;

    /** The displayed glow of the ring this frame. */
    public float glow(Player player, RingState state, float partialTick) {
        long gameTime = player.level().getGameTime();
        float seconds = (gameTime + partialTick) / 20.0F;
        float glow = base(state, gameTime, partialTick);
        // A negative energy means tick has not run yet for this ring.
        float fraction = energy < 0 ? state.energyFraction() : Mth.lerp(partialTick, prevEnergy, energy);
        float charging = charge(partialTick);
        if (charging > 0) {
            // While charging, the glow blends toward at least 0.6 + 0.4 × energy, plus a ±0.06
            // wobble at 14 rad/s. At full energy that target is 1.0.
            glow = Mth.lerp(charging, glow, Math.max(glow, 0.6f + 0.4f * fraction) + 0.06f * Mth.sin(seconds * 14));
        }
        glow *= brightness(fraction);
        glow *= 1 - instability(state, seconds);
        // Gesture glow is scaled by brightness but is not cut by instability.
        glow += RingGestures.glow(player, partialTick) * brightness(fraction);
        return glow + Mth.lerp(partialTick, prevFlare, flare);
    }

    private float base(RingState state, long gameTime, float partialTick) {
        // On a new transition, latch the glow shown at the moment it began so
        // the new curve starts from there.
        if (state.power() != shownPower || state.powerChangedAt() != shownChangedAt) {
            // On the first transition seen, a wind-down starts from full glow 1.0 and anything
            // else from idle. Otherwise the previous curve is evaluated at the exact tick the new
            // one began.
            float from = shownPower == null
                    ? state.power() == RingPower.DEACTIVATING ? 1.0F : IDLE_GLOW
                    : baseGlowAt(shownPower,
                    shownChangedAt, shownTicks, shownFrom, state.powerChangedAt(), 0);
            shownPower = state.power();
            shownChangedAt = state.powerChangedAt();
            shownTicks = state.transitionTicks();
            shownFrom = from;
        }
        return baseGlowAt(shownPower, shownChangedAt, shownTicks, shownFrom, gameTime, partialTick);
    }

    private float baseGlowAt(
            RingPower power, long changedAt, int ticks, float from, long gameTime, float partialTick) {
        float since = Math.max(0, gameTime - changedAt + partialTick);
        // Zero or negative length means the transition is instant: progress 1.
        float progress = ticks <= 0 ? 1 : Ease.clamp01(since / ticks);
        return switch (power) {
            case INACTIVE -> IDLE_GLOW;
            case ACTIVATING -> ignitionGlow(progress, from);
            // The wind-down fades to idle, sputtering on the longer ones.
            case DEACTIVATING -> {
                // inCubic holds most of the glow early and drops it late.
                float fade = 1 - Ease.inCubic(progress);
                if (ticks >= 16) {
                    fade *= sputter(since);
                }
                yield IDLE_GLOW + (from - IDLE_GLOW) * fade;
            }
            case ACTIVE -> {
                // 2.1 rad/s gives a breath period of about 3 s, between 0.95 and 1.05.
                float breath = Mth.sin(since / 20 * 2.1f);
                yield 1 + BREATH_AMPLITUDE * breath;
            }
        };
    }

    /**
     * The ignition curve over normalised {@code progress}, starting from the
     * displayed {@code from}: a gather, an overshoot to {@link #IGNITION_PEAK},
     * and a settle onto 1.
     */
    public static float ignitionGlow(float progress, float from) {
        float p = Ease.clamp01(progress);
        // The gather reaches at least GATHERED_GLOW, but never dims a brighter start.
        float gathered = Math.max(from, GATHERED_GLOW);
        // Progress 0 to 0.6 gathers. Then 0.6 to 0.75, which is 37.5% of the remaining 0.4, rises
        // to 1.12. Finally 0.75 to 1 settles onto 1.
        if (p <= OVERCHARGE_AT) {
            return from + (gathered - from)
                    * Ease.inCubic(p / OVERCHARGE_AT);
        }
        float q = (p - OVERCHARGE_AT) / (1 - OVERCHARGE_AT);
        if (q <= SETTLE_AT) {
            return gathered + (IGNITION_PEAK - gathered)
                    * Ease.outCubic(q / SETTLE_AT);
        }
        float d = (q - SETTLE_AT) / (1 - SETTLE_AT);
        return IGNITION_PEAK - (IGNITION_PEAK - 1)
                * Ease.inOutSine(d);
    }

    /** The deactivation sputter multiplier, in [0.2, 1]. */
    public float sputter(float since) {
        // Eight noise cells per second. The seed + 29 offset keeps this apart from the instability
        // channels.
        float n = flicker(since / 20 * 8.0f, seed + 29);
        // Noise below 0.03 dims to 0.2, and noise above 0.14 gives full glow.
        return Mth.lerp(Ease.smoothstep(0.03f, 0.14f, n), 0.2f, 1);
    }

    /** Brightness sags as energy drains, but slowly. */
    public static float brightness(float energyFraction) {
        // Energy 0.5 gives about 0.3 + 0.7 × 0.66 ≈ 0.76. Even an empty ring keeps 0.3.
        return 0.3f + 0.7f * (float) Math.pow(Ease.clamp01(energyFraction), 0.6);
    }

    /**
     * Instability in [0, 1]: the strongest of three flicker channels, for
     * critical or depleted energy, lack of resolve, and high strain. Zero
     * while the ring is off and not charging.
     */
    public float instability(RingState state, float seconds) {
        if (!state.power().isOn() && !state.charging()) {
            return 0;
        }
        float instability = 0;
        EnergyLevel level = state.energyLevel();
        if (level == EnergyLevel.CRITICAL || level == EnergyLevel.DEPLETED) {
            instability = 0.6f * flicker(seconds * 9, seed);
        }
        // Full resolve adds nothing here; zero resolve allows up to 0.65.
        instability = Math.max(instability, (1 - state.resolve()) * 0.65f * flicker(seconds * 13, seed + 7));
        if (state.strain() > 0.85f) {
            instability = Math.max(instability,
                    Math.min(0.7f, (state.strain() - 0.85f) * 1.6f) * flicker(seconds * 17, seed + 13));
        }
        return Ease.clamp01(instability);
    }

    /** The ring's rattle in [0, 1], the same flicker as the resolve channel of the instability. */
    public float shaken(float seconds) {
        // Shares rate 13 and seed offset 7 with the resolve channel so the two move together.
        // Changing one alone breaks the match.
        return flicker(seconds * SHAKEN_RATE, seed + SHAKEN_SEED_OFFSET);
    }

    /** Smooth seeded noise in [0, 1], squared so it mostly rests low and spikes. */
    static float flicker(float t, int seed) {
        // Value noise: hashes at whole numbers, blended by a smoothstep of the fraction, so it is
        // continuous in t.
        int i = Mth.floor(t);
        float f = t - i;
        float s = f * f * (3 - 2 * f);
        float n = Mth.lerp(s, hash(i, seed), hash(i + 1, seed));
        // Squaring pulls most values down: 0.5 becomes 0.25.
        return n * n;
    }

    private static float hash(int x, int seed) {
        // Int overflow wraps as Java defines. Only the low 16 bits are kept, giving a value in [0,
        // 1].
        int h = x * 374761393 + seed * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }
}
