package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Landings worth witnessing.
 *
 * <p>Tracks each wearer's descent and, when they touch down, charges hard
 * landings against ring energy (any shortfall is taken as fall damage). Landings
 * deep enough to count as hero landings send a light effect and a sound and,
 * when enabled, a shockwave that shoves nearby living entities away. The
 * shockwave only pushes entities the wearer could otherwise harm; held things
 * are skipped.
 */
public final class HeroLandings {
    /** Descent (blocks per tick) that makes a soft landing. */
    public static final double SOFT = 0.35;
    /** Descent that makes a hero landing. */
    public static final double HERO = 1.1;
    /** Descent that makes a hero landing after a real fall. */
    public static final double HERO_FROM_FALL = 0.6;
    /** Descent from which a landing is charged. */
    public static final double MIN_CUSHIONED_DESCENT = 0.6;
    /** Per-tick drop outside flight that marks a fall. */
    public static final double MIN_FALL_DROP = 0.9;

    /** Ticks between ground shockwaves. */
    public static final int SHOCKWAVE_COOLDOWN = 10;

    /** Ticks after a crash during which a landing is not charged again. */
    private static final int CRASH_GRACE_TICKS = 3;

    /**
     * Entries stay until forget is called; crashed and tick create them on demand.
     */
    private static final Map<UUID, Track> TRACKS = new HashMap<>();

    private static final class Track {
        double x;
        double y;
        double z;
        double lastDrop;
        double previousDrop;
        double lastHorizontal;
        double previousHorizontal;
        boolean onGround = true;
        boolean fell;
        /**
         * Starting at half of Long.MIN_VALUE makes now - lastShock and now - crashedAt huge
         * without overflowing, so neither the cooldown nor the grace blocks the first landing.
         */
        long lastShock = Long.MIN_VALUE / 2;
        long crashedAt = Long.MIN_VALUE / 2;
    }

    private HeroLandings() {}

    /** Whether the player's worn, powered ring absorbs their landings. */
    public static boolean absorbsFall(Player player) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        return state != null && state.isWorn() && state.power().isOn();
    }

    /** 2 for a hero landing, 1 for a soft one, 0 otherwise. */
    public static int kind(double drop, boolean fell) {
        // Reads as (drop >= HERO or a fall of at least HERO_FROM_FALL) and the config flag. With
        // hero landings disabled, those drops score 1 instead.
        if ((drop >= HERO || fell && drop >= HERO_FROM_FALL)
                && GLConfig.SERVER.flight().heroLandings()) {
            return 2;
        }
        return drop >= SOFT ? 1 : 0;
    }

    public static double reach(double drop) {
        // A drop of 1.1 gives 3.04 blocks. Drops are capped at 5, giving at most 8.5 blocks.
        return 1.5 + 1.4 * Math.min(drop, 5.0);
    }

    /** Horizontal shove at a distance, falling off to nothing at the reach. */
    public static double push(double drop, double distance) {
        double reach = reach(drop);
        if (distance >= reach) {
            return 0;
        }
        // At drop 1.1, the push is 0.349 at the centre, half that midway, and 0 at the reach.
        return (0.25 + 0.09 * Math.min(drop, 5.0)) * (1.0 - distance / reach);
    }

    static void crashed(ServerPlayer player) {
        TRACKS.computeIfAbsent(player.getUUID(), id -> new Track()).crashedAt = player.level().getGameTime();
    }

    static void tick(ServerPlayer player, RingState state) {
        Track track = TRACKS.get(player.getUUID());
        // The first tick for a player only seeds the position, so it can never count as a landing.
        if (track == null) {
            track = new Track();
            track.x = player.getX();
            track.y = player.getY();
            track.z = player.getZ();
            track.onGround = player.onGround();
            TRACKS.put(player.getUUID(), track);
            return;
        }
        // While held, the motion history is wiped so that being carried or released is not read as
        // a fall.
        if (HeldEntities.isHeld(player)) {
            track.previousHorizontal = 0.0;
            track.lastHorizontal = 0.0;
            track.previousDrop = 0.0;
            track.lastDrop = 0.0;
            track.fell = false;
            track.onGround = player.onGround();
            track.x = player.getX();
            track.y = player.getY();
            track.z = player.getZ();
            return;
        }
        double drop = track.y - player.getY();
        double along = Math.sqrt(Mth.square(player.getX() - track.x) + Mth.square(player.getZ() - track.z));
        // Treat huge jumps (teleports) as no motion.
        if (Math.abs(drop) > 150.0 || along > 150.0) {
            along = 0.0;
            drop = 0.0;
        }
        boolean ground = player.onGround();
        // A landing is the tick the player goes from air to ground. This must run before the
        // ground branch below zeroes the drops it averages.
        if (ground && !track.onGround && absorbsFall(player) && !FlightLimits.weightless(player.level(), player.getY())) {
            // The descent averages the last two airborne per-tick drops in blocks.
            double descent = Math.max(0.0, (track.lastDrop + track.previousDrop) / 2.0);
            landed(player, state, track, descent);
        }
        if (!ground) {
            track.previousDrop = track.lastDrop;
            track.lastDrop = drop;
            track.previousHorizontal = track.lastHorizontal;
            track.lastHorizontal = along;
            // Only drops outside flight mark a fall, and flying clears it.
            if (!state.flying() && drop >= MIN_FALL_DROP) {
                track.fell = true;
            }
            if (state.flying()) {
                track.fell = false;
            }
        } else {
            track.previousHorizontal = 0.0;
            track.lastHorizontal = 0.0;
            track.previousDrop = 0.0;
            track.lastDrop = 0.0;
            track.fell = false;
        }
        track.onGround = ground;
        track.x = player.getX();
        track.y = player.getY();
        track.z = player.getZ();
    }

    private static void landed(ServerPlayer player, RingState state, Track track, double descent) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        level.gameEvent(player, GameEvent.HIT_GROUND, player.position());
        // Within CRASH_GRACE_TICKS of a crash, the landing is not charged again, but it can still
        // make a shockwave.
        boolean crashed = now - track.crashedAt <= CRASH_GRACE_TICKS;
        if (descent >= MIN_CUSHIONED_DESCENT && !crashed) {
            float cost = FlightLimits.crashCost(descent) * Willpower.efficiency(RingService.profile(player).willpower());
            // Negative energy counts as none, so paid is never negative.
            float paid = Math.min(cost, Math.max(0.0F, state.energy()));
            state.addEnergy(-paid);
            // Whatever energy could not cover is taken as fall damage.
            float unpaid = cost <= 0.0F ? 0.0F : 1.0F - paid / cost;
            if (unpaid > 0.01F) {
                player.hurt(player.damageSources().fall(), FlightLimits.harm(descent) * unpaid);
            }
        }
        if (kind(descent, track.fell) >= 2 && now - track.lastShock >= SHOCKWAVE_COOLDOWN && !HeldEntities.loose(player)
                && !Knockback.thrown(player)) {
            track.lastShock = now;
            Spectrum band = LightPowers.lightOf(player);
            Vec3 feet = player.position();
            double reach = reach(descent);
            LightFx.send(level, LightFx.Kind.HERO_LANDING, feet, new Vec3(reach, descent, 0.0), band, (float) descent);
            level.playSound(null, feet.x, feet.y, feet.z, GLSounds.FLIGHT_HERO_LAND.get(),
                    SoundSource.PLAYERS, (float) Math.min(1.2, 0.6 + 0.12 * descent),
                    (float) Mth.clamp(1.15 - 0.08 * descent, 0.7, 1.15));
            if (GLConfig.SERVER.landingShockwave()) {
                releaseShockwave(level, player, feet, descent);
            }
        }
    }

    private static void releaseShockwave(ServerLevel level, ServerPlayer bearer, Vec3 at, double descent) {
        double reach = reach(descent);
        UUID holder = HeldEntities.holder(bearer.getUUID());
        // The query box is a cube; entities in its corners beyond the reach get zero strength from
        // push and are skipped.
        for (Entity entity : level.getEntities(bearer, new AABB(at, at).inflate(reach),
                e -> e instanceof LivingEntity)) {
            if (!(entity instanceof LivingEntity living)
                    || !living.isAlive() || living instanceof ArmorStand || living.isSpectator()
                    || bearer.getVehicle() == living || living.getVehicle() == bearer
                    || HeldEntities.isHeld(living) || living.getUUID().equals(holder)) {
                continue;
            }
            // Players are shoved only where the bearer could harm them anyway.
            if (living instanceof Player other
                    && (other.isCreative() || !bearer.canHarmPlayer(other) || !GLConfig.SERVER.world().pvpFlight())) {
                continue;
            }
            double distance = living.position().distanceTo(at);
            double strength = push(descent, distance);
            if (strength <= 0.0) {
                continue;
            }
            // knockback pushes away from the given direction, and this vector points toward the
            // impact, so entities are shoved outward.
            living.knockback(strength, at.x - living.getX(), at.z - living.getZ());
            // The lift is 0.25 at the centre and falls to 0.1 at the reach.
            living.setDeltaMovement(living.getDeltaMovement().add(0.0, 0.1 + 0.15 * (1.0 - distance / reach), 0.0));
            // This marks the entity so its new velocity is sent to clients.
            living.hurtMarked = true;
        }
    }

    static void forget(ServerPlayer player) {
        TRACKS.remove(player.getUUID());
    }
}
