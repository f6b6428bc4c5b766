package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.registry.GLEntities;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A ring: a zone of light opened around its bearer.
 *
 * <p>The cage holds foes inside it, the sanctuary drives foes out and shields the kept, the
 * night drains the living and raises the dead, the day mends the kept and burns the undead,
 * and the red ring lifts everything it may harm, spins it, and slams it down.
 *
 * <p>Behaviour runs on the server only; clients keep their rings in {@link #shown} to draw
 * them, and effects are told over {@link LightFx}.
 */
@EventBusSubscriber(modid = "createlanterns")
public class LightZone extends Entity {

    /**
     * The kinds of ring. Each is told by how far the boundary runs below and above its centre,
     * and whether above is a dome or a flat-topped column.
     */
    public enum Kind {
        CAGE(1.0, 3.5, false),
        SANCTUARY(2.0, 4.0, false),
        NIGHT(12.0, 0.0, true),
        DAY(12.0, 0.0, true),
        RED_RING(12.0, 0.0, true);

        private static final Kind[] VALUES = values();

        final double below;
        final double above;
        final boolean dome;

        Kind(double below, double above, boolean dome) {
            this.below = below;
            this.above = above;
            this.dome = dome;
        }

        /** The kind at a place in the list, or the cage when out of range. */
        public static Kind byOrdinal(int i) {
            // Kinds travel between server and client as their ordinal, so both sides rely on this
            // order.
            return i < 0 || i >= VALUES.length ? CAGE : VALUES[i];
        }
    }

    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(LightZone.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(LightZone.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(LightZone.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(LightZone.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> LIGHT = SynchedEntityData.defineId(LightZone.class, EntityDataSerializers.STRING);

    // ---------------------------------------------------------------------- the numbers

    /** What the cage puts back on a fool, and how often it is allowed to say so. */
    static final float CAGE_STRIKE_DAMAGE = 2.0F;
    static final int CAGE_STRIKE_INTERVAL = 10;

    /** How hard and how high the sanctuary pushes a thing away from its centre. */
    static final double SANCTUARY_PUSH = 0.55;
    static final double SANCTUARY_LIFT = 0.25;
    /** Kept inside it, they take half damage. */
    static final float SANCTUARY_DAMAGE_FACTOR = 0.5F;

    /** What the night takes of an enemy each second, and what of that comes back to the bearer. */
    static final float NIGHT_DRAIN_DAMAGE = 2.0F;
    static final float NIGHT_HEAL_PER_HIT = 0.5F;
    static final float NIGHT_MAX_HEAL = 4.0F;
    static final int NIGHT_MAX_RISEN = 6;
    /** How long the dead raised by the night outlast the ring. */
    static final int RISEN_EXTRA_TICKS = 200;
    /** How long undead sworn in the night outlast the ring. */
    static final int SWORN_EXTRA_TICKS = 100;

    /** What the day does and what it gives back. */
    static final float DAY_MENDING = 2.0F;
    static final float DAY_SEAR_DAMAGE = 12.0F;
    /**
     * Stamped once a second with the forty ticks its effect lasts, so standing in the circle
     * keeps the searing going.
     */
    static final float DAY_SEARING = 2.0F;

    // ------------------------------------------------------------------ the red ring, told

    /** The tick the red ring catches what stands in it. */
    public static final int RED_RING_CATCH = 20;
    /** How long after the catch the spin takes to reach full speed. */
    public static final int RED_RING_SPIN_UP = 40;
    /** The tick of the slam. */
    public static final int RED_RING_SLAM = 90;
    public static final int RED_RING_TICKS = 140;
    public static final int RED_RING_FALL_TICKS = 30;
    /** The top turning speed, in radians a tick. */
    public static final float RED_RING_TOP_SPIN = 0.3F;

    static final int RED_RING_RISEN_BY = 10;
    /** How far above where it began the red ring lifts what it took. */
    static final double RED_RING_LIFT = 16.0;
    /** How fast a falling thing is driven down each tick. */
    static final double RED_RING_DROP = 2.5;
    /** As a fraction of its distance from the centre, it draws the thing in as it climbs. */
    static final double RED_RING_PULL_IN = 0.25;
    /** How far below the dome a lifted thing is kept. */
    static final double RED_RING_UNDER_DOME = 3.0;
    /** How far it will move a thing in a tick, so the catching is a pull and not a launch. */
    static final double RED_RING_MOST_STEP = 3.0;
    /** Damage large enough to kill whatever it strikes. */
    static final float RED_RING_DEATH = 1.0e6F;

    /** Every standing ring on the server, so {@link #over} need not search the world to find one. */
    private static final List<LightZone> STANDING = new ArrayList<>();

    /**
     * Only set by open(), so it stays null on the client and in any ring not opened here.
     */
    @Nullable
    private UUID owner;
    /** The strength the ring was cast at, scaling what it does. */
    private float strength = 1.0F;
    /** What the cage holds, by identity. */
    private final Set<UUID> held = new HashSet<>();
    /** When each held thing was last struck, for the cadence above. */
    private final Map<UUID, Long> struck = new HashMap<>();
    /** What the day has already saved once; it saves each only once. */
    private final Set<UUID> saved = new HashSet<>();

    private int risen;
    private int ticked;

    /**
     * What the red ring has picked up, by identity, and where each was when caught.
     * Iteration is the order they were caught.
     */
    private final Map<UUID, Caught> caught = new LinkedHashMap<>();
    /** In the ring and too great to lift, so struck in place at the slam instead. */
    private final Set<UUID> tooGreat = new HashSet<>();

    /** The red ring's bookkeeping for one thing it holds. */
    private static final class Caught {
        /**
         * across is the distance from the axis, around the angle from atan2, and from the height
         * when caught.
         */
        final double across;
        final double around;
        final double from;
        boolean falling;
        double lastY;
        int fell;

        Caught(double across, double around, double from) {
            this.across = across;
            this.around = around;
            this.from = from;
        }
    }

    public LightZone(EntityType<? extends LightZone> type, Level level) {
        super(type, level);
        // The ring neither collides nor moves under physics.
        this.noPhysics = true;
    }

    /** Open a zone for the bearer, and run the opening of it. */
    static LightZone open(ServerPlayer bearer, Kind kind, Vec3 at, double radius, int ticks, Spectrum light, float strength) {
        ServerLevel level = bearer.serverLevel();
        LightZone zone = new LightZone(GLEntities.LIGHT_ZONE.get(), level);
        // Position and synced data are set before the cage looks for what it holds, because
        // within() builds its box from the centre, radius and kind.
        zone.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        zone.entityData.set(KIND, kind.ordinal());
        zone.entityData.set(RADIUS, (float) radius);
        zone.entityData.set(START, level.getGameTime());
        // At least one tick, so a zero or negative length still makes a ring that is discarded on
        // its first tick.
        zone.entityData.set(LIFE, Math.max(1, ticks));
        zone.entityData.set(LIGHT, light.name());
        zone.owner = bearer.getUUID();
        zone.strength = strength;

        if (kind == Kind.CAGE) {
            // Hold what is in it when the cast lands. A thing walked into it afterwards was not
            // in the ring when the ring was spoken.
            for (LivingEntity living : zone.within(level)) {
                if (!LightAbilities.foe(bearer, living)) continue;
                zone.held.add(living.getUUID());
                if (living instanceof Mob mob) {
                    LightMarks.put(mob, LightMarks.Kind.AFRAID, zone.life(), 0.0F, GLRegistries.YELLOW.get().hardLight(), bearer);
                    mob.setTarget(null);
                    mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                }
            }
        }
        level.addFreshEntity(zone);

        switch (kind) {
            case SANCTUARY -> zone.driveOut(level, bearer);
            case NIGHT -> zone.fall(level, bearer);
            case DAY -> {
                // The day mends and burns at once, then shines every second after.
                zone.breakDawn(level, bearer);
                zone.shine(level, bearer);
            }
            default -> {
            }
        }

        return zone;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, 0)
                .define(RADIUS, 1.0F)
                .define(START, 0L)
                .define(LIFE, 1)
                .define(LIGHT, "green");
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    public Kind kind() {
        return Kind.byOrdinal(entityData.get(KIND));
    }

    public float radius() {
        return entityData.get(RADIUS);
    }

    public long start() {
        return entityData.get(START);
    }

    public int life() {
        return entityData.get(LIFE);
    }

    public Spectrum light() {
        return GLRegistries.byName(entityData.get(LIGHT));
    }

    /** Where it stands. */
    public Vec3 centre() {
        return position();
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    // ------------------------------------------------------------------------- the geometry

    /** Whether a point stands inside the ring's wall. */
    public boolean inside(Vec3 at) {
        Vec3 c = centre();
        double dx = at.x - c.x;
        double dy = at.y - c.y;
        double dz = at.z - c.z;
        double r = radius();
        double radial = dx * dx + dz * dz;
        if (radial > r * r) return false;
        if (dy < -kind().below) return false;
        if (!kind().dome) return dy <= kind().above;
        // Below the centre a dome is a column; above it, a hemisphere.
        return dy <= 0.0 || radial + dy * dy <= r * r;
    }

    /** Whether anything stands in it, by the place a living thing is at and the place of its middle. */
    public boolean holds(Entity entity) {
        // Either the feet or the middle of the body being inside is enough.
        return inside(entity.position()) || inside(entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0));
    }

    /** The box the ring is found in, widened to wherever a dome reaches. */
    public AABB bounds() {
        Vec3 c = centre();
        double r = radius();
        // A dome reaches up by the radius; a column reaches only to its set top.
        double ceiling = kind().dome ? r : kind().above;
        return new AABB(c.x - r, c.y - kind().below, c.z - r, c.x + r, c.y + ceiling, c.z + r);
    }

    List<LivingEntity> within(ServerLevel level) {
        return level.getEntitiesOfClass(LivingEntity.class, bounds(), living -> living.isAlive() && holds(living));
    }

    /** The newest standing zone of a kind that holds a point, or {@code null}. */
    @Nullable
    public static LightZone find(ServerLevel level, Vec3 at, Kind kind) {
        LightZone best = null;
        for (LightZone zone : STANDING) {
            if (zone.level() == level && zone.kind() == kind
                    && !zone.isRemoved() && zone.inside(at)
                    && (best == null || zone.start() > best.start())) {
                best = zone;
            }
        }
        return best;
    }

    /** Every standing zone of a kind that holds something, which a single point cannot find. */
    private static List<LightZone> over(Entity entity, Kind kind) {
        List<LightZone> zones = new ArrayList<>();
        for (LightZone zone : STANDING) {
            if (zone.level() == entity.level() && zone.kind() == kind && !zone.isRemoved() && zone.holds(entity)) {
                zones.add(zone);
            }
        }
        return zones;
    }

    // ---------------------------------------------------------------------------- behaviours

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;

        int age = ++ticked;
        ServerPlayer bearer = bearer();
        // The age is the ring's own tick count, not game time. The ring ends once it reaches the
        // life, or as soon as the bearer is offline, dead or in another level.
        if (age >= life() || bearer == null || !bearer.isAlive()) {
            discard();
            return;
        }

        switch (kind()) {
            case CAGE -> keepInCage(level, bearer);
            case SANCTUARY -> {
                // Every 4 ticks.
                if (age % 4 == 0) driveOut(level, bearer);
            }
            case NIGHT -> {
                // Once a second.
                if (age % 20 == 0) fall(level, bearer);
            }
            case DAY -> {
                if (age % 20 == 0) shine(level, bearer);
            }
            case RED_RING -> spinAndSlam(level, bearer, age);
        }
    }

    /**
     * The red ring's turn angle at an age: none before {@link #RED_RING_CATCH}, speeding up
     * evenly for {@link #RED_RING_SPIN_UP} ticks after it, then turning at
     * {@link #RED_RING_TOP_SPIN} a tick until the slam.
     */
    public static float spin(float age) {
        // Ticks past the catch, held between 0 and the 70 ticks up to the slam, so the angle stops
        // growing after the slam. At age 60 (x = 40) the ramp gives 0.3 * 40 * 40 / 80 = 6
        // radians; at the slam (x = 70) it adds 0.3 * 30 for 15 radians in all.
        float x = Math.clamp(age - RED_RING_CATCH, 0.0F, RED_RING_SLAM - RED_RING_CATCH);
        float ramp = x < RED_RING_SPIN_UP ? x : RED_RING_SPIN_UP;
        float keeping = x > RED_RING_SPIN_UP ? x - RED_RING_SPIN_UP : 0.0F;
        // The first term is the area under a speed rising evenly from 0 to top spin, so the
        // turning has no jump where the ramp meets the steady part.
        return RED_RING_TOP_SPIN * ramp * ramp / (2.0F * RED_RING_SPIN_UP) + RED_RING_TOP_SPIN * keeping;
    }

    /** How far the catch has lifted a thing, eased from 0 at the catch to 1 sixty ticks later. */
    public static float lifted(float age) {
        // Smoothstep over sixty ticks: at age 50, t = 0.5 gives 0.5; at age 35, t = 0.25 gives
        // about 0.16. It reaches 1 at age 80, ten ticks before the slam.
        float t = Math.clamp((age - RED_RING_CATCH) / 60.0F, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /** True while a thing is held by the red ring. */
    public boolean lifting(Entity entity) {
        return caught.containsKey(entity.getUUID());
    }

    private void spinAndSlam(ServerLevel level, ServerPlayer bearer, int age) {
        if (age == RED_RING_CATCH) catchAll(level, bearer);
        if (age == RED_RING_SLAM) slam(level, bearer);

        Vec3 centre = centre();
        double reach = radius();
        float angle = spin(age);
        float rising = lifted(age);

        var it = caught.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Caught back = entry.getValue();

            // Dead, unloaded or gone to another level: dropped from the hold, and made weighty
            // again if it can still be found.
            if (!(level.getEntity(entry.getKey()) instanceof LivingEntity living) || !living.isAlive() || living.level() != level) {
                if (level.getEntity(entry.getKey()) instanceof LivingEntity gone) HeldEntities.weightless(gone, false);
                it.remove();
                continue;
            }

            if (!back.falling) {
                // Drawn inward as it rises: 8 blocks out becomes 6 at full lift with a pull-in of
                // 0.25.
                double radius = back.across * (1.0 - RED_RING_PULL_IN * rising);
                double around = back.around + angle;
                // The highest point under the dome at this distance from the axis, less the
                // margin, but never below 2 above the centre. With radius 12 and a thing 8 out:
                // sqrt(144 - 64) - 3 is about 5.9.
                double ceiling = centre.y + Math.max(2.0, Math.sqrt(Math.max(0.0, reach * reach - radius * radius)) - RED_RING_UNDER_DOME);
                Vec3 goal = new Vec3(centre.x + Math.cos(around) * radius, Math.min(back.from + RED_RING_LIFT * rising, ceiling), centre.z + Math.sin(around) * radius);
                Vec3 step = goal.subtract(living.position());
                // Capped at 3 blocks a tick, so a thing far from its goal is pulled over several
                // ticks.
                if (step.length() > RED_RING_MOST_STEP) step = step.normalize().scale(RED_RING_MOST_STEP);
                steer(living, step);
                continue;
            }

            if (landed(living, back)) {
                strike(level, bearer, living);
                it.remove();
            }
            else {
                // Counted and recorded before the push down, so the next tick compares against
                // where it stood before this one.
                back.fell++;
                back.lastY = living.getY();
                steer(living, new Vec3(0.0, -RED_RING_DROP, 0.0));
            }
        }
    }

    /**
     * Whether the red ring may take a thing: something alive that the bearer may harm. Armour
     * stands, the sworn and the bearer's own tamed pets are spared.
     */
    static boolean doomed(ServerPlayer bearer, LivingEntity living) {
        if (living == bearer || !living.isAlive() || living.isSpectator() || living instanceof ArmorStand) return false;
        if (living instanceof Player other) return LightPowers.canHarm(bearer, other);
        if (Sworn.to(living, bearer)) return false;
        if (living instanceof TamableAnimal pet && pet.isTame() && pet.isOwnedBy(bearer)) return false;
        return true;
    }

    private void catchAll(ServerLevel level, ServerPlayer bearer) {
        Vec3 centre = centre();
        for (LivingEntity living : within(level)) {
            if (!doomed(bearer, living)) continue;
            // Something already held elsewhere is not taken.
            if (HeldEntities.isHeld(living)) continue;

            // Too great to lift: remembered and struck in place at the slam.
            if (LightAbilities.great(living)) {
                tooGreat.add(living.getUUID());
                continue;
            }

            // Dismounted first so it can be moved on its own.
            living.stopRiding();
            double dx = living.getX() - centre.x;
            double dz = living.getZ() - centre.z;
            double across = Math.sqrt(dx * dx + dz * dz);
            double around = Math.atan2(dz, dx);
            caught.put(living.getUUID(), new Caught(across, around, living.getY()));
            HeldEntities.weightless(living, true);
            if (living instanceof Mob mob) {
                mob.getNavigation().stop();
                mob.setTarget(null);
            }
        }
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.BREEZE_WHIRL, SoundSource.PLAYERS, 2.0F, 0.6F);
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.6F, 0.5F);
    }

    private void slam(ServerLevel level, ServerPlayer bearer) {
        // All caught things begin falling on the same tick.
        for (Caught back : caught.values()) back.falling = true;
        // The great things could not be raised; they are struck in place instead.
        for (UUID id : tooGreat) {
            if (level.getEntity(id) instanceof LivingEntity great && great.isAlive()) {
                great.hurt(GLDamageTypes.redRing(level, bearer), RED_RING_DEATH);
                LightFx.send(level, LightFx.Kind.RED_RING_SLAM, great.position(), Vec3.ZERO, light(), Math.max(1.0F, great.getBbWidth()));
            }
        }
        Vec3 centre = centre();
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.MACE_SMASH_AIR, SoundSource.PLAYERS, 2.0F, 0.6F);
    }

    /**
     * Whether the fall has found the ground for this one: it is standing, swimming, in the lava,
     * or the longest fall ran out.
     */
    private static boolean landed(LivingEntity living, Caught held) {
        if (living.onGround() || living.isInWater() || living.isInLava()) return true;
        if (held.fell >= RED_RING_FALL_TICKS) return true;
        // It did not drop since the last tick, so something below is holding it up.
        return held.fell > 0 && living.getY() >= held.lastY - 0.01;
    }

    private void strike(ServerLevel level, ServerPlayer bearer, LivingEntity living) {
        // Weight and fall distance are restored before the blow, so the drop does not count again
        // as a fall.
        HeldEntities.weightless(living, false);
        living.resetFallDistance();
        // The slam plays where the thing came down.
        Vec3 at = living.position();
        LightFx.send(level, LightFx.Kind.RED_RING_SLAM, at, Vec3.ZERO, light(), Math.max(1.0F, living.getBbWidth()));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 1.2F, 0.9F);
        living.hurt(GLDamageTypes.redRing(level, bearer), RED_RING_DEATH);
    }

    private static void steer(LivingEntity living, Vec3 step) {
        living.setDeltaMovement(step);
        living.resetFallDistance();
        // Marking it this way makes the new motion reach the client, which players need because
        // they move themselves.
        living.hasImpulse = true;
        living.hurtMarked = true;
    }

    /** Let go of what the ring picked up, on its removal. */
    private void release() {
        if (level() instanceof ServerLevel level) {
            for (UUID id : caught.keySet()) {
                if (level.getEntity(id) instanceof LivingEntity living) HeldEntities.weightless(living, false);
            }
        }
        caught.clear();
    }

    /**
     * The cage's wall: whatever it holds that has crossed it is put back inside and, at most
     * every {@link #CAGE_STRIKE_INTERVAL} ticks, struck for it.
     */
    private void keepInCage(ServerLevel level, ServerPlayer bearer) {
        Vec3 centre = centre();
        double radius = radius();
        long now = level.getGameTime();

        for (UUID id : held) {
            if (!(level.getEntity(id) instanceof LivingEntity living) || !living.isAlive()) continue;

            // Half the thing's width plus 0.3 of slack: a width of 0.6 gives 0.6. In a ring of
            // radius 5 it counts as crossing past 4.4 blocks out and is set back at 4.25.
            double grip = 0.3 + living.getBbWidth() * 0.5;
            Vec3 from = new Vec3(living.getX() - centre.x, 0.0, living.getZ() - centre.z);
            double distance = from.length();
            // The highest its feet may stand so that its head stays under the roof.
            double ceiling = centre.y + kind().above - living.getBbHeight();
            boolean outward = distance > radius - grip;
            boolean above = living.getY() > ceiling + 0.1;
            // Still within the walls, under the roof and above the floor, so it is left alone and
            // not struck.
            if (!outward && !above && living.getY() >= centre.y - kind().below) continue;

            // A thing on the exact centre has no outward direction. It gets no push and is only
            // moved in height.
            Vec3 outwardDir = distance < 1.0e-4 ? Vec3.ZERO : from.scale(1.0 / distance);
            Vec3 onTheWall = outward
                    ? centre.add(outwardDir.scale(Math.max(0.0, radius - grip - 0.15)))
                    : new Vec3(living.getX(), 0.0, living.getZ());
            double height = Math.clamp(living.getY(), centre.y - kind().below, ceiling);

            if (living instanceof ServerPlayer player) {
                // Players are teleported through the player overload, which keeps their view
                // turned as it was.
                player.teleportTo(level, onTheWall.x, height, onTheWall.z, player.getYRot(), player.getXRot());
            }
            else {
                living.teleportTo(onTheWall.x, height, onTheWall.z);
            }
            // A slight shove back toward the centre. A thing over the roof is also pushed down,
            // and otherwise any upward speed is taken away.
            living.setDeltaMovement(outwardDir.scale(-0.2).add(0.0, above ? -0.2 : Math.min(0.0, living.getDeltaMovement().y), 0.0));
            living.hurtMarked = true;

            Long last = struck.get(id);
            // The first crossing is struck at once. After that each thing is struck at most once
            // per interval, by game time, however often it is put back.
            if (last != null && now - last < CAGE_STRIKE_INTERVAL) continue;
            struck.put(id, now);

            living.hurt(GLDamageTypes.hardLight(level, bearer), CAGE_STRIKE_DAMAGE * strength);
            // On the wall in the outward direction, at the height of the thing's middle.
            Vec3 where = centre.add(outwardDir.scale(radius)).add(0.0, height - centre.y + living.getBbHeight() * 0.5, 0.0);
            LightFx.send(level, LightFx.Kind.CAGE_STRUCK, where, outwardDir, light(), 1.0F);
            level.playSound(null, where.x, where.y, where.z, GLSounds.GRIP_IMPACT.get(), SoundSource.PLAYERS, 0.7F, 1.4F);
        }
    }

    /**
     * The sanctuary: foes, and anything hunting what the bearer keeps, are pushed out and made
     * to drop their target. Told as {@link LightFx.Kind#WARD}.
     */
    private void driveOut(ServerLevel level, ServerPlayer bearer) {
        Vec3 centre = centre();
        for (LivingEntity living : within(level)) {
            boolean foe = LightAbilities.foe(bearer, living);
            boolean aiming = living instanceof Mob mob
                    && mob.getTarget() != null
                    && keeps(bearer, mob.getTarget());
            if (!foe && !aiming) continue;

            Vec3 outward = new Vec3(living.getX() - centre.x, 0.0, living.getZ() - centre.z);
            // A thing on the exact centre is pushed the way the bearer faces, flattened to the
            // ground.
            if (outward.lengthSqr() < 1.0e-6) outward = bearer.getLookAngle().multiply(1.0, 0.0, 1.0);
            LightAbilities.fling(living, outward.normalize().scale(SANCTUARY_PUSH).add(0.0, SANCTUARY_LIFT, 0.0));

            // Checked again after the push, so the target is only dropped while it is still one
            // the bearer keeps.
            if (living instanceof Mob mob && mob.getTarget() != null && keeps(bearer, mob.getTarget())) {
                mob.setTarget(null);
                mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            }
            LightFx.send(level, LightFx.Kind.WARD,
                    living.position().add(0.0, living.getBbHeight() * 0.5, 0.0), outward.normalize(), light(), living.getBbHeight());
        }
    }

    private static boolean keeps(ServerPlayer bearer, LivingEntity living) {
        return living == bearer || LightPowers.kept(bearer, living) || Sworn.to(living, bearer);
    }

    /**
     * The night: undead standing in it are sworn to the bearer, and foes are drained to heal
     * the bearer. Raising the dying is done in {@link #onDeath}.
     */
    private void fall(ServerLevel level, ServerPlayer bearer) {
        // What is left of the ring's life.
        int left = (int) Math.max(0L, start() + life() - level.getGameTime());
        float given = 0.0F;
        int shown = 0;

        for (LivingEntity living : within(level)) {
            if (living == bearer) continue;

            if (living.getType().is(EntityTypeTags.UNDEAD) && living instanceof Mob mob
                    && !(mob instanceof WitherBoss)
                    && Sworn.canSwear(mob, bearer)) {
                // Only show the rising for those not already sworn.
                if (!Sworn.to(mob, bearer)) {
                    LightFx.send(level, LightFx.Kind.RISE, mob.position(), Vec3.ZERO, light(), mob.getBbHeight(), bearer);
                }
                // Sworn for the rest of the ring plus half of RISEN_EXTRA_TICKS, that is 100 ticks
                // more.
                Sworn.swear(mob, bearer, left + RISEN_EXTRA_TICKS / 2, light().hardLight());
                continue;
            }

            // Healing is counted only when hurt() lands. Ten foes hit at strength 1 give 5, which
            // is capped at 4 below.
            if (LightAbilities.foe(bearer, living) && living.hurt(GLDamageTypes.drain(level, bearer), NIGHT_DRAIN_DAMAGE * strength)) {
                given += NIGHT_HEAL_PER_HIT * strength;
                // Only the first six drains in each pulse are shown.
                if (shown++ < 6) {
                    LightFx.send(level, LightFx.Kind.DRAIN,
                            LightPowers.middle(living), bearer.getEyePosition().add(0.0, -0.4, 0.0),
                            light(), living.getBbHeight() * 0.5F, bearer);
                }
            }
        }

        if (given > 0.0F) bearer.heal(Math.min(given, NIGHT_MAX_HEAL * strength));
    }

    /**
     * The day's dawn: the kept are healed, cleansed and marked for mending, and the undead
     * are seared.
     */
    private void breakDawn(ServerLevel level, ServerPlayer bearer) {
        int light = light().hardLight();

        for (LivingEntity living : within(level)) {
            // Kept things are checked first, so undead sworn to the bearer are healed rather than
            // seared.
            if (keeps(bearer, living)) {
                living.heal(living.getMaxHealth());
                LightAbilities.cleanse(living);
                LightMarks.put(living, LightMarks.Kind.MENDING, life(), DAY_MENDING * strength, light, bearer);
                LightFx.send(level, LightFx.Kind.HOPE, living.position(), Vec3.ZERO, light(), living.getBbHeight());
            }
            else if (living.getType().is(EntityTypeTags.UNDEAD)) {
                living.hurt(GLDamageTypes.searing(level, bearer), DAY_SEAR_DAMAGE * strength);
            }
        }
    }

    /** The day, kept: searing the undead in the circle, and turning hunters off those it keeps. */
    private void shine(ServerLevel level, ServerPlayer bearer) {
        int light = light().hardLight();

        for (LivingEntity living : within(level)) {
            if (living.getType().is(EntityTypeTags.UNDEAD) && !keeps(bearer, living)) {
                // Forty ticks, restamped every twenty, so the searing never runs out while the
                // thing stays inside.
                LightMarks.put(living, LightMarks.Kind.SEARING, 40, DAY_SEARING * strength, light, bearer);
            }
            if (living instanceof Mob mob && mob.getTarget() != null
                    && !keeps(bearer, mob)
                    && keeps(bearer, mob.getTarget())
                    && holds(mob.getTarget())) {
                mob.setTarget(null);
                mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            }
        }
    }

    // --------------------------------------------------------------------------------- rulings

    /** The sanctuary halves the damage taken by those it keeps. */
    @SubscribeEvent
    static void onIncoming(LivingIncomingDamageEvent event) {
        LivingEntity living = event.getEntity();
        if (living.level().isClientSide || STANDING.isEmpty()) return;

        for (LightZone zone : over(living, Kind.SANCTUARY)) {
            ServerPlayer bearer = zone.bearer();
            if (bearer != null && keeps(bearer, living)) {
                // This comes to the damage factor: at 0.5, a hit of 8 becomes 4. It returns after
                // the first sanctuary, so overlapping sanctuaries do not stack.
                event.setAmount(event.getAmount() * (1.0F - (1.0F - SANCTUARY_DAMAGE_FACTOR)));
                return;
            }
        }
    }

    /** The day: a kept thing dealt a lethal blow is saved once, at half health. */
    @SubscribeEvent(priority = EventPriority.LOW)
    static void onLethal(LivingDamageEvent.Pre event) {
        LivingEntity living = event.getEntity();
        if (living.level().isClientSide || STANDING.isEmpty()) return;
        if (event.getNewDamage() < living.getHealth()) return;

        // Damage that bypasses invulnerability is not answered.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;

        for (LightZone zone : over(living, Kind.DAY)) {
            ServerPlayer bearer = zone.bearer();
            // The add fails for a thing already saved, so each ring saves each thing once. A
            // different day ring may still save it.
            if (bearer == null || !keeps(bearer, living) || !zone.saved.add(living.getUUID())) continue;

            event.setNewDamage(0.0F);
            // Health is raised to half of the maximum, never lowered.
            living.setHealth(Math.max(living.getHealth(), living.getMaxHealth() * 0.5F));
            LightFx.send((ServerLevel) living.level(), LightFx.Kind.SAVED, LightPowers.middle(living),
                    Vec3.ZERO, zone.light(), living.getBbHeight());
            living.level().playSound(null, living.getX(), living.getY(), living.getZ(),
                    SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.7F, 1.4F);
            return;
        }
    }

    /** Nothing kept inside a sanctuary or day may be newly targeted by something else. */
    @SubscribeEvent
    static void onTarget(LivingChangeTargetEvent event) {
        LivingEntity hunter = event.getEntity();
        LivingEntity quarry = event.getNewAboutToBeSetTarget();
        if (quarry == null || hunter.level().isClientSide || STANDING.isEmpty()) return;

        for (Kind kind : new Kind[]{Kind.SANCTUARY, Kind.DAY}) {
            for (LightZone zone : over(quarry, kind)) {
                ServerPlayer bearer = zone.bearer();
                if (bearer != null && keeps(bearer, quarry) && !keeps(bearer, hunter)) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
    }

    /** The night: what the bearer meant to kill there is raised where it falls, up to a limit. */
    @SubscribeEvent
    static void onDeath(LivingDeathEvent event) {
        LivingEntity living = event.getEntity();
        if (!(living.level() instanceof ServerLevel level)) return;
        // The tag keeps a thing that was itself raised from being raised again.
        if (STANDING.isEmpty() || living.getTags().contains("createlanterns:risen")) return;

        for (LightZone zone : over(living, Kind.NIGHT)) {
            ServerPlayer bearer = zone.bearer();
            if (bearer == null || zone.risen >= NIGHT_MAX_RISEN) continue;
            if (living.getType().is(EntityTypeTags.UNDEAD)) continue;
            if (!LightAbilities.meant(bearer, living)) continue;

            int left = (int) Math.max(0L, zone.start() + zone.life() - level.getGameTime());
            // The raised thing lasts for the rest of the ring plus RISEN_EXTRA_TICKS.
            if (LightAbilities.raise(level, bearer, living.position(), left + RISEN_EXTRA_TICKS, zone.light()) != null) {
                zone.risen++;
            }
            // Only the first night that passes the checks answers a death, whether or not the
            // raising worked. A night at its limit passes the death on to the next one.
            return;
        }
    }

    /** The bearer, if they are still online and in this level. */
    @Nullable
    private ServerPlayer bearer() {
        if (owner == null || !(level() instanceof ServerLevel level)) return null;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        // A bearer in another level counts as absent, and the ring then ends on its next tick.
        return player != null && player.level() == level ? player : null;
    }

    // --------------------------------------------------------------------------------- presence

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // The list is shared by every ring on the server. The contains check keeps a ring from
        // being listed twice if it is added again.
        if (!level().isClientSide && !STANDING.contains(this)) STANDING.add(this);
        if (level().isClientSide && !SHOWN.contains(this)) SHOWN.add(this);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        STANDING.remove(this);
        SHOWN.remove(this);
        // The ring lets go of what it holds however it ends, whether it is discarded, unloaded or
        // its level is closed.
        release();
    }

    /** The client's rings, for drawing. */
    private static final List<LightZone> SHOWN = new ArrayList<>();

    public static List<LightZone> shown(Level level) {
        if (SHOWN.isEmpty()) return List.of();
        // Removed rings and those of other levels are pruned here. The list returned is the shared
        // one itself.
        SHOWN.removeIf(zone -> zone.isRemoved() || zone.level() != level);
        return SHOWN;
    }

    public static void forgetShown() {
        SHOWN.clear();
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        // The list is static, so it is emptied on server stop; otherwise it would carry rings into
        // the next world.
        STANDING.clear();
    }

    // ------------------------------------------------------------------------ entity behaviour

    @Override
    public boolean shouldBeSaved() {
        // A ring lasts only as long as its cast.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Nothing can break a ring.
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Radius 12 gives a range of 120 blocks. It is compared squared, as the distance given is.
        double range = 96.0 + radius() * 2.0;
        return distance < range * range;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The whole ring, so it is not culled while any of it is in view.
        return bounds();
    }
}
