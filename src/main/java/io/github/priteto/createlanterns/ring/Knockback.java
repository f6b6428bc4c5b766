package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.config.KnockbackSettings;
import io.github.priteto.createlanterns.network.KnockbackPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server-driven knock-back for handled players.
 * <p>
 * The flow:
 * <ol>
 *   <li>{@link LivingIncomingDamageEvent} {@code LOWEST}: note whether an
 *       {@code IS_EXPLOSION} blast is striking the player.</li>
 *   <li>{@link LivingDamageEvent.Pre} {@code HIGH}: for a handled player over
 *       the damage threshold, record the hit's speed, direction and the
 *       player's resistance.</li>
 *   <li>{@link LivingKnockBackEvent} {@code HIGHEST}: cancel vanilla knock-back
 *       for struck players.</li>
 *   <li>{@link ExplosionKnockbackEvent} {@code LOWEST}: zero vanilla blast
 *       knock-back and aim the recorded blast blow away from the explosion.</li>
 *   <li>{@link ServerTickEvent.Post}: restore the pre-hit velocity, add our own
 *       push and send it as a {@link KnockbackPayload} to the player and those
 *       watching them.</li>
 * </ol>
 * <p>
 * State is keyed by player UUID and never persisted.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class Knockback {
    private Knockback() {}

    private static final class Struck {
        final ServerPlayer player;
        final Level level;
        /**
         * This is captured when the Struck is created, so it holds the velocity from before the
         * first hit of the tick. settle restores it.
         */
        final Vec3 before;           // velocity when first struck this tick
        final List<Blow> blows = new ArrayList<>();
        boolean blasting;            // true while an IS_EXPLOSION hit is in flight
        @Nullable Blow blast;        // the explosion blow, if any - its way is set from the blast centre

        Struck(ServerPlayer player) {
            this.player = player;
            this.level = player.level();
            this.before = player.getDeltaMovement();
        }
    }

    // One hit: its speed, the way it came, and the player's resistance and
    // footing at the time it landed.
    private static final class Blow {
        final double speed;
        final double top;            // speed ceiling for this hit
        final double steady;         // the player's knock-back resistance for this hit
        final boolean onGround;
        final Vec3 middle;           // body centre when struck
        @Nullable Vec3 way;          // null when no direction is known yet

        Blow(double speed, double top, double steady, boolean onGround, Vec3 middle,
                @Nullable Vec3 way) {
            this.speed = speed;
            this.top = top;
            this.steady = steady;
            this.onGround = onGround;
            this.middle = middle;
            this.way = way;
        }
    }

    /**
     * Entries live for one server tick at most, because onServerTick settles every entry and then
     * clears the map.
     */
    private static final Map<UUID, Struck> STRUCK = new HashMap<>();

    /**
     * Players moved by a ring this server tick; {@link #settle} leaves them
     * alone. Cleared after every tick.
     */
    private static final Set<UUID> RING_MOVED = new HashSet<>();

    // Players in flight from a knock-back, with the game time it was applied.
    // An entry ends when the player lands after leaving the ground, dies,
    // leaves, is carried by ring flight, or after THROWN_TICKS.
    public static final int THROWN_TICKS = 200;   // 10 s
    private static final Map<UUID, Thrown> THROWN = new HashMap<>();

    private static final class Thrown {
        final long at;
        boolean aloft;

        Thrown(long at) { this.at = at; }
    }

    public static final float THRESHOLD = 10F;
    public static final double MIN_KNOCKBACK_SPEED = 9D;
    public static final double SPREAD = 4D;
    public static final double TOP_SPEED = 40D;
    public static final double LIFTED = 0.4D, LIFT_PAST = 0.2D;

    // The throw speed for a hit: zero at or below the threshold, then growing
    // with the square root of the damage past it, capped at top.
    public static double speed(double blow, double threshold, double strength,
            double top) {
        // Written as !(a > b) so that NaN damage, strength or top also gives no throw.
        if (!(blow > threshold) || !(strength > 0D) || !(top > 0D)) return 0D;
        // Capping the excess keeps infinite damage finite. It becomes 1e9, sqrt(1 + 2.5e8) is
        // about 15811, and top then caps the result.
        double past = Math.min(blow - threshold, 1e9D);
        // With strength 1 the base is 9/20 = 0.45 blocks per tick. Damage 14 over threshold 10
        // gives 0.45 * sqrt(2), about 0.64.
        return Math.min(top, strength * MIN_KNOCKBACK_SPEED / 20D
                * Math.sqrt(1D + past / SPREAD));
    }

    // The upward lift for a grounded throw, from its horizontal speed: full up
    // to LIFTED, then only LIFT_PAST of the rest.
    public static double lift(double along) {
        // along 0.3 gives 0.3, and along 1.0 gives 0.4 + 0.2 * 0.6 = 0.52.
        return Math.min(along, LIFTED) + LIFT_PAST * Math.max(0D, along - LIFTED);
    }

    // The push for one blow: along its way at the given speed, lifted when
    // grounded, capped at top and scaled down by the resistance.
    public static Vec3 push(Vec3 way, double speed, boolean onGround,
            double steady, double top) {
        double dist = way.length();
        // Resistance 1 leaves held at 0 and no push. Resistance 0.25 keeps three quarters.
        double held = 1D - Math.clamp(steady, 0D, 1D);
        // A near-zero way would divide by almost nothing when normalised, so it gives no push.
        if (!(speed > 0D && dist > 1e-6D && held > 0D && top > 0D)) return Vec3.ZERO;
        Vec3 push = way.scale(speed / dist);
        if (onGround) {
            // On the ground a downward part becomes 0 and y is raised to at least the lift, never
            // lowered.
            push = new Vec3(push.x, Math.max(Math.max(push.y, 0D),
                    lift(push.horizontalDistance())), push.z);
        }
        // The cap comes before resistance, so a resisted push ends below top.
        if (push.length() > top) push = push.scale(top / push.length());
        return push.scale(held);
    }

    /**
     * Is this player's knock-back handled here, under the current knockback scope?
     *
     * <ul>
     *   <li>{@code BEARERS}: only players currently wearing a ring.</li>
     *   <li>{@code EVERYONE}: every server-side real player.</li>
     *   <li>{@code NO_ONE}: knock-back stays entirely vanilla.</li>
     * </ul>
     *
     * <p>Fake players are excluded under every mode.
     */
    public static boolean handlesKnockback(Entity entity) {
        if (!(entity instanceof ServerPlayer player)
                || player instanceof FakePlayer) return false;
        return switch (GLConfig.SERVER.knockback().scope()) {
            case BEARERS -> RingService.worn(player) != null;
            case EVERYONE -> true;
            case NO_ONE -> false;
        };
    }

    /** The way a living body was struck, or null when nothing gives one. */
    @Nullable
    public static Vec3 way(LivingEntity victim, DamageSource source) {
        // Explosions keep a way even when tagged NO_KNOCKBACK, and onBlast then re-aims them from
        // the blast centre.
        if (source.is(DamageTypeTags.NO_KNOCKBACK)
                && !source.is(DamageTypeTags.IS_EXPLOSION)) return null;
        Vec3 middle = victim.getBoundingBox().getCenter();
        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile projectile) {
            Vec3 flew = projectile.getDeltaMovement();
            // A moving projectile pushes along its own flight. One at rest falls back to its
            // offset from the body.
            return flew.lengthSqr() > 1e-6D ? flew
                    : middle.subtract(projectile.position());
        }
        // Precedence: direct entity, then source position, then causing entity.
        if (direct != null) return middle.subtract(direct.getBoundingBox().getCenter());
        Vec3 from = source.getSourcePosition();
        if (from != null) return middle.subtract(from);
        Entity causing = source.getEntity();
        return causing != null ? middle.subtract(causing.getBoundingBox().getCenter()) : null;
    }

    /** The share of knock-back the body resists, from its (explosion) knock-back
     *  resistance, clamped to 0..1. */
    static double steadiness(LivingEntity player, boolean blast) {
        return Math.clamp(player.getAttributeValue(blast
                ? Attributes.EXPLOSION_KNOCKBACK_RESISTANCE
                : Attributes.KNOCKBACK_RESISTANCE), 0D, 1D);
    }

    // The victim and hit origin of a hurt() call made through this class, so
    // the damage handler can use the given origin instead of the source's.
    @Nullable private static LivingEntity currentVictim;
    @Nullable private static Vec3 currentHitOrigin;

    public static boolean hurt(LivingEntity victim, DamageSource source,
            float amount, @Nullable Vec3 from) {
        // The previous pair is saved and restored in finally, so nested hurt calls and thrown
        // exceptions leave the outer call's origin in place.
        LivingEntity wasStriking = currentVictim;
        Vec3 wasFrom = currentHitOrigin;
        currentVictim = victim;
        currentHitOrigin = from;
        try {
            return victim.hurt(source, amount);
        } finally {
            currentVictim = wasStriking;
            currentHitOrigin = wasFrom;
        }
    }

    /** Is this entity in flight from a knock-back right now. */
    public static boolean thrown(Entity entity) {
        return THROWN.containsKey(entity.getUUID());
    }

    /** Marks a player moved by a ring this tick, exempting them from
     *  {@link #settle}. */
    static void markRingMoved(Entity entity) {
        if (entity instanceof ServerPlayer) RING_MOVED.add(entity.getUUID());
    }

    /** Drops everything held for a player. */
    public static void forget(ServerPlayer player) {
        STRUCK.remove(player.getUUID());
        THROWN.remove(player.getUUID());
    }

    private static Struck struck(ServerPlayer player) {
        // Only the first hit in a tick creates the entry, so before is the velocity ahead of all
        // of them.
        return STRUCK.computeIfAbsent(player.getUUID(), id -> new Struck(player));
    }

    /**
     * Starts tracking a handled player as struck this tick and notes whether
     * the incoming hit is an explosion.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onIncoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!handlesKnockback(player)) return;
        Struck struck = struck(player);
        boolean blast = event.getSource().is(DamageTypeTags.IS_EXPLOSION);
        // blast is reset on each new explosion hit, so onBlast cannot re-aim a blow left from an
        // earlier blast.
        struck.blasting = blast;
        if (blast) struck.blast = null;
    }

    /**
     * Records a blow for a handled player whose damage gives a throw speed.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void onLanding(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!handlesKnockback(player)) return;
        KnockbackSettings rule = GLConfig.SERVER.knockback();
        double speed = speed(event.getNewDamage(), rule.threshold(),
                rule.strength(), rule.topSpeed());
        // A hit under the threshold records no blow. The player is still in STRUCK from
        // onIncoming, so vanilla knock-back is cancelled and settle restores the velocity with no
        // push.
        if (speed <= 0D) return;

        DamageSource source = event.getSource();
        boolean blast = source.is(DamageTypeTags.IS_EXPLOSION);
        // A hit made through hurt() uses the origin it was given.
        boolean told = currentVictim == player;
        Vec3 middle = player.getBoundingBox().getCenter();
        Vec3 way = told
                ? (currentHitOrigin == null ? null : middle.subtract(currentHitOrigin))
                : way(player, source);
        Blow blow = new Blow(speed, rule.topSpeed(), steadiness(player, blast),
                player.onGround(), middle, way);
        Struck struck = struck(player);
        struck.blows.add(blow);
        // Only a blast whose way came from the source is re-aimed by onBlast. A hurt() blast keeps
        // its given origin.
        if (blast && !told) struck.blast = blow;
    }

    /**
     * Cancels vanilla knock-back for players struck this tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onKnockBack(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // This holds even when no blow was recorded this tick.
        if (STRUCK.containsKey(player.getUUID())) event.setCanceled(true);
    }

    /**
     * Zeroes vanilla explosion knock-back for a struck player and aims the
     * recorded blast blow away from the explosion centre.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onBlast(ExplosionKnockbackEvent event) {
        Struck struck = event.getAffectedEntity() instanceof ServerPlayer player
                ? STRUCK.get(player.getUUID()) : null;
        if (struck == null || !struck.blasting) return;
        // Cleared so only the first knock-back event after an explosion hit acts on it.
        struck.blasting = false;
        event.setKnockbackVelocity(Vec3.ZERO);
        if (struck.blast != null) {
            struck.blast.way = struck.blast.middle.subtract(event.getExplosion().center());
            struck.blast = null;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onServerTick(ServerTickEvent.Post event) {
        if (!STRUCK.isEmpty()) {
            // Settling reads RING_MOVED, so that set is cleared only after every entry is settled.
            for (Struck struck : STRUCK.values()) settle(struck);
            STRUCK.clear();
        }
        RING_MOVED.clear();
        if (!THROWN.isEmpty()) tickThrown(event.getServer());
    }

    private static void settle(Struck struck) {
        ServerPlayer player = struck.player;
        if (player.isRemoved() || !player.isAlive()
                || player.level() != struck.level) return;
        if (HeldEntities.isHeld(player)) return;
        if (RING_MOVED.contains(player.getUUID())) return;

        // Undo whatever the hits did to the velocity.
        player.setDeltaMovement(struck.before);
        // Cleared so vanilla does not send its own motion update for the restored velocity this
        // tick.
        player.hurtMarked = false;

        // A passenger gets back the velocity from before the hits, with no push added.
        if (player.isPassenger()) return;

        // Sum the blows, capped at the highest ceiling among them.
        Vec3 push = Vec3.ZERO;
        double top = 0D;
        for (Blow blow : struck.blows) {
            if (blow.way == null) continue;
            push = push.add(push(blow.way, blow.speed, blow.onGround,
                    blow.steady, blow.top));
            top = Math.max(top, blow.top);
        }
        // Two blows of 30 the same way with top 40 sum to 60, which is cut to 40.
        if (push.length() > top) push = push.scale(top / push.length());
        if (push.lengthSqr() < 1e-8D) return;
        player.setDeltaMovement(player.getDeltaMovement().add(push));
        // A new push restarts the flight timer.
        THROWN.put(player.getUUID(), new Thrown(player.level().getGameTime()));

        KnockbackPayload payload = new KnockbackPayload(player.getId(), push);
        send(player, payload);
        if (player.level() instanceof ServerLevel level) {
            for (ServerPlayer watcher : level.getChunkSource().chunkMap.getPlayersWatching(player)) {
                send(watcher, payload);
            }
        }
    }

    // Retires in-flight entries: gone, dead, carried by ring flight, expired,
    // or landed after having left the ground.
    private static void tickThrown(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Thrown>> it = THROWN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Thrown> entry = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Thrown thrown = entry.getValue();
            // Game time behind the recorded time also ends the entry.
            if (player == null || !player.isAlive()
                    || RingFlight.carries(player)
                    || player.level().getGameTime() - thrown.at > THROWN_TICKS
                    || player.level().getGameTime() < thrown.at) {
                it.remove();
            } else if (!player.onGround()) {
                thrown.aloft = true;
            } else if (thrown.aloft) {
                it.remove();
            }
        }
    }

    private static void send(ServerPlayer player, KnockbackPayload payload) {
        // Only clients that registered the payload channel receive it.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so they are emptied when a server stops. Another server started in
        // the same process then begins with no state.
        STRUCK.clear();
        RING_MOVED.clear();
        THROWN.clear();
    }

}
