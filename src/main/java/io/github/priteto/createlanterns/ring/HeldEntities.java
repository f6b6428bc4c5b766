/*
 * Keeps the server-side state for entities that a ring bearer grabs, pins in place, or leaves
 * tumbling after letting go. There are three maps: HELD is keyed by bearer, while PINNED and LOOSE
 * are keyed by the entity's UUID. Bearer actions such as take, release, hurl, pin, reach and spin
 * move an entity from one map to another. Each post server tick, onServerTick drives every held
 * entity toward a point along its bearer's look, pulls pinned ones back to their point, and
 * simulates tumbling loose ones. It then broadcasts grip entries and per-dimension pose payloads.
 * Self-moving entities receive their step through the STEERED map, which steer hands back when
 * they move themselves, and event handlers keep the maps consistent across rejoins, teleports and
 * dimension changes.
 */
package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.config.GripSettings;
import io.github.priteto.createlanterns.mixin.AbstractArrowAccessor;
import io.github.priteto.createlanterns.mixin.EntityPersistentDataAccessor;
import io.github.priteto.createlanterns.network.GripsPayload;
import io.github.priteto.createlanterns.network.HeldPosesPayload;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.util.Ease;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

@EventBusSubscriber(modid = "createlanterns")
public final class HeldEntities {

    /**
     * Entity types in this tag are refused by isTooMighty, which isHoldable, take and cannotHold
     * all consult before any other rule.
     */
    public static final TagKey<EntityType<?>> CANNOT_HOLD = TagKey.create(
        Registries.ENTITY_TYPE, CreateLanterns.id("ring_cannot_hold"));

    /**
     * Lets entity types outside the movingKind classes be held. Projectiles never reach this
     * check, because isHoldable decides them by config and flight state alone.
     */
    public static final TagKey<EntityType<?>> CAN_HOLD = TagKey.create(
        Registries.ENTITY_TYPE, CreateLanterns.id("ring_can_hold"));

    /// Id of the gravity modifier put on held living entities
    private static final ResourceLocation WEIGHTLESS = CreateLanterns.id("held");

    /**
     * Key in an entity's persistent data holding its own no-gravity flag from before it was
     * floated. Its presence marks a non-living entity that weightless has floated and not yet
     * restored.
     */
    static final String FLOATED_KEY = "createlanterns:floated";
    /**
     * Last GripMotion argument used for held players in place of 1.0, both when grabbing and when
     * the motion restarts after a crossing.
     */
    private static final double PLAYER_TRUST = 0.5;
    /**
     * Per-tick multiplier on an airborne loose entity's spin, so one second of air leaves about
     * 0.985^20 ≈ 0.74 of the spin.
     */
    private static final double AIR_SPIN_FACTOR = 0.985;
    /**
     * Number of ticks a loose entity must spend down before it starts righting itself.
     */
    static final int SKID_TICKS = 3;
    /**
     * Spin multiplier for every tick a loose entity is down, so after the three skid ticks only
     * 0.45^3 ≈ 0.09 of the spin remains.
     */
    static final double GROUND_SPIN_FACTOR = 0.45;
    /**
     * Shortest stand-up time in ticks, used for an almost upright pose.
     */
    static final int MIN_GET_UP_TICKS = 6;
    /**
     * Extra stand-up ticks scaled by how far the pose is tipped, so stand-up takes from 6 ticks
     * upright to 14 fully upside down.
     */
    static final int EXTRA_GET_UP_TICKS = 8;

    /**
     * Peak pluck lift in blocks, reached by entities at least PLUCK_HEIGHT tall.
     */
    static final double PLUCK_LIFT = 0.45;

    /**
     * Entity height at and above which the full pluck lift applies; a 0.9-block entity gets half.
     */
    static final double PLUCK_HEIGHT = 1.8;

    /**
     * Ticks the pluck lift takes to rise to its peak.
     */
    static final int PLUCK_RISE_TICKS = 3;
    /**
     * Ticks the pluck lift takes to settle back to zero after the rise.
     */
    static final int PLUCK_FALL_TICKS = 9;
    /**
     * Tumble spin added by a hurl per block-per-second of throw speed; a throw at 20 b/s adds 9
     * rad/s.
     */
    private static final double TUMBLE_PER_SPEED = 0.45;
    /**
     * Cap on the hurl tumble, reached from about 29 b/s of throw speed upward.
     */
    private static final double MAX_TUMBLE = 13.0;
    /**
     * Tumble ticks after which a non-player loose entity counts as down, even while still
     * airborne.
     */
    private static final int MAX_TUMBLE_TICKS = 200;
    /// Players tumble for a shorter time before control returns
    private static final int MAX_PLAYER_TUMBLE_TICKS = 60;
    /// Share of a strike's damage a living mover takes itself
    private static final float SWUNG_DAMAGE_SHARE = 0.5F;
    /// Share of a wall impact's damage dealt to the slammed entity
    private static final float WALL_DAMAGE_SHARE = 0.6F;
    /// Mass a wall counts as when working out impact damage
    private static final double WALL_MASS = 8.0;
    /// Smoothing of the goal velocity from tick to tick
    private static final double GOAL_SMOOTHING = 0.5;
    /// Slower than this (blocks per second) a released projectile is stopped
    private static final double MIN_THROW_SPEED = 2.0;

    /// Per-tick vertical drag for floating subjects
    private static final double FLOAT_DRAG = 0.91;

    /// Below this speed a floating subject is stopped outright
    private static final double DRIFT_STOP = 0.01;

    /**
     * Keyed by the bearer's UUID, so each bearer holds at most one entity at a time.
     */
    private static final Map<UUID, Held> HELD = new HashMap<>();
    /**
     * Keyed by the pinned entity's UUID, with the bearer stored inside each record.
     */
    private static final Map<UUID, Pinned> PINNED = new HashMap<>();
    /**
     * Keyed by entity UUID; holds released entities still tumbling or righting themselves.
     */
    private static final Map<UUID, Loose> LOOSE = new HashMap<>();
    /// This tick's movement for entities that move themselves, handed out through steer
    private static final Map<Entity, Vec3> STEERED = new HashMap<>();
    /**
     * Hit cooldowns per mover UUID, mapping a victim's entity id to the game tick from which it
     * may be hit again. Key -1 is used by slam for wall impacts.
     */
    private static final Map<UUID, Map<Integer, Long>> HITS = new HashMap<>();
    /// Dimensions that last received poses - they get an empty update once nothing is left
    private static final Set<ResourceKey<Level>> POSED = new HashSet<>();

    /**
     * Grip state for one entity held by one bearer. It is created by take, updated every tick by
     * follow, and turned into a loose or pinned entry on release.
     */
    private static final class Held {
        /**
         * Not final, because followed swaps in the new instance when the entity rejoins a level
         * under the same UUID.
         */
        Entity entity;
        /// Where the entity is - it follows its bearer through dimensions
        ResourceKey<Level> dimension;
        /// Bearer's yaw at the moment of grabbing
        final float takenYaw;
        /// The entity's own heading at grab time
        final float baseYaw;
        /// Accumulated turn applied by the bearer
        final Quaterniond twist = new Quaterniond();
        /**
         * Replaced with a fresh motion from rest whenever crossed is handled in follow.
         */
        GripMotion motion;
        /// Set after a dimension crossing; the next follow starts the motion afresh
        boolean crossed;
        /**
         * Light value sent in grip entries; it is copied into the Pinned record when the entity is
         * pinned.
         */
        final int light;
        /**
         * Kept within 2 and the bearer's grip reach by take and reach.
         */
        double distance;
        /**
         * Passed to RingGrip.feel each tick; its hold() value scales the force limit in follow.
         */
        final GripStrain feel = new GripStrain();
        /// The grip was lost this tick - the release follows after follow returns
        boolean slipped;
        /**
         * Entity centre at the previous tick, so follow can measure how far the entity actually
         * moved.
         */
        Vec3 lastCentre;
        /// Goal at the last tick
        Vector3d lastGoal;
        /// Smoothed velocity of the goal
        final Vector3d goalVelocity = new Vector3d();
        /**
         * Displayed pose: the bearer's yaw change since the grab combined with twist. It is sent
         * in pose payloads and kept on pin or release.
         */
        final Quaterniond orientation = new Quaterniond();
        /**
         * Orientation at the previous tick, used with rate to derive spin.
         */
        final Quaterniond previous = new Quaterniond();
        /**
         * Smoothed angular velocity in radians per second; it becomes the tumble spin on release.
         */
        final Vector3d spin = new Vector3d();
        /**
         * Ticks followed so far, which drives the pluck lift curve.
         */
        int age;
        /// Picked up off the ground: gets a short lift
        boolean plucked;
        /// Was flying when grabbed: flight resumes on release while still airborne
        boolean wasFlying;

        /**
         * Seeds lastCentre with the current centre, so the first follow measures only movement
         * made since the grab.
         */
        Held(Entity entity, ResourceKey<Level> dimension, float takenYaw, float baseYaw,
             GripMotion motion, int light, double distance) {
            this.entity = entity;
            this.dimension = dimension;
            this.takenYaw = takenYaw;
            this.baseYaw = baseYaw;
            this.motion = motion;
            this.light = light;
            this.distance = distance;
            this.lastCentre = centre(entity);
        }
    }

    /**
     * A fixed entity: point is its centre at pin time, and orientation is a private copy of the
     * held pose.
     */
    private record Pinned(Entity entity, UUID bearer, ResourceKey<Level> dimension, Vec3 point,
                          Quaterniond orientation, float baseYaw, int light) {
    }

    /**
     * Post-release tumble state that fly advances each tick until done reports true.
     */
    private static final class Loose {
        final Entity entity;
        final UUID bearer;
        final ResourceKey<Level> dimension;
        /**
         * Game time at which the impact window ends, 60 ticks after release.
         */
        final long until;
        /// Accumulated tumble, identity when upright
        final Quaterniond orientation;
        /// Angular velocity per second
        final Vector3d spin;
        /// Heading the entity keeps while tumbling
        float baseYaw;
        /**
         * Calls to fly so far, compared against the tumble tick limit.
         */
        int ticks;
        /// Standing back up
        boolean righting;
        /**
         * Ticks spent down before righting starts.
         */
        int skidTicks;
        /// Pose at the start of standing up
        final Quaterniond lay = new Quaterniond();
        /// Stand-up ticks done
        int rising;
        /// Stand-up length
        int riseTicks;
        /**
         * Delta movement from the previous tick, used as the impact speed when a collision shows
         * up this tick.
         */
        Vec3 before;

        /**
         * Seeds before with the entity's current velocity, so the first fly has a reference speed
         * for impacts.
         */
        Loose(Entity entity, UUID bearer, ResourceKey<Level> dimension, long until,
              Quaterniond orientation, Vector3d spin, float baseYaw) {
            this.entity = entity;
            this.bearer = bearer;
            this.dimension = dimension;
            this.until = until;
            this.orientation = orientation;
            this.spin = spin;
            this.baseYaw = baseYaw;
            this.before = entity.getDeltaMovement();
        }

        /// The tumble ends once the fixed time has passed and the pose is back to level
        boolean done(long now) {
            // An entity still righting itself after until stays in LOOSE. isIdentity ignores w, so
            // a negated identity quaternion also counts as upright.
            return now > until && isIdentity(orientation);
        }
    }

    /**
     * Only static members; instances are never made.
     */
    private HeldEntities() {
    }

    /**
     * Checks run cheapest first. Dead, removed and spectator entities, tagged or config-blocked
     * types, creative or spectator players and marker armor stands are refused. Projectiles are
     * decided only by the catch config and flight state; everything else must be a moving kind or
     * carry the CAN_HOLD tag.
     */
    public static boolean isHoldable(Entity entity) {
        if (!entity.isAlive() || entity.isRemoved() || entity.isSpectator() || isTooMighty(entity)) {
            return false;
        }
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        if (entity instanceof ArmorStand stand && stand.isMarker()) {
            return false;
        }
        if (entity instanceof Projectile projectile) {
            return GLConfig.SERVER.grip().catchProjectiles() && isInFlight(projectile);
        }
        return movingKind(entity) || entity.getType().is(CAN_HOLD);
    }

    /**
     * Entity classes that are holdable without a tag. movesItself and floats build on the same
     * set.
     */
    private static boolean movingKind(Entity entity) {
        return entity instanceof LivingEntity
            || entity instanceof ItemEntity
            || entity instanceof VehicleEntity
            || entity instanceof PrimedTnt
            || entity instanceof FallingBlockEntity;
    }

    /// The config class of an entity: players, hostile mobs or passive mobs; null for
    /// anything else
    @Nullable
    public static GripSettings.Kind kind(Entity entity) {
        // Order matters: players are checked before Enemy and Mob, and a hostile mob that is also
        // a Mob is reported as HOSTILE_MOBS.
        if (entity instanceof Player) return GripSettings.Kind.PLAYERS;
        if (entity instanceof Enemy) return GripSettings.Kind.HOSTILE_MOBS;
        if (entity instanceof Mob) return GripSettings.Kind.PASSIVE_MOBS;
        return null;
    }

    /// The first barred kind among the entity and its passengers, or null
    @Nullable
    static GripSettings.Kind barredKind(Entity entity, Predicate<GripSettings.Kind> may) {
        // Recurses depth-first through passengers, so one barred rider anywhere in the stack bars
        // the whole stack and is the kind returned.
        var kind = kind(entity);
        if (kind != null && !may.test(kind)) {
            return kind;
        }
        for (var passenger : entity.getPassengers()) {
            var barred = barredKind(passenger, may);
            if (barred != null) return barred;
        }
        return null;
    }

    private static boolean isTooMighty(Entity entity) {
        // True when the type carries the CANNOT_HOLD tag or the grip config blocks it.
        return entity.getType().is(CANNOT_HOLD) || GLConfig.SERVER.grip().blocks(entity.getType());
    }

    /// Only projectiles still flying can be caught
    private static boolean isInFlight(Projectile projectile) {
        // Arrows count only while not in the ground, and firework rockets only while isShotAtAngle
        // is true. Fishing hooks and shulker bullets never count; any other projectile always
        // does.
        if (projectile instanceof AbstractArrow arrow) {
            return !((AbstractArrowAccessor) arrow).createlanterns$inGround();
        }
        if (projectile instanceof FireworkRocketEntity rocket) {
            return rocket.isShotAtAngle();
        }
        return !(projectile instanceof FishingHook) && !(projectile instanceof ShulkerBullet);
    }

    /// Own mass plus every rider's: a mount resists with the whole tower it carries
    public static double mass(Entity entity) {
        // Recursive, so a mount carrying a rider that carries another rider counts all three
        // bodies.
        double mass = ownMass(entity);
        for (var passenger : entity.getPassengers()) {
            mass += mass(passenger);
        }
        return mass;
    }

    /**
     * Bounding-box volume is the base, scaled per kind. A 64-item stack weighs 0.02 + 0.64 = 0.66.
     * A minecart of 0.98 by 0.7 weighs about 0.98·0.98·0.7·3 ≈ 2.0. Falling blocks, primed TNT and
     * projectiles use fixed values.
     */
    private static double ownMass(Entity entity) {
        double width = entity.getBbWidth();
        double height = entity.getBbHeight();
        if (entity instanceof LivingEntity living) {
            return livingMass(width, height,
                living.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        }
        if (entity instanceof ItemEntity item) {
            return 0.02 + 0.01 * item.getItem().getCount();
        }
        if (entity instanceof AbstractMinecart) return width * width * height * 3.0;
        if (entity instanceof Boat) return width * width * height * 0.5;
        if (entity instanceof FallingBlockEntity) return 2.0;
        if (entity instanceof PrimedTnt) return 1.5;
        if (entity instanceof Projectile) return 0.1;
        return width * width * height;
    }

    /// Volume-proxy mass, heavier as the body shrugs off knockback
    public static double livingMass(double width, double height, double knockbackResistance) {
        // Knockback resistance is clamped to 0..1, so mass ranges from one to twenty times the box
        // volume. A 0.6 by 1.8 body weighs 0.648 with no resistance and 12.96 with full
        // resistance.
        return width * width * height * (1.0 + 19.0 * Math.clamp(knockbackResistance, 0.0, 1.0));
    }

    public static Vec3 centre(Entity entity) {
        // Position is at the feet, so half the bounding-box height is added to reach the middle of
        // the box.
        return entity.position().add(0.0, entity.getBbHeight() / 2.0, 0.0);
    }

    /**
     * Grabs the entity with the given network id for the bearer. Every gate runs before any state
     * changes, so a refused take leaves an existing grip, pins and tumbles untouched. The gates
     * are: ring worn and awake, valid target, holdable, not barred, PvP allowed, not carried,
     * within reach, free or already this bearer's, not too heavy, and affordable.
     */
    public static void take(ServerPlayer player, int id) {
        RingState state = RingService.worn(player);
        if (state == null) {
            return;
        }
        // A false from wake ends the attempt before the target is even looked up.
        if (!RingService.wake(player)) {
            return;
        }

        ServerLevel level = player.serverLevel();
        Entity entity = level.getEntity(id);
        // A bearer can never grab itself.
        if (entity == null || entity == player) {
            return;
        }
        if (isTooMighty(entity) || !isHoldable(entity)) {
            return;
        }
        // Checks the target and every passenger against the hold permission, so a permitted mount
        // carrying a barred rider is refused.
        if (barredKind(entity, GLConfig.SERVER.grip()::mayHold) != null) return;
        if (entity instanceof Player target && !mayHold(player, target)) {
            return;
        }
        // Refuses anything sharing the bearer's root vehicle, such as the bearer's own mount or a
        // fellow passenger.
        if (carries(player, entity)) {
            return;
        }

        LanternProfile profile = RingService.profile(player);
        float will = profile.willpower();
        double distance = player.getEyePosition().distanceTo(centre(entity));
        // Allows 4 blocks of slack beyond grip reach, measured from the eyes to the target's
        // centre; the held distance is still clamped to reach below.
        if (distance > Willpower.gripReach(will) + 4.0) {
            return;
        }
        UUID holder = holder(entity.getUUID());
        // Another bearer's hold or pin blocks the take; this bearer's own pin can be taken back.
        if (holder != null && !holder.equals(player.getUUID())) {
            return;
        }
        // Weight is judged with the gravity at the target's centre height, so the same entity may
        // be liftable in one place and not another.
        if (RingGrip.tooHeavy(player, mass(entity), Cosmonautics.entityGravity(level, centre(entity).y))) {
            return;
        }

        // With efficiency and cost scale both 1, a take costs 1.5·1.5 = 2.25 energy; the cost does
        // not depend on mass.
        float cost = 1.5F * Willpower.efficiency(will) * 1.5F * RingGrip.costScale();
        if (state.energy() < cost) {
            return;
        }

        // Any current hold is released only after all gates have passed, which keeps the
        // one-entity-per-bearer rule in HELD.
        RingGrip.release(player);
        // Flight state is read before loosen runs, because loosen hands a player target to
        // RingFlight.taken.
        RingState ownRing = entity instanceof ServerPlayer otherPlayer ? RingService.worn(otherPlayer) : null;
        boolean wasFlying = ownRing != null && ownRing.flying();
        // A pinned or tumbling entity leaves those maps, so it is tracked in exactly one place;
        // its heading and pose carry over below.
        Pinned pin = PINNED.remove(entity.getUUID());
        Loose loose = LOOSE.remove(entity.getUUID());
        state.addEnergy(-cost);
        RingService.train(player, 0.02F);

        // Dismounts the target, ejects a player-controlled passenger and wakes a sleeper before
        // gravity is switched off.
        loosen(entity);
        weightless(entity, true);
        // The bearer becomes the projectile's owner; ender pearls keep their owner.
        if (entity instanceof Projectile projectile && !(entity instanceof ThrownEnderpearl)) {
            projectile.setOwner(player);
        }

        // Delta movement is per tick, and GripMotion works in blocks per second, hence the factor
        // of 20.
        Vector3d velocity = toJoml(entity.getDeltaMovement()).mul(20.0);
        GripMotion motion = new GripMotion(
            toJoml(centre(entity)), velocity, 70.0, 12.0,
            entity instanceof Player ? PLAYER_TRUST : 1.0
        );
        // Heading priority: the pin's stored heading, then the tumble's, then the entity's own
        // body or yaw rotation.
        float baseYaw = pin != null ? pin.baseYaw()
            : loose != null ? loose.baseYaw
            : heading(entity);
        Held held = new Held(
            entity, level.dimension(), player.getYRot(), baseYaw,
            motion, RingGrip.light(player),
            Math.clamp(distance, 2.0, Willpower.gripReach(will))
        );
        // Only grounded non-projectiles get the pluck lift.
        held.plucked = entity.onGround() && !(entity instanceof Projectile);
        held.wasFlying = wasFlying;
        // Restores the pin's or tumble's orientation as twist, so a retaken entity keeps its pose
        // instead of snapping upright.
        if (pin != null) {
            held.twist.set(pin.orientation());
        }
        if (loose != null) {
            held.twist.set(loose.orientation);
        }
        held.orientation.set(held.twist);
        held.previous.set(held.twist);
        // Seeds lastGoal so the first follow's goal velocity reflects real movement rather than a
        // jump from nothing.
        held.lastGoal = goal(player, held);
        HELD.put(player.getUUID(), held);

        // Pitch follows the target's total mass, riders included.
        RingGrip.sound(level, toJoml(centre(entity)), GLSounds.GRIP_TAKE.get(), 0.9F, RingGrip.heftPitch(mass(entity)));
        RingGrip.broadcast(level);
        CorpsSounds.powerOn(player);
    }

    /// Lets go, keeping the held motion unless throwing this kind is barred
    static boolean release(ServerPlayer player) {
        // Removing from HELD first makes the broadcast below omit this hold.
        Held held = HELD.remove(player.getUUID());
        if (held == null) {
            return false;
        }
        // When throwing is barred, the entity still becomes loose, with its current pose but no
        // velocity or spin.
        if (barredKind(held.entity, GLConfig.SERVER.grip()::mayHurl) != null) {
            letGo(held, player.getUUID(), new Vector3d(), new Vector3d());
        } else {
            letGo(held, player.getUUID(), held.motion.velocity(), held.spin);
        }
        // Flight resumes only for a player that was flying when grabbed, is still airborne, and is
        // still in the hold's dimension.
        if (held.wasFlying && held.entity instanceof ServerPlayer flier
            && !flier.onGround() && valid(flier, held.dimension)) {
            RingState state = RingService.worn(flier);
            if (state != null && !state.flying()) {
                RingFlight.start(flier, state);
            }
        }
        // Uses the hold's own dimension, which may differ from the bearer's after a crossing.
        ServerLevel level = levelOf(player.getServer(), held.dimension);
        if (level != null) {
            RingGrip.sound(level, toJoml(centre(held.entity)), GLSounds.GRIP_RELEASE.get(), 0.6F, 1.0F);
            RingGrip.broadcast(level);
        }
        return true;
    }

    /// Throws along the look, with the held entity's current velocity added
    static boolean hurl(ServerPlayer player) {
        // Read but not removed, so a failed or barred hurl leaves the grip in place.
        Held held = HELD.get(player.getUUID());
        if (held == null) {
            return false;
        }
        RingState state = RingService.worn(player);
        // No ring or an invalid entity turns the hurl into a plain release; true still reports the
        // input as handled.
        if (state == null || !valid(held.entity, held.dimension)) {
            release(player);
            return true;
        }
        // A barred hurl does nothing at all but still reports the input as handled.
        if (barredKind(held.entity, GLConfig.SERVER.grip()::mayHurl) != null) return true;

        LanternProfile profile = RingService.profile(player);
        float will = profile.willpower();
        double mass = mass(held.entity);
        double boost = RingGrip.windBoost(player);
        // Cost grows with mass. For a 0.648 body with efficiency, wind boost and cost scale all 1,
        // it is (1 + 0.013)·1.5 ≈ 1.52.
        float cost = (1.0F + 0.02F * (float) mass)
            * Willpower.efficiency(will) * 1.5F
            * (float) boost * RingGrip.costScale();
        if (state.energy() < cost) {
            // If the energy cannot be paid, the entity drops with its held motion instead of being
            // thrown.
            release(player);
            return true;
        }

        state.addEnergy(-cost);
        RingService.train(player, 0.03F);
        RingGrip.clearWind(player);
        HELD.remove(player.getUUID());
        Vec3 look = player.getLookAngle();
        double speed = RingGrip.hurlSpeed(mass, player) * boost;
        // The throw is added to the velocity the entity already had in the grip, in blocks per
        // second.
        Vector3d velocity = new Vector3d(held.motion.velocity()).add(
            look.x * speed, look.y * speed, look.z * speed);
        // A horizontal axis perpendicular to the bearer's heading; spinning about it tumbles the
        // body end over end along the throw.
        Vector3d left = new Vector3d(Math.cos(Math.toRadians(player.getYRot())), 0.0,
            Math.sin(Math.toRadians(player.getYRot())));
        Vector3d spin = new Vector3d(held.spin);
        // Projectiles keep only their held spin and get no tumble; letGo then points them along
        // the velocity instead.
        if (!(held.entity instanceof Projectile)) {
            spin.add(left.mul(Math.min(MAX_TUMBLE, speed * TUMBLE_PER_SPEED)));
        }
        letGo(held, player.getUUID(), velocity, spin);

        ServerLevel level = player.serverLevel();
        RingGrip.sound(level, toJoml(centre(held.entity)), GLSounds.GRIP_HURL.get(), 1.0F, RingGrip.heftPitch(mass));
        RingService.sendEvent(player, RingEventType.GRIP_HURLED);
        RingGrip.broadcast(level);
        return true;
    }

    /**
     * True while the bearer has an entity in HELD; pins are not counted.
     */
    static boolean holds(ServerPlayer player) {
        return HELD.containsKey(player.getUUID());
    }

    /**
     * True when nothing is held, or when neither the held entity nor its passengers bar throwing.
     */
    static boolean canHurl(ServerPlayer player) {
        Held held = HELD.get(player.getUUID());
        return held == null || barredKind(held.entity, GLConfig.SERVER.grip()::mayHurl) == null;
    }

    /// Fixes the held entity in place where it is, up to the given number of pins
    static boolean pin(ServerPlayer player, int most) {
        // Turns the current hold into a pin at the entity's present centre, subject to the pin
        // permission and the limit.
        Held held = HELD.get(player.getUUID());
        if (held == null) {
            return false;
        }
        if (!valid(held.entity, held.dimension)) {
            release(player);
            return true;
        }
        if (barredKind(held.entity, GLConfig.SERVER.grip()::mayPin) != null) return true;
        // The limit counts the bearer's RingGrip.pins together with pinned entities. Reaching it
        // still returns true, so the input is consumed and the grip stays.
        if (RingGrip.pins(player).size() + pinCount(player) >= most) {
            return true;
        }
        HELD.remove(player.getUUID());
        Entity entity = held.entity;
        // The orientation is copied, so the pin does not share the Held quaternion.
        PINNED.put(entity.getUUID(), new Pinned(entity, player.getUUID(), held.dimension,
            centre(entity), new Quaterniond(held.orientation), held.baseYaw, held.light));
        // Zeroing velocity stops any remaining motion from carrying the entity off its point.
        entity.setDeltaMovement(Vec3.ZERO);
        markMoved(entity);
        ServerLevel level = player.serverLevel();
        RingGrip.sound(level, toJoml(centre(entity)), GLSounds.GRIP_PIN.get(), 0.9F, RingGrip.heftPitch(mass(entity)));
        RingGrip.broadcast(level);
        return true;
    }

    /**
     * Sets a new grip distance; out-of-range values are clamped, so asking for 1 gives 2.
     */
    static boolean reach(ServerPlayer player, double distance) {
        Held held = HELD.get(player.getUUID());
        if (held == null) {
            return false;
        }
        held.distance = Math.clamp(distance, 2.0,
            Willpower.gripReach(RingService.profile(player).willpower()));
        return true;
    }

    /// Applies a turn to the held entity's twist
    static boolean spin(ServerPlayer player, Quaterniond turn) {
        // Changes only twist; follow folds it into orientation on the next tick.
        Held held = HELD.get(player.getUUID());
        if (held == null) {
            return false;
        }
        RingGrip.twist(held.twist, held.takenYaw, player.getYRot(), turn);
        return true;
    }

    /// Drops whatever the bearer is no longer allowed to hold and stops it dead
    static void releaseDisallowed(ServerPlayer bearer) {
        // Unlike a normal release, anything freed here stops dead with no tumble.
        List<Entity> freed = new ArrayList<>();
        Held held = HELD.get(bearer.getUUID());
        // release moves the held entity into LOOSE; the loop below takes it out again and zeroes
        // its velocity.
        if (held != null && cannotHold(bearer, held.entity) && release(bearer)) {
            freed.add(held.entity);
        }

        Set<ResourceKey<Level>> changed = new HashSet<>();
        Iterator<Pinned> it = PINNED.values().iterator();
        while (it.hasNext()) {
            Pinned pin = it.next();
            // Pins of this bearer that are no longer allowed are dropped with gravity restored and
            // without letGo, so they are never made loose.
            if (pin.bearer().equals(bearer.getUUID()) && cannotHold(bearer, pin.entity())) {
                it.remove();
                weightless(pin.entity(), false);
                freed.add(pin.entity());
                changed.add(pin.dimension());
            }
        }

        // Clearing LOOSE and HITS and zeroing velocity stops the freed entities dead and forgets
        // their hit cooldowns.
        for (Entity entity : freed) {
            LOOSE.remove(entity.getUUID());
            HITS.remove(entity.getUUID());
            entity.setDeltaMovement(Vec3.ZERO);
            markMoved(entity);
        }
        // Each affected dimension is broadcast once; the held release has already broadcast on its
        // own.
        for (ResourceKey<Level> dimension : changed) {
            ServerLevel level = levelOf(bearer.getServer(), dimension);
            if (level != null) {
                RingGrip.broadcast(level);
            }
        }
    }

    /// Lets go of pinned entities that may no longer be pinned
    static void unpinBarred(ServerPlayer bearer) {
        // Barred pins go through letGo with no velocity or spin, so a tilted pin becomes a loose
        // entity that rights itself.
        Set<ResourceKey<Level>> changed = new HashSet<>();
        Iterator<Pinned> it = PINNED.values().iterator();
        while (it.hasNext()) {
            Pinned pin = it.next();
            if (pin.bearer().equals(bearer.getUUID())
                && barredKind(pin.entity(), GLConfig.SERVER.grip()::mayPin) != null) {
                it.remove();
                letGo(pin.entity(), pin.bearer(), pin.dimension(), Vec3.ZERO,
                    pin.orientation(), new Vector3d(), pin.baseYaw());
                changed.add(pin.dimension());
            }
        }
        for (ResourceKey<Level> dimension : changed) {
            ServerLevel level = levelOf(bearer.getServer(), dimension);
            if (level != null) {
                RingGrip.broadcast(level);
            }
        }
    }

    /// Players may be held only where they may be harmed and PvP gripping is enabled
    private static boolean mayHold(ServerPlayer bearer, Player target) {
        // Both the bearer's ability to harm the target and the server's PvP grip setting must
        // allow it.
        return bearer.canHarmPlayer(target) && GLConfig.SERVER.world().pvpGrip();
    }

    /**
     * Re-checks a hold or pin against the current rules. Projectiles are judged only on the catch
     * setting. Players fail when PvP grip is not allowed or when they are in creative or spectator
     * mode.
     */
    private static boolean cannotHold(ServerPlayer bearer, Entity entity) {
        if (isTooMighty(entity) || barredKind(entity, GLConfig.SERVER.grip()::mayHold) != null) return true;
        if (entity instanceof Projectile) return !GLConfig.SERVER.grip().catchProjectiles();
        return entity instanceof Player target
            && (!mayHold(bearer, target) || target.isCreative() || target.isSpectator());
    }

    /// Releases the held entity and every pinned one
    static void releaseAll(ServerPlayer player) {
        // Release runs first, then every pin of this bearer is let go.
        release(player);
        unpinAll(player);
    }

    /**
     * The iterator's remove keeps the loop valid while entries are dropped. Every freed pin
     * becomes loose with no velocity, and each touched dimension is broadcast once.
     */
    static void unpinAll(ServerPlayer player) {
        Set<ResourceKey<Level>> changed = new HashSet<>();
        Iterator<Pinned> it = PINNED.values().iterator();
        while (it.hasNext()) {
            Pinned pin = it.next();
            if (!pin.bearer().equals(player.getUUID())) {
                continue;
            }
            it.remove();
            letGo(pin.entity(), pin.bearer(), pin.dimension(), Vec3.ZERO,
                pin.orientation(), new Vector3d(), pin.baseYaw());
            changed.add(pin.dimension());
        }
        for (ResourceKey<Level> dimension : changed) {
            ServerLevel level = levelOf(player.getServer(), dimension);
            if (level != null) {
                RingGrip.broadcast(level);
            }
        }
    }

    /// Restores gravity of held and pinned entities and forgets all state
    static void clear() {
        // Gravity is restored before the maps are emptied, so no entity keeps the weightless
        // modifier or the floated flag.
        for (Held held : HELD.values()) {
            weightless(held.entity, false);
        }
        for (Pinned pin : PINNED.values()) {
            weightless(pin.entity(), false);
        }
        HELD.clear();
        PINNED.clear();
        LOOSE.clear();
        STEERED.clear();
        HITS.clear();
        POSED.clear();
        DEPARTING.clear();
    }

    @Nullable
    public static Entity held(ServerPlayer player) {
        // The held entity of the bearer, or null when nothing is held.
        Held held = HELD.get(player.getUUID());
        return held != null ? held.entity : null;
    }

    /**
     * True for held and pinned entities alike, through holder.
     */
    public static boolean isHeld(Entity entity) {
        return holder(entity.getUUID()) != null;
    }

    /**
     * True while the entity tumbles or rights itself after release.
     */
    public static boolean loose(Entity entity) {
        return LOOSE.containsKey(entity.getUUID());
    }

    /**
     * Ends a player's tumble and cooldowns at once, without touching the pose.
     */
    static void caught(ServerPlayer player) {
        LOOSE.remove(player.getUUID());
        HITS.remove(player.getUUID());
    }

    public static boolean pinned(Entity entity) {
        return PINNED.containsKey(entity.getUUID());
    }

    /**
     * Linear scan over all pins, since PINNED is keyed by entity rather than bearer.
     */
    public static int pinCount(ServerPlayer player) {
        int count = 0;
        for (Pinned pin : PINNED.values()) {
            if (pin.bearer().equals(player.getUUID())) {
                count++;
            }
        }
        return count;
    }

    static boolean holdsAny(ServerPlayer player) {
        // True when the bearer holds an entity or has any pinned one.
        return HELD.containsKey(player.getUUID()) || pinCount(player) > 0;
    }

    @Nullable
    public static UUID holder(UUID entity) {
        for (Map.Entry<UUID, Held> entry : HELD.entrySet()) {
            if (entry.getValue().entity.getUUID().equals(entity)) {
                return entry.getKey();
            }
        }
        Pinned pin = PINNED.get(entity);
        return pin != null ? pin.bearer() : null;
    }

    /// Current grip distance, 0 when nothing is held
    public static double distance(ServerPlayer player) {
        Held held = HELD.get(player.getUUID());
        return held != null ? held.distance : 0.0;
    }

    /// Orientation of a held, pinned or tumbling entity, or null
    @Nullable
    public static Quaterniond orientation(Entity entity) {
        // Returns copies, so callers cannot change the stored poses. Lookup order is held, then
        // pinned, then loose.
        for (Held held : HELD.values()) {
            if (held.entity == entity) {
                return new Quaterniond(held.orientation);
            }
        }
        Pinned pin = PINNED.get(entity.getUUID());
        if (pin != null) {
            return new Quaterniond(pin.orientation());
        }
        Loose loose = LOOSE.get(entity.getUUID());
        return loose != null ? new Quaterniond(loose.orientation) : null;
    }

    /// Weight of the held entity relative to what the bearer can hold
    static float strain(ServerPlayer player) {
        Held held = HELD.get(player.getUUID());
        if (held == null) {
            return 0.0F;
        }
        // Load relative to capacity, using gravity at the entity's height; mass 0.648 with gravity
        // 1 against a capacity of 10 gives about 0.065.
        return (float) (mass(held.entity)
            * Cosmonautics.entityGravity(held.entity.level(), held.entity.getY())
            / RingGrip.most(player));
    }

    /// Energy cost per second of the held entity and every pinned one
    static float upkeep(ServerPlayer player) {
        float perSecond = 0.0F;
        Held held = HELD.get(player.getUUID());
        if (held != null) {
            // Holding costs more than pinning. For a 0.648 body, holding costs (0.2 + 0.0026)·1.5
            // ≈ 0.30 per second and each pin (0.1 + 0.0013)·1.5 ≈ 0.15.
            perSecond += (0.2F + 0.004F * (float) mass(held.entity)) * 1.5F;
        }
        for (Pinned pin : PINNED.values()) {
            if (pin.bearer().equals(player.getUUID())) {
                perSecond += (0.1F + 0.002F * (float) mass(pin.entity())) * 1.5F;
            }
        }
        return perSecond;
    }

    /**
     * Swaps a server-side self-move for the grip step stored this tick. The step is handed out
     * once and replaced by zero, so further self-moves in the same tick stand still. Moves of
     * other types, client-side moves and untracked entities pass through unchanged.
     */
    public static Vec3 steer(Entity entity, MoverType type, Vec3 movement) {
        if (STEERED.isEmpty() || type != MoverType.SELF || entity.level().isClientSide()) {
            return movement;
        }
        Vec3 steps = STEERED.get(entity);
        if (steps == null) {
            return movement;
        }
        STEERED.put(entity, Vec3.ZERO);
        return steps;
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        STEERED.clear();
        // When nothing is tracked, cooldowns are cleared and each dimension posed last time gets
        // one empty pose list so clients drop stale poses.
        if (HELD.isEmpty() && PINNED.isEmpty() && LOOSE.isEmpty()) {
            HITS.clear();
            if (!POSED.isEmpty()) {
                for (ResourceKey<Level> dimension : POSED) {
                    ServerLevel level = event.getServer().getLevel(dimension);
                    if (level != null) {
                        sendPoses(level, List.of());
                    }
                }
                POSED.clear();
            }
            return;
        }
        MinecraftServer server = event.getServer();
        Set<ResourceKey<Level>> changed = new HashSet<>();
        Set<UUID> moving = new HashSet<>();

        // Iterates over a copy, because follow and letGo can change HELD. The identity check skips
        // entries that were removed or replaced earlier in the loop.
        for (Map.Entry<UUID, Held> entry : List.copyOf(HELD.entrySet())) {
            Held held = entry.getValue();
            if (HELD.get(entry.getKey()) != held) {
                continue;
            }
            ServerPlayer bearer = server.getPlayerList().getPlayer(entry.getKey());
            ServerLevel level = server.getLevel(held.dimension);
            // A missing bearer, a bearer in another level or an invalid entity ends the hold
            // without letGo: gravity comes back, but there is no tumble or carried motion.
            if (level == null || bearer == null || bearer.level() != level || !valid(held.entity, held.dimension)) {
                HELD.remove(entry.getKey());
                weightless(held.entity, false);
                changed.add(held.dimension);
                continue;
            }
            // If the entity has become part of the bearer's vehicle stack, it is released with its
            // held motion.
            if (carries(bearer, held.entity)) {
                HELD.remove(entry.getKey());
                letGo(held, bearer.getUUID(), held.motion.velocity(), held.spin);
                changed.add(held.dimension);
                continue;
            }
            // moving keeps the entity's hit cooldowns alive past retainAll below.
            follow(level, bearer, held);
            moving.add(held.entity.getUUID());
            /// A slipped grip is released only after follow has finished
            if (held.slipped && HELD.get(entry.getKey()) == held) {
                // The slipped entity leaves with its held motion after the bearer is told of the
                // slip.
                HELD.remove(entry.getKey());
                RingGrip.slipped(bearer, held.feel, toJoml(centre(held.entity)));
                letGo(held, bearer.getUUID(), held.motion.velocity(), held.spin);
                changed.add(held.dimension);
            }
        }

        // Pins are removed with the two-argument remove, so a newer pin under the same UUID is
        // kept.
        for (Pinned pin : List.copyOf(PINNED.values())) {
            if (!valid(pin.entity(), pin.dimension())) {
                PINNED.remove(pin.entity().getUUID(), pin);
                weightless(pin.entity(), false);
                changed.add(pin.dimension());
                continue;
            }
            hold(pin);
        }

        // A loose entity is dropped once its level is gone, it is invalid, or its tumble is done.
        for (Loose loose : List.copyOf(LOOSE.values())) {
            ServerLevel level = server.getLevel(loose.dimension);
            if (level == null || !valid(loose.entity, loose.dimension) || loose.done(level.getGameTime())) {
                LOOSE.remove(loose.entity.getUUID(), loose);
                continue;
            }
            // Skips entries replaced during this loop, such as by a take triggered while an
            // earlier entity moved.
            if (LOOSE.get(loose.entity.getUUID()) != loose) {
                continue;
            }
            fly(level, loose);
            // Loose entities keep their cooldowns only within the impact window.
            if (level.getGameTime() <= loose.until) {
                moving.add(loose.entity.getUUID());
            }
        }

        /// Hit cooldowns are kept only for entities still moving
        HITS.keySet().retainAll(moving);

        // Grip entries are re-sent once per dimension where a hold or pin ended this tick.
        for (ResourceKey<Level> dimension : changed) {
            ServerLevel level = server.getLevel(dimension);
            if (level != null) {
                RingGrip.broadcast(level);
            }
        }
        // Poses go out every tick while anything is tracked.
        sendPoses(server);
    }

    /**
     * One grip tick. It measures the actual movement, builds the goal with pluck lift, smooths the
     * goal velocity, detects wall hits, asks GripMotion for a step and applies it, updates the
     * grip strain, refreshes the pose and spin, and finally strikes anything in the way.
     */
    private static void follow(ServerLevel level, ServerPlayer bearer, Held held) {
        Entity entity = held.entity;
        Vec3 centre = centre(entity);
        /// Start the motion afresh after a dimension crossing
        if (held.crossed) {
            held.crossed = false;
            held.lastCentre = centre;
            held.lastGoal = goal(bearer, held);
            held.goalVelocity.zero();
            // The motion restarts from rest at the entity's new centre, so speed from the old
            // dimension does not carry over.
            held.motion = new GripMotion(toJoml(centre), new Vector3d(), 70.0,
                12.0, entity instanceof Player ? PLAYER_TRUST : 1.0);
        }

        // Actual movement since the last tick, which may fall short of what the motion asked for.
        Vector3d moved = toJoml(centre.subtract(held.lastCentre));
        held.lastCentre = centre;
        Vector3d goal = goal(bearer, held);
        // Lift is added before goal velocity is taken, so the pluck rise also shows up in
        // goalVelocity.
        if (held.plucked) {
            goal.y += pluckLift(held.age, entity.getBbHeight());
        }
        held.age++;

        // Goal velocity is in blocks per second, blended halfway each tick; a 0.5-block goal jump
        // from rest gives 10 raw and 5 smoothed.
        Vector3d goalVelocity = new Vector3d(goal).sub(held.lastGoal).mul(20.0);
        held.goalVelocity.lerp(goalVelocity, GOAL_SMOOTHING);
        held.lastGoal = goal;

        // The mass floor keeps the force limit finite for massless entities.
        double mass = Math.max(mass(entity), 0.001);
        // Acceleration limit: bearer force times grip hold divided by mass, so heavier bodies are
        // pushed more slowly.
        double most = RingGrip.force(bearer) * held.feel.hold() / mass;
        /// Moving less than half of what the motion told on an axis counts as hitting
        /// something, at the speed that was lost
        Vector3d told = new Vector3d(held.motion.told());
        double slam = 0.0;
        for (int axis = 0; axis < 3; axis++) {
            double wanted = told.get(axis);
            double got = moved.get(axis);
            // Example: asked to move 0.4 on x but moved only 0.1, the ratio 0.25 is under 0.5,
            // giving a slam of 0.3·20 = 6 b/s. Moving backwards makes the ratio negative and also
            // counts.
            if (Math.abs(wanted) > 0.001 && got / wanted < 0.5) {
                slam = Math.max(slam, Math.abs(wanted - got) * 20.0);
            }
        }
        // Held players are never slammed.
        if (!(entity instanceof Player)) {
            slam(level, entity, bearer.getUUID(), slam);
        }
        /// Limits scale with the local gravity
        double weight = Cosmonautics.entityGravity(level, centre.y);
        // The vertical allowance is 11 times local gravity, and latency ticks are passed for held
        // players.
        Vector3d step = held.motion.step(toJoml(centre), moved, goal, held.goalVelocity,
            most, 11.0 * weight, latencyTicks(entity));
        // Self-moving entities receive the step through STEERED; others are moved at once.
        steer(entity, new Vec3(step.x, step.y, step.z));
        // Reset every tick, so a release does not count the height gained while held as fall
        // distance.
        entity.resetFallDistance();
        // Stops the mob's pathfinding so it does not fight the grip.
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }

        // Load is mass times gravity over capacity; distance is the gap between the centre and the
        // goal.
        double load = mass * weight / RingGrip.most(bearer);
        // Only the flag is set here; onServerTick does the actual release after follow returns.
        held.slipped = RingGrip.feel(bearer, RingService.worn(bearer), held.feel, load,
            new Vector3d(centre.x, centre.y, centre.z).distance(goal));
        if (!held.slipped) {
            RingGrip.sendStrain(bearer, held.feel, false);
        }

        held.previous.set(held.orientation);
        // The bearer's yaw change since the grab turns the pose about the vertical axis, before
        // twist. With takenYaw 0 and the bearer now at 90, the pose is rotated by -90 degrees.
        held.orientation.set(new Quaterniond().rotateY(Math.toRadians(held.takenYaw - bearer.getYRot()))
            .mul(held.twist)).normalize();
        // Spin is blended halfway toward the measured turn rate, so on release the entity keeps
        // turning the way it was being turned.
        Vector3d turning = rate(held.previous, held.orientation);
        held.spin.lerp(turning, 0.5);
        // Only non-living, non-projectile entities get their yaw pinned.
        keepHeading(entity, held.baseYaw);
        // Held projectiles never strike.
        if (!(entity instanceof Projectile)) {
            strike(level, entity, bearer.getUUID(), held.motion.velocity(), mass);
        }
    }

    /**
     * Pulls a pinned entity back toward its point by at most 2.5 blocks per tick; an entity shoved
     * 4 blocks away returns over two ticks.
     */
    private static void hold(Pinned pin) {
        Entity entity = pin.entity();
        Vec3 back = pin.point().subtract(centre(entity));
        if (back.length() > 2.5) {
            back = back.normalize().scale(2.5);
        }
        // The same steering path as holding, so self-movers use STEERED and others move directly.
        steer(entity, back);
        entity.resetFallDistance();
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        keepHeading(entity, pin.baseYaw());
    }

    /**
     * One tumble tick: optional physics for non-self-movers, impacts within the window, then spin,
     * skid and righting.
     */
    private static void fly(ServerLevel level, Loose loose) {
        Entity entity = loose.entity;
        loose.ticks++;
        boolean floats = floats(entity);

        // Entities that move themselves keep their own physics; grounded ones are left alone.
        if (!movesItself(entity) && !entity.onGround()) {
            // Gravity is the entity's own value, so floated entities with gravity 0 fall nothing
            // here.
            Vec3 velocity = entity.getDeltaMovement().add(0.0, -entity.getGravity(), 0.0);
            Vec3 from = entity.position();
            moveSolid(entity, velocity);
            /// Blocked axes keep only the velocity that was actually moved
            if (floats) {
                // Floating entities lose velocity on blocked axes, so they stop against walls
                // instead of pressing on.
                velocity = blocked(velocity, entity.position().subtract(from));
            }
            /// Thinner air drags differently below the speed limit; otherwise vanilla drag applies
            double air = velocity.length() <= Cosmonautics.speedLimit()
                ? Cosmonautics.airDensity(level, entity.getY()) : 1.0;
            // Outside thin air, drag is 0.91 horizontally and 0.98 vertically, or 0.91 vertically
            // for floating entities.
            entity.setDeltaMovement(air == 1.0
                ? velocity.multiply(0.91, floats ? FLOAT_DRAG : 0.98,
                    0.91)
                : velocity.multiply(Cosmonautics.horizontalDragFactor(air),
                    Cosmonautics.verticalDragFactor(air), Cosmonautics.horizontalDragFactor(air)));
            /// A floating subject that has all but halted is stopped
            if (floats && entity.getDeltaMovement().lengthSqr() < DRIFT_STOP * DRIFT_STOP) {
                // Stopping outright ends the slow drift that drag alone would stretch out.
                entity.setDeltaMovement(Vec3.ZERO);
            }
            // Marks the velocity change so it reaches clients.
            markMoved(entity);
        }

        Vec3 moved = entity.getDeltaMovement();
        /// Impacts count only during the tumble window
        long now = level.getGameTime();
        // Impacts and strikes happen only until until; afterwards the entity just finishes its
        // tumble and stand-up.
        if (now <= loose.until) {
            double slam = 0.0;
            // Wall speed is the larger horizontal component from the previous tick; a before.x of
            // 0.4 gives 8 b/s.
            if (entity.horizontalCollision) {
                slam = Math.max(Math.abs(loose.before.x), Math.abs(loose.before.z)) * 20.0;
            }
            // Only upward hits against a ceiling count vertically; landing is not treated as a
            // slam.
            if (entity.verticalCollision && !entity.onGround() && loose.before.y > 0.0) {
                slam = Math.max(slam, loose.before.y * 20.0);
            }
            // Loose players are never slammed.
            if (!(entity instanceof Player)) {
                slam(level, entity, loose.bearer, slam);
            }
            // Uses this tick's velocity, scaled to blocks per second, with the same mass floor as
            // follow.
            strike(level, entity, loose.bearer, toJoml(moved).mul(20.0), Math.max(mass(entity), 0.001));
        }

        // Stored after the checks, so the next tick judges collisions against this tick's speed.
        loose.before = moved;

        /// Players tumble for a shorter time
        int most = entity instanceof Player
            ? MAX_PLAYER_TUMBLE_TICKS : MAX_TUMBLE_TICKS;
        // Down covers ground, water, lava, riding, the tick limit, and a floating entity that has
        // nearly stopped.
        boolean down = entity.onGround() || entity.isInWater() || entity.isInLava()
            || entity.isPassenger() || loose.ticks > most
            || floats && entity.getDeltaMovement().lengthSqr() < DRIFT_STOP * DRIFT_STOP;
        /// Floating subjects that are down stay put
        if (floats && down) {
            // Floating entities that are down have their velocity cleared.
            entity.setDeltaMovement(Vec3.ZERO);
        }

        // While righting, only the eased stand-up pose is applied; spin is no longer used.
        if (loose.righting) {
            loose.rising++;
            standUpRotation(loose.lay, loose.rising, loose.riseTicks, loose.orientation);
        } else {
            if (down) {
                loose.skidTicks++;
                // Damps spin once per down tick.
                loose.spin.mul(GROUND_SPIN_FACTOR);
            }
            /// Spin about a fixed axis, slowed by air or ground
            if (loose.spin.lengthSquared() > 1e-6) {
                // Rotates by |spin|/20 radians per tick about the spin axis in world space; 10
                // rad/s turns 0.5 rad per tick.
                double angle = loose.spin.length() / 20.0;
                loose.orientation.premul(new Quaterniond().rotationAxis(angle,
                    loose.spin.x / loose.spin.length(),
                    loose.spin.y / loose.spin.length(),
                    loose.spin.z / loose.spin.length())).normalize();
                // Air damping applies only when not down, so ground damping is not doubled.
                if (!down) {
                    loose.spin.mul(AIR_SPIN_FACTOR);
                }
            }
            // After SKID_TICKS down ticks the tumble switches to standing up.
            if (down && loose.skidTicks >= SKID_TICKS) {
                /// Start standing up: the yaw part of the tumble moves into the heading,
                /// only the tilt is eased away
                loose.righting = true;
                // The yaw part of the tumble moves into baseYaw, keeping the entity's visible
                // facing; with a turn of 30 degrees and baseYaw 90, the new heading is 60.
                double turned = Math.toDegrees(headingOf(loose.orientation));
                loose.orientation.set(swing(loose.orientation));
                loose.baseYaw = Mth.wrapDegrees((float) (loose.baseYaw - turned));
                // Aligns head and body with the new heading before the tilt eases away.
                face(entity, loose.baseYaw);
                loose.lay.set(loose.orientation);
                loose.rising = 0;
                // Stand-up time grows with the remaining tilt, from 6 to 14 ticks.
                loose.riseTicks = standUpTicks(loose.lay);
            }
        }
        // An upright loose entity is left to turn freely again.
        if (!isIdentity(loose.orientation)) {
            keepHeading(entity, loose.baseYaw);
        }
    }

    /// Knocks living entities the mover runs into, each at most once per cooldown, by
    /// the speed relative to the victim's own velocity
    private static void strike(ServerLevel level, Entity mover, UUID bearer, Vector3dc velocity, double mass) {
        // Looks 0.3 blocks around the mover and excludes the bearer, the bearer's pets, marker
        // stands, spectators and anything in the mover's own vehicle stack.
        AABB area = mover.getBoundingBox().inflate(0.3);
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, area,
            candidate -> candidate != mover
                && candidate.isAlive()
                && !candidate.isSpectator()
                && !candidate.getUUID().equals(bearer)
                && candidate.getRootVehicle() != mover.getRootVehicle()
                && !(candidate instanceof OwnableEntity pet && bearer.equals(pet.getOwnerUUID()))
                && !(candidate instanceof ArmorStand stand && stand.isMarker()));
        if (near.isEmpty()) {
            return;
        }
        ServerPlayer bearerPlayer = level.getServer().getPlayerList().getPlayer(bearer);
        long now = level.getGameTime();
        // Cooldowns are kept per mover, so two different thrown bodies can each hit the same
        // victim.
        Map<Integer, Long> hits = HITS.computeIfAbsent(mover.getUUID(), id -> new HashMap<>());
        for (LivingEntity victim : near) {
            Long next = hits.get(victim.getId());
            // A victim hit within the last 10 ticks is skipped.
            if (next != null && now < next) {
                continue;
            }
            if (victim instanceof Player target) {
                // Players are hit only when the bearer is online, may harm them, and PvP grip is
                // on.
                if (bearerPlayer == null || !bearerPlayer.canHarmPlayer(target) || !GLConfig.SERVER.world().pvpGrip()) {
                    continue;
                }
            }
            Vec3 own = victim.getDeltaMovement().scale(20.0);
            Vector3d relative = new Vector3d(velocity).sub(own.x, own.y, own.z);
            double speed = relative.length();
            // Below 5 b/s of relative speed nothing happens; a mover at 12 b/s hitting a victim
            // moving 4 b/s the same way meets at 8 b/s and hits.
            if (speed < 5.0) {
                continue;
            }
            // The cooldown is set before knockback, so the next 10 ticks cannot hit this victim
            // again.
            hits.put(victim.getId(), now + 10L);
            RingGrip.knock(level, victim, bearerPlayer, speed, mass, relative);
            // A living mover takes half the impact damage, computed with the victim's mass.
            if (mover instanceof LivingEntity living) {
                Knockback.hurt(living, GLDamageTypes.hardLight(level, bearerPlayer),
                    RingGrip.impactDamage(speed, mass(victim)) * SWUNG_DAMAGE_SHARE, null);
            }
        }
    }

    /// Damages a living entity driven into a wall, at most once per cooldown
    private static void slam(ServerLevel level, Entity entity, UUID bearer, double speed) {
        // Only living entities take wall damage, and only from 5 b/s upward.
        if (!(entity instanceof LivingEntity living) || speed < 5.0) {
            return;
        }
        long now = level.getGameTime();
        Map<Integer, Long> hits = HITS.computeIfAbsent(entity.getUUID(), id -> new HashMap<>());
        // Key -1 keeps the wall cooldown apart from the victim-id cooldowns that strike stores in
        // the same map.
        Long next = hits.get(-1);
        if (next != null && now < next) {
            return;
        }
        hits.put(-1, now + 10L);
        ServerPlayer bearerPlayer = level.getServer().getPlayerList().getPlayer(bearer);
        // The wall counts as mass 8, and the entity takes 60 percent of the resulting impact
        // damage.
        Knockback.hurt(living, GLDamageTypes.hardLight(level, bearerPlayer),
            RingGrip.impactDamage(speed, WALL_MASS) * WALL_DAMAGE_SHARE, null);
        Vec3 at = centre(entity);
        // Volume rises with speed and is capped at 1.2; 10 b/s gives 0.9, and 17.5 b/s or more
        // gives the cap.
        RingGrip.sound(level, toJoml(at), GLSounds.GRIP_IMPACT.get(),
            (float) Math.min(1.2, 0.5 + speed / 25.0), 0.8F);
    }

    /**
     * Fills grip entries for one dimension. Holds appear only while their bearer is online, while
     * pins are listed even when the bearer is offline, with bearer id -1.
     */
    static void entries(ServerLevel level, List<GripsPayload.Entry> entries) {
        for (Map.Entry<UUID, Held> entry : HELD.entrySet()) {
            Held held = entry.getValue();
            ServerPlayer bearer = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (held.dimension == level.dimension() && bearer != null) {
                GripsPayload.Entry hold = GripsPayload.Entry.entity(bearer.getId(), held.entity.getId(), false,
                    held.light);
                // A bearer winding up sends the wound form of the entry.
                entries.add(RingGrip.winding(bearer) ? hold.wound() : hold);
            }
        }
        for (Pinned pin : PINNED.values()) {
            if (pin.dimension() != level.dimension()) {
                continue;
            }
            ServerPlayer bearer = level.getServer().getPlayerList().getPlayer(pin.bearer());
            entries.add(GripsPayload.Entry.entity(bearer != null ? bearer.getId() : -1, pin.entity().getId(), true,
                pin.light()));
        }
    }

    /**
     * Groups poses by dimension. Loose entities that are upright are left out, since they carry no
     * tilt.
     */
    private static void sendPoses(MinecraftServer server) {
        Map<ResourceKey<Level>, List<HeldPosesPayload.Entry>> byLevel = new HashMap<>();
        for (Held held : HELD.values()) {
            pose(byLevel, held.dimension, held.entity, held.orientation, held.baseYaw);
        }
        for (Pinned pin : PINNED.values()) {
            pose(byLevel, pin.dimension(), pin.entity(), pin.orientation(), pin.baseYaw());
        }
        for (Loose loose : LOOSE.values()) {
            if (!isIdentity(loose.orientation)) {
                pose(byLevel, loose.dimension, loose.entity, loose.orientation, loose.baseYaw);
            }
        }
        /// Dimensions posed last time get an empty update if nothing is left there
        for (ResourceKey<Level> dimension : POSED) {
            // An empty list makes clients in an emptied dimension drop their stale poses.
            byLevel.putIfAbsent(dimension, List.of());
        }
        // POSED is rebuilt from the non-empty lists only, so each emptied dimension gets exactly
        // one empty update.
        POSED.clear();
        for (Map.Entry<ResourceKey<Level>, List<HeldPosesPayload.Entry>> entry : byLevel.entrySet()) {
            ServerLevel level = server.getLevel(entry.getKey());
            if (level == null) {
                continue;
            }
            sendPoses(level, entry.getValue());
            if (!entry.getValue().isEmpty()) {
                POSED.add(entry.getKey());
            }
        }
    }

    private static void pose(Map<ResourceKey<Level>, List<HeldPosesPayload.Entry>> byLevel,
                             ResourceKey<Level> dimension, Entity entity, Quaterniond orientation, float baseYaw) {
        // Stores the quaternion components and base yaw as floats for the payload.
        byLevel.computeIfAbsent(dimension, key -> new ArrayList<>())
            .add(new HeldPosesPayload.Entry(entity.getId(), (float) orientation.x, (float) orientation.y,
                (float) orientation.z, (float) orientation.w, baseYaw));
    }

    private static void sendPoses(ServerLevel level, List<HeldPosesPayload.Entry> entries) {
        HeldPosesPayload payload = new HeldPosesPayload(entries);
        for (ServerPlayer player : level.players()) {
            // Sent only to players whose connection accepts the payload's channel.
            if (player.connection != null && player.connection.hasChannel(payload)) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /// An entity still marked as floated but no longer held gets its gravity back
    @SubscribeEvent
    static void onJoin(EntityJoinLevelEvent event) {
        // Client-side joins are ignored; followed first deals with held entities that came back
        // under the same UUID.
        Entity entity = event.getEntity();
        if (event.getLevel().isClientSide() || followed(entity)) {
            return;
        }
        CompoundTag data = existingPersistentData(entity);
        // A floated flag left on an entity that is no longer held, such as one saved while
        // floating, has its gravity restored.
        if (data != null && data.contains(FLOATED_KEY) && !isHeld(entity)) {
            weightless(entity, false);
        }
    }

    /**
     * Reads persistent data through an accessor, so entities without any get null instead of a new
     * tag.
     */
    @Nullable
    static CompoundTag existingPersistentData(Entity entity) {
        return ((EntityPersistentDataAccessor) entity).createlanterns$persistentData();
    }

    /// Velocity cut down to what was actually moved on each axis
    static Vec3 blocked(Vec3 velocity, Vec3 moved) {
        // Example: velocity (0.5, -0.3, 0) with movement (0.1, -0.3, 0) gives (0.1, -0.3, 0),
        // because only x fell short.
        return new Vec3(stopped(velocity.x, moved.x), stopped(velocity.y, moved.y),
            stopped(velocity.z, moved.z));
    }

    /**
     * A 1e-6 tolerance keeps rounding from counting as being blocked.
     */
    private static double stopped(double wanted, double got) {
        return Math.abs(got) < Math.abs(wanted) - 1e-6 ? got : wanted;
    }

    /// Network latency of a held player in ticks, 0 for anything else
    private static int latencyTicks(Entity entity) {
        // Milliseconds become ticks at 50 each, plus one, clamped to 1..20; 120 ms gives 1 + 2 =
        // 3.
        if (entity instanceof ServerPlayer player && player.connection != null) {
            return Math.clamp(1 + Math.round(player.connection.latency() / 50.0F), 1, 20);
        }
        return 0;
    }

    /**
     * Living entities without NoAi, items, vehicles, primed TNT and falling blocks move
     * themselves; NoAi mobs and projectiles do not.
     */
    private static boolean movesItself(Entity entity) {
        return !(entity instanceof Mob mob && mob.isNoAi())
            && !(entity instanceof Projectile) && movingKind(entity);
    }

    @SubscribeEvent
    static void onEntityTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (entity instanceof Projectile && !entity.level().isClientSide() && isHeld(entity)) {
            event.setCanceled(true);
        }
    }

    /// Teleport commands free a held entity; any other teleport of it is cancelled
    @SubscribeEvent
    static void onTeleport(EntityTeleportEvent event) {
        // Teleport and spreadplayers commands remove the hold or pin and restore gravity without a
        // tumble; every other teleport event for a held entity is cancelled.
        Entity entity = event.getEntity();
        if (entity.level().isClientSide() || !isHeld(entity)) {
            return;
        }
        if (event instanceof EntityTeleportEvent.TeleportCommand
            || event instanceof EntityTeleportEvent.SpreadPlayersCommand) {
            HELD.values().removeIf(held -> held.entity == entity);
            PINNED.remove(entity.getUUID());
            weightless(entity, false);
            if (entity.level() instanceof ServerLevel level) {
                RingGrip.broadcast(level);
            }
            return;
        }
        event.setCanceled(true);
    }

    /**
     * hasImpulse marks the velocity change; players are also hurtMarked so their client gets the
     * new velocity.
     */
    private static void markMoved(Entity entity) {
        entity.hasImpulse = true;
        if (entity instanceof Player) {
            entity.hurtMarked = true;
            Knockback.markRingMoved(entity);
        }
    }

    /**
     * The entity must be alive, not removed, and in the expected dimension.
     */
    private static boolean valid(Entity entity, ResourceKey<Level> dimension) {
        return entity.isAlive() && !entity.isRemoved() && entity.level().dimension() == dimension;
    }

    /**
     * Shared root vehicle, meaning the bearer and the entity are in the same riding stack.
     */
    private static boolean carries(ServerPlayer player, Entity entity) {
        return player.getRootVehicle() == entity.getRootVehicle();
    }

    /// Point at grip distance along the bearer's look, with draw-back applied
    private static Vector3d goal(ServerPlayer bearer, Held held) {
        // The point lies held.distance blocks out from the eyes along the look;
        // RingGrip.applyDrawBack then adjusts it relative to the eye.
        Vec3 eye = bearer.getEyePosition();
        Vec3 look = bearer.getLookAngle();
        return RingGrip.applyDrawBack(bearer, new Vector3d(
            eye.x + look.x * held.distance,
            eye.y + look.y * held.distance,
            eye.z + look.z * held.distance
        ), eye);
    }

    /**
     * Living entities use their body rotation, which can differ from yaw.
     */
    private static float heading(Entity entity) {
        return entity instanceof LivingEntity living ? living.yBodyRot : entity.getYRot();
    }

    /**
     * Living entities and projectiles keep their own yaw; the latter are aimed by point on
     * release.
     */
    private static void keepHeading(Entity entity, float yaw) {
        if (!(entity instanceof LivingEntity) && !(entity instanceof Projectile)) {
            entity.setYRot(yaw);
        }
    }

    /// Sets yaw, head and body rotation alike
    private static void face(Entity entity, float yaw) {
        entity.setYRot(yaw);
        entity.setYHeadRot(yaw);
        if (entity instanceof LivingEntity living) {
            living.yBodyRot = yaw;
            living.yBodyRotO = yaw;
        }
    }

    /// Lift that rises and settles again with age, scaled by the entity's height
    static double pluckLift(int age, double height) {
        // Rise minus fall of two smoothsteps. Age 0 gives 0; age 3 gives the full 0.45 for a
        // 1.8-tall entity; age 6 gives 0.45·(1 - 0.26) ≈ 0.33; age 12 onward gives 0.
        double rise = smoothstep(age / (double) PLUCK_RISE_TICKS);
        double fall = smoothstep((age - PLUCK_RISE_TICKS) / (double) PLUCK_FALL_TICKS);
        return PLUCK_LIFT * Math.min(1.0, Math.max(0.0, height) / PLUCK_HEIGHT) * (rise - fall);
    }

    private static double smoothstep(double t) {
        // Input is clamped, so ages outside a phase give 0 or 1.
        double c = Math.clamp(t, 0.0, 1.0);
        return c * c * (3.0 - 2.0 * c);
    }

    /// Stand-up length, longer the further the pose is tipped
    static int standUpTicks(Quaterniondc lay) {
        // The angle is folded into 0..π. Lying on the side at π/2 gives 6 + 4 = 10 ticks, and
        // upside down gives 14.
        double angle = lay.angle();
        if (angle > Math.PI) {
            angle = 2.0 * Math.PI - angle;
        }
        return MIN_GET_UP_TICKS + (int) Math.round(EXTRA_GET_UP_TICKS
            * Math.clamp(angle / Math.PI, 0.0, 1.0));
    }

    /// Eased rotation from the lying pose back to identity
    static Quaterniond standUpRotation(Quaterniondc lay, int age, int ticks, Quaterniond out) {
        // Ends exactly at identity, which lets done report the tumble finished.
        if (age >= ticks) {
            return out.identity();
        }
        out.set(lay);
        /// The shorter arc home
        if (out.w < 0.0) {
            // Negating a quaternion leaves the rotation unchanged, but a positive w makes the
            // slerp take the arc under π.
            out.set(-out.x, -out.y, -out.z, -out.w);
        }
        return out.slerp(new Quaterniond(), Ease.smootherstep((double) age / ticks)).normalize();
    }

    /// Angular velocity per second turning one orientation into the next
    static Vector3d rate(Quaterniond from, Quaterniond to) {
        // change = to·from⁻¹, with w made positive so the angle stays at or below π.
        Quaterniond change = new Quaterniond(to).mul(new Quaterniond(from).conjugate()).normalize();
        if (change.w < 0.0) {
            change.set(-change.x, -change.y, -change.z, -change.w);
        }
        double angle = 2.0 * Math.acos(Math.min(1.0, change.w));
        double sin = Math.sqrt(Math.max(0.0, 1.0 - change.w * change.w));
        // A near-zero sine means no rotation, and the axis would be undefined.
        if (sin < 1e-6) {
            return new Vector3d();
        }
        // Axis times angle per tick, scaled by 20 to per second; a 0.1 rad turn in one tick gives
        // 2 rad/s.
        return new Vector3d(change.x / sin, change.y / sin, change.z / sin).mul(angle * 20.0);
    }

    /// Yaw part of a quaternion, in radians
    static double headingOf(Quaterniond q) {
        // Reads only y and w, the yaw-only part of the rotation, doubled from the half-angle.
        return 2.0 * Math.atan2(q.y, q.w);
    }

    /// The rotation with its twist about the vertical axis removed
    static Quaterniond swing(Quaterniond q) {
        // Splits q into swing·twist with the twist about y, and returns q·twist⁻¹. A pure tilt
        // comes back unchanged, and a pure yaw gives identity.
        double length = Math.sqrt(q.y * q.y + q.w * q.w);
        if (length < 1e-9) {
            /// No twist to remove
            return new Quaterniond(q);
        }
        Quaterniond twist = new Quaterniond(0.0, q.y / length, 0.0, q.w / length);
        return new Quaterniond(q).mul(twist.conjugate()).normalize();
    }

    private static boolean isIdentity(Quaterniond q) {
        // Only the vector part is compared, so q and -q both count as upright.
        return Math.abs(q.x) < 1e-6 && Math.abs(q.y) < 1e-6 && Math.abs(q.z) < 1e-6;
    }

    @Nullable
    private static ServerLevel levelOf(@Nullable MinecraftServer server, ResourceKey<Level> dimension) {
        // A null server gives a null level.
        return server != null ? server.getLevel(dimension) : null;
    }

    /// Moves the state of an entity that joined again under the same id onto the new
    /// instance; true when it is held and was handled here
    private static boolean followed(Entity entity) {
        // Called from onJoin. Entries for another UUID, or for the same instance in the same
        // dimension, are skipped, since nothing changed for them.
        UUID id = entity.getUUID();
        for (Map.Entry<UUID, Held> entry : HELD.entrySet()) {
            Held held = entry.getValue();
            if (!held.entity.getUUID().equals(id)
                || held.entity == entity && held.dimension == entity.level().dimension()) {
                continue;
            }
            ServerPlayer bearer = entity.getServer() == null ? null
                : entity.getServer().getPlayerList().getPlayer(entry.getKey());
            // If the bearer is offline or in another level, the hold ends with gravity restored
            // and no tumble.
            if (bearer == null || bearer.level() != entity.level()) {
                /// The bearer is not in the entity's new level: the hold ends
                HELD.remove(entry.getKey());
                weightless(entity, false);
                ServerLevel left = levelOf(entity.getServer(), held.dimension);
                if (left != null) {
                    RingGrip.broadcast(left);
                }
                return true;
            }
            ResourceKey<Level> from = held.dimension;
            // Moves the hold onto the new instance; crossed makes the next follow restart the
            // motion from rest.
            held.entity = entity;
            held.dimension = entity.level().dimension();
            held.crossed = true;
            // Gravity is switched off on the new instance, which does not carry the transient
            // modifier.
            weightless(entity, true);
            RingGrip.resetMoveTracking(entry.getKey());
            RingGrip.broadcast(bearer.serverLevel());
            // The old dimension is broadcast too when the entity changed dimension, so its clients
            // drop the grip.
            ServerLevel was = from != held.dimension ? levelOf(entity.getServer(), from) : null;
            if (was != null) {
                RingGrip.broadcast(was);
            }
            return true;
        }
        /// A replaced entity drops stale pin and tumble state
        Pinned pin = PINNED.get(id);
        // A pin or tumble that belongs to an older instance is dropped.
        if (pin != null && pin.entity() != entity) {
            PINNED.remove(id);
            weightless(entity, false);
        }
        Loose loose = LOOSE.get(id);
        if (loose != null && loose.entity != entity) {
            LOOSE.remove(id);
        }
        return false;
    }

    static void releaseLeftBehind(ServerPlayer player) {
        // A hold whose entity is not in the bearer's current dimension is released; all pins are
        // let go either way.
        Held held = HELD.get(player.getUUID());
        if (held != null && !valid(held.entity, player.level().dimension())) {
            release(player);
        }
        unpinAll(player);
    }

    /// Where holding bearers stood when they left a dimension
    private static final Map<UUID, Vec3> DEPARTING = new HashMap<>();

    @SubscribeEvent
    static void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && HELD.containsKey(player.getUUID())) {
            DEPARTING.put(player.getUUID(), player.position());
        }
    }

    @SubscribeEvent
    static void onCrossed(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Vec3 was = DEPARTING.remove(player.getUUID());
        Held held = HELD.get(player.getUUID());
        // Nothing moves unless the held entity is still valid and was in the dimension just left.
        if (held == null || was == null || held.entity.level().dimension() != event.getFrom()
            || !valid(held.entity, event.getFrom())) {
            return;
        }
        ServerLevel from = player.server.getLevel(event.getFrom());
        /// Only crossings to or from deep space bring the held entity along
        boolean arch = Cosmonautics.deepSpace(player.level())
            || from != null && Cosmonautics.deepSpace(from);
        // Other crossings leave the entity behind, where the tick loop drops the hold once the
        // bearer is in another level.
        if (!arch) {
            return;
        }
        /// Keep the entity at the same offset from the bearer on the arriving side
        ServerLevel to = player.serverLevel();
        // The offset from the bearer is kept: left at (10,64,10) with the entity at (13,65,10), it
        // arrives 3 east and 1 up from the bearer's new position.
        Vec3 there = player.position().add(held.entity.position().subtract(was));
        // The arriving entity joins the new level under the same UUID, and followed then moves the
        // hold onto it.
        held.entity.teleportTo(to, there.x, there.y, there.z, Set.of(),
            held.entity.getYRot(), held.entity.getXRot());
    }

    private static void letGo(Held held, UUID bearer, Vector3dc velocity, Vector3dc spin) {
        // Velocity goes from blocks per second to blocks per tick, so 10 b/s becomes 0.5; spin is
        // copied so the Loose entry owns its own vector.
        letGo(held.entity, bearer, held.dimension, new Vec3(velocity.x() / 20.0, velocity.y() / 20.0, velocity.z() / 20.0),
            held.orientation, new Vector3d(spin), held.baseYaw);
    }

    private static void letGo(Entity entity, UUID bearer, ResourceKey<Level> dimension,
                              Vec3 velocity, Quaterniond orientation, Vector3d spin, float baseYaw) {
        // Gravity comes back first, for every kind of entity.
        weightless(entity, false);
        // Projectiles slower than 2 b/s stop dead; 0.05 per tick is 1 b/s and is zeroed.
        if (entity instanceof Projectile && velocity.length() * 20.0 < MIN_THROW_SPEED) {
            velocity = Vec3.ZERO;
        }
        entity.setDeltaMovement(velocity);
        markMoved(entity);
        // Projectiles are aimed along their velocity and never enter LOOSE.
        if (entity instanceof Projectile) {
            point(entity, velocity);
            return;
        }
        // Everything else tumbles, with a 60-tick impact window.
        long until = entity.level().getGameTime() + 60L;
        LOOSE.put(entity.getUUID(), new Loose(entity, bearer, dimension, until,
            new Quaterniond(orientation), spin, baseYaw));
    }

    /**
     * Zero velocity leaves the rotation unchanged.
     */
    private static void point(Entity entity, Vec3 velocity) {
        if (velocity.lengthSqr() < 1e-8) {
            return;
        }
        // Yaw and pitch from the velocity, converted from radians to degrees.
        float yaw = (float) (Mth.atan2(velocity.x, velocity.z) * 57.2957763671875);
        float pitch = (float) (Mth.atan2(velocity.y, velocity.horizontalDistance()) * 57.2957763671875);
        entity.setYRot(yaw);
        entity.setXRot(pitch);
        // Setting the previous rotations too prevents interpolation from the old facing.
        entity.yRotO = yaw;
        entity.xRotO = pitch;
    }

    private static void loosen(Entity entity) {
        if (entity.isPassenger()) {
            entity.stopRiding();
        }
        // Passengers are ejected only when a player controls the entity.
        if (entity.getControllingPassenger() instanceof Player) {
            entity.ejectPassengers();
        }
        if (entity instanceof LivingEntity living && living.isSleeping()) {
            living.stopSleeping();
        }
        // Players also leave elytra flight and are handed to RingFlight.taken and RingRide.letGo.
        if (entity instanceof ServerPlayer player) {
            if (player.isFallFlying()) {
                player.stopFallFlying();
            }
            RingFlight.taken(player);
            RingRide.letGo(player);
        }
    }

    /**
     * Living entities get a gravity multiplier of -1 applied on the total, which brings gravity to
     * zero; those without the attribute are left alone. Non-living entities use the no-gravity
     * flag.
     */
    static void weightless(Entity entity, boolean on) {
        if (entity instanceof LivingEntity living) {
            AttributeInstance gravity = living.getAttribute(Attributes.GRAVITY);
            if (gravity == null) {
                return;
            }
            if (on) {
                gravity.addOrUpdateTransientModifier(new AttributeModifier(
                    WEIGHTLESS, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            } else {
                gravity.removeModifier(WEIGHTLESS);
            }
            return;
        }
        /// Remember the entity's own no-gravity state so it can be restored on release
        CompoundTag data = entity.getPersistentData();
        if (on) {
            // The original flag is stored only once, so a second call with true cannot overwrite
            // it with true.
            if (!data.contains(FLOATED_KEY)) {
                data.putBoolean(FLOATED_KEY, entity.isNoGravity());
            }
            entity.setNoGravity(true);
        } else if (data.contains(FLOATED_KEY)) {
            // Restores the stored flag and removes the key; calling with false on an unmarked
            // entity does nothing.
            entity.setNoGravity(data.getBoolean(FLOATED_KEY));
            data.remove(FLOATED_KEY);
        }
    }

    /// Entities that move themselves take the step through their own movement; others
    /// are moved directly
    private static void steer(Entity entity, Vec3 step) {
        // A self-mover takes the step on its own move through steer(Entity, MoverType, Vec3),
        // which keeps its own collision handling.
        if (movesItself(entity)) {
            STEERED.put(entity, step);
        } else {
            moveSolid(entity, step);
        }
        // Velocity is set to the step in both cases, so the motion is carried and synced.
        entity.setDeltaMovement(step);
        markMoved(entity);
    }

    private static void moveSolid(Entity entity, Vec3 step) {
        // Entities without noPhysics move normally.
        if (!entity.noPhysics) {
            entity.move(MoverType.SELF, step);
            return;
        }
        // noPhysics is lifted only for this move, so the step collides with blocks; finally
        // restores it even if move throws.
        entity.noPhysics = false;
        try {
            entity.move(MoverType.SELF, step);
        } finally {
            entity.noPhysics = true;
        }
    }

    /// Non-living entities without gravity that don't move themselves
    static boolean floats(Entity entity) {
        // Only non-living entities that do not move themselves and have zero gravity float.
        return !movesItself(entity) && !(entity instanceof LivingEntity) && entity.getGravity() == 0.0;
    }

    private static Vector3d toJoml(Vec3 v) {
        // Copies the components into a JOML vector.
        return new Vector3d(v.x, v.y, v.z);
    }
}
