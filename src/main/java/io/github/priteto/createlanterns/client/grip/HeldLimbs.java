/*
 * Simulates on the client how a grabbed entity's limbs swing under gravity, acceleration and air
 * drag, and bends model parts to match when the entity is drawn. tick collects gripped entity ids
 * from ClientGrips plus every entity already tracked, keeps one Flail of damped springs per entity
 * (one spring per limb group), advances those springs by one tick toward the felt pull, fades a
 * 0..1 weight in or out, and drops entries that were not visited or have faded to zero. At render
 * time pose or the public bend interpolates between the last two spring states by partial tick,
 * finds limbs in the model (cached per model in RIGS) and rewrites their rotations. pose returns
 * an Undo holding the prior values so the caller can restore the model. FLAILS is the state tick
 * writes and pose, bend, weight and pull read; with no tracked state they return null, false or
 * zero. limbs, kind and side apply the same naming rules to other bone hierarchies.
 */
package io.github.priteto.createlanterns.client.grip;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.client.anim.BearerPose;
import io.github.priteto.createlanterns.client.anim.BodyFrame;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.mixin.client.ModelPartAccessor;
import io.github.priteto.createlanterns.util.SpringSet;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class HeldLimbs {

    /**
     * Limb categories chosen by kind(name); ARM and WING share the arm spring groups and LEG uses
     * the leg groups, while HEAD and TAIL each have a single group with no side.
     */
    public enum Kind { ARM, LEG, WING, TAIL, HEAD }

    /**
     * side is +1 for right, -1 for left and 0 for unsided, as returned by side(name).
     */
    record Limb(ModelPart part, Kind kind, int side) {
    }

    /**
     * A limb found by limbs() in a bone tree that is not made of ModelParts; its side may also
     * come from the bone's rightness.
     */
    public record Found<B>(B bone, Kind kind, int side) { }

    /**
     * Bendable parts of one model, built once by find and cached in RIGS.
     */
    record Rig(List<Limb> limbs) {
    }

    /**
     * Indexes into the per-Flail spring arrays and into the STIFFNESS and DAMPING tables; GROUPS
     * is their length.
     */
    static final int RIGHT_ARMS = 0;
    static final int LEFT_ARMS = 1;
    static final int RIGHT_LEGS = 2;
    static final int LEFT_LEGS = 3;
    static final int HEADS = 4;
    static final int TAILS = 5;
    static final int GROUPS = 6;

    /**
     * Spring constants per group, in the order of the indexes above. At base stiffness every group
     * is underdamped: arms with stiffness 70 and damping 12 sit below the critical 2·√70 ≈ 16.7,
     * and tails with 40 and 7 sit below 12.6, so limbs overshoot and wobble before settling.
     */
    private static final float[] STIFFNESS = { 70f, 70f, 55f, 55f, 90f, 40f };

    private static final float[] DAMPING = { 12f, 12f, 10f, 10f, 13f, 7f };

    static final float SIDE_STIFFNESS_SPREAD = 0.07f;

    /**
     * Instant change to the per-second spring rate on the y axis when a grab starts; arms and legs
     * take the full value, the head the smaller one, and tails none.
     */
    static final float SEIZE_JOLT = 14f;
    static final float SEIZE_HEAD_JOLT = 8f;

    // Right and left groups get slightly different stiffness per entity so the limbs don't move in lockstep.
    static float stiffness(int group, int id) {
        float side = group == RIGHT_ARMS || group == RIGHT_LEGS ? 1f
                : group == LEFT_ARMS || group == LEFT_LEGS ? -1f : 0f;
        // With a hash of 0.5, for example, a right arm gets 70 × 1.035 = 72.45 and a left arm 70 ×
        // 0.965 = 67.55, while heads and tails keep their base value.
        return STIFFNESS[group] * (1f + SIDE_STIFFNESS_SPREAD * side * BearerPose.hash(id));
    }

    private HeldLimbs() {
    }

    /**
     * Four substeps of 1/80 s add up to exactly one 0.05 s client tick, which is the tick length
     * interpolateSpring assumes.
     */
    private static final float STEP = 1f / 80f;
    private static final int SUBSTEPS = 4;

    /**
     * Per-kind tuning read by gain, most, swing and spread: GAIN scales the pull before it is
     * added to the rest direction in hang, MAX_BEND is the soft angle cap in radians, SWING is the
     * largest forward/back change and SPREAD the largest outward lean that within allows.
     */
    static final float ARM_GAIN = 0.5f;
    static final float LEG_GAIN = 0.35f;
    static final float WING_GAIN = 0.5f;
    static final float TAIL_GAIN = 0.8f;

    static final float ARM_MAX_BEND = 1.0f;
    static final float LEG_MAX_BEND = 0.5f;
    static final float WING_MAX_BEND = 1.0f;
    static final float TAIL_MAX_BEND = 1.2f;

    static final float ARM_SWING = 1.22f;
    static final float LEG_SWING = 1.22f;
    static final float WING_SWING = 1.22f;
    static final float TAIL_SWING = 1.0f;

    static final float ARM_SPREAD = 1.00f;
    static final float LEG_SPREAD = 0.50f;
    static final float WING_SPREAD = 1.00f;
    static final float TAIL_SPREAD = 0.8f;

    /**
     * Sideways share of the push a limb gets when the pull points back along it; see hang.
     */
    private static final float OUTWARD_GIVE = 0.4f;

    /**
     * Head tuning for headTilt: TIP scales forward and sideways pull, DROOP scales the size of the
     * vertical pull, and MAX_TILT is the tanh ceiling in radians.
     */
    static final float HEAD_TIP = 0.2f;
    static final float HEAD_DROOP = 0.1f;
    static final float HEAD_MAX_TILT = 0.3f;

    /**
     * Pull length at which bend reaches full strength; shorter pulls are eased in by smoothstep.
     */
    private static final float FULL_PULL = 0.25f;

    /**
     * Rightness beyond which a bone whose name gives no side counts as right (above 0.5) or left
     * (below -0.5).
     */
    static final float SIDE_BY_PIVOT = 0.5f;

    private static final double DRIFT_STILL = 0.01;

    /**
     * Identity parent and +Y limb axis that pose passes to bend, so each ModelPart is measured
     * directly in its parent's frame.
     */
    private static final Quaternionfc UNTURNED = new Quaternionf();
    private static final Vector3fc DOWN = new Vector3f(0f, 1f, 0f);

    /**
     * Per-tick gravity used as the unit for inertia: a velocity change of 0.08 blocks per tick
     * counts as one g.
     */
    private static final float GRAVITY = 0.08f;

    private static final float DRAG_SPEED = 0.5f;

    /**
     * Caps on inertia and drag in those g units, so a sharp stop or very fast flight cannot fling
     * limbs without limit.
     */
    private static final float MAX_INERTIA = 5f;
    private static final float MAX_DRAG = 3f;

    /**
     * Per-tick displacement above 6 blocks is treated as a teleport and replaced by the previous
     * motion.
     */
    private static final double TELEPORT = 6.0;

    /**
     * Weight steps per tick: rising by 0.25 reaches full weight in 4 ticks, while falling by FADE
     * takes 13 ticks from 1 (1 / 0.08 = 12.5), or 4 ticks at TAKE once landed.
     */
    static final float TAKE = 0.25f;

    static final float FADE = 0.08f;

    static final float SETTLE_TICKS = 4f;

    /**
     * One Rig per model instance; weak keys let discarded models be collected, and the map is
     * wrapped for synchronized access.
     */
    private static final Map<EntityModel<?>, Rig> RIGS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per-entity spring state keyed by entity id, written by tick and read by pose, bend, weight
     * and pull.
     */
    private static final Int2ObjectMap<Flail> FLAILS = new Int2ObjectOpenHashMap<>();
    private static final IntSet VISITED_IDS = new IntOpenHashSet();
    /**
     * Extra entity tests registered through flailAlso; the copy-on-write list lets registration
     * happen while flails iterates it.
     */
    private static final List<Predicate<Entity>> ALSO_FLAIL = new CopyOnWriteArrayList<>();
    /**
     * Scratch vectors reused by every pose call, so their contents are only valid until the next
     * limb is processed.
     */
    private static final Vector3f PULL_SCRATCH = new Vector3f();
    private static final Vector3f TURNS_SCRATCH = new Vector3f();

    /**
     * Spring state of one entity: for each group, the current pull offset and its per-second rate,
     * plus the previous tick's copies used for render interpolation.
     */
    private static final class Flail {
        final Vector3f[] pull = new Vector3f[GROUPS];
        final Vector3f[] before = new Vector3f[GROUPS];
        final Vector3f[] rate = new Vector3f[GROUPS];
        final Vector3f[] rateBefore = new Vector3f[GROUPS];

        /**
         * Per-group stiffness, fixed when the Flail is created.
         */
        final float[] stiffness = new float[GROUPS];
        /**
         * Blend weight in 0..1 for this tick and for the last one; pose and bend lerp between
         * them.
         */
        float weight;
        float weightBefore;
        /**
         * Motion and position from the previous step, null until the first step; lastPosition only
         * feeds moved for non-living entities.
         */
        @Nullable Vec3 lastMotion;
        @Nullable Vec3 lastPosition;
        /**
         * seen marks a visit during the current tick and decides removal; landed stays true from
         * touchdown until the next grab.
         */
        boolean seen;
        boolean landed;

        Flail(int id) {
            for (int i = 0; i < GROUPS; i++) {
                pull[i] = new Vector3f();
                before[i] = new Vector3f();
                rate[i] = new Vector3f();
                rateBefore[i] = new Vector3f();
                stiffness[i] = HeldLimbs.stiffness(i, id);
            }
        }
    }

    /**
     * Each call advances every visited spring by one 0.05 s tick, the span that interpolateSpring
     * spreads across a partial tick.
     */
    public static void tick(ClientLevel level) {

        // No tracked state and no gripped entity means there is no work to do.
        if (FLAILS.isEmpty() && !ClientGrips.hasAnyEntity()) {
            return;
        }

        // Clear the visit marks so entries not reached below are dropped at the end.
        for (Flail flail : FLAILS.values()) {
            flail.seen = false;
        }

        // Visit both currently gripped entities and entities still fading out from an earlier
        // grab.
        VISITED_IDS.clear();
        ClientGrips.entities(VISITED_IDS);
        VISITED_IDS.addAll(FLAILS.keySet());

        for (IntIterator ids = VISITED_IDS.iterator(); ids.hasNext();) {

            Entity entity = level.getEntity(ids.nextInt());
            // Unloaded, removed or non-flailing entities are skipped; their Flail keeps seen false
            // and is removed below.
            if (entity == null || entity.isRemoved() || !flails(entity)) {
                continue;
            }

            boolean gripped = ClientGrips.on(entity) != null;
            Flail flail = FLAILS.get(entity.getId());
            // Only a grab creates state; an ungripped entity with no Flail is left alone.
            if (flail == null) {
                if (!gripped) {
                    continue;
                }
                flail = new Flail(entity.getId());
                FLAILS.put(entity.getId(), flail);
                seize(flail);
            } else if (gripped && flail.landed) {

                // A new grab, or a grab after landing, gets the jolt; a grab that resumes in
                // mid-air keeps its current motion with no new kick.
                seize(flail);
            }
            flail.seen = true;

            // landed clears on any grip and is set only when down() holds, so a dropped entity
            // keeps swinging until it reaches ground, water or lava, or rides something.
            if (gripped) {
                flail.landed = false;
            } else if (down(entity, flail)) {
                flail.landed = true;
            }

            // Springs chase the pull while gripped, or while a posed entity is still airborne
            // after release; otherwise they chase zero and the weight fades.
            step(entity, flail, gripped || (!flail.landed && HeldPoses.posed(entity)));
        }

        // Drop entries not visited this tick, and entries whose weight was zero on both of the
        // last two ticks.
        for (Iterator<Flail> it = FLAILS.values().iterator(); it.hasNext();) {
            Flail flail = it.next();
            if (!flail.seen || (flail.weight <= 0f && flail.weightBefore <= 0f)) {
                it.remove();
            }
        }
    }

    /**
     * Registers a test that lets non-living entities flail; a LivingEntity always does.
     */
    public static void flailAlso(Predicate<Entity> kind) {
        ALSO_FLAIL.add(kind);
    }

    static boolean flails(Entity entity) {
        if (entity instanceof LivingEntity) {
            return true;
        }
        for (var kind : ALSO_FLAIL) {
            if (kind.test(entity)) {
                return true;
            }
        }
        return false;
    }

    // Kicks the limb springs upward when the entity is first grabbed.
    private static void seize(Flail flail) {
        for (int group : new int[] { RIGHT_ARMS, LEFT_ARMS, RIGHT_LEGS, LEFT_LEGS }) {
            // Only the rate changes, so the position stays continuous and the jolt shows up as
            // motion over the following ticks.
            flail.rate[group].y -= SEIZE_JOLT;
        }
        flail.rate[HEADS].y -= SEIZE_HEAD_JOLT;
    }

    private static boolean down(Entity entity, Flail flail) {
        if (entity.onGround() || entity.isInWater() || entity.isInLava() || entity.isPassenger()) {
            return true;
        }

        // A non-living entity with no gravity also counts as landed once its last motion is below
        // 0.01 blocks per tick (squared length under 1e-4), meaning it has come to rest in the
        // air.
        return !(entity instanceof LivingEntity) && entity.isNoGravity()
                && flail.lastMotion != null && flail.lastMotion.lengthSqr() < 1.0E-4;
    }

    /**
     * Starting from 0.5, for example: pulled gives 0.75, released in mid-air gives 0.42 and
     * released after landing gives 0.25; the result stays within 0..1.
     */
    static float nextWeight(float weight, boolean pulled, boolean landed) {
        if (pulled) {
            return Math.min(1f, weight + TAKE);
        }

        return Math.max(0f, weight - (landed ? TAKE : FADE));
    }

    /**
     * Drops all spring state; RIGS is kept because it depends only on models.
     */
    public static void clear() {
        FLAILS.clear();
    }

    /**
     * True while gripped or posed, whether or not a Flail exists yet.
     */
    public static boolean active(Entity entity) {
        return ClientGrips.on(entity) != null || HeldPoses.posed(entity);
    }

    /**
     * Interpolated blend weight, without the smoothstep that pose and bend apply.
     */
    public static float weight(@Nullable Entity entity, float partialTick) {
        Flail flail = entity != null ? FLAILS.get(entity.getId()) : null;
        return flail == null ? 0f : Mth.lerp(partialTick, flail.weightBefore, flail.weight);
    }

    /**
     * Right-arm group pull scaled by the raw interpolated weight; a new zero vector when the
     * entity has no state.
     */
    public static Vector3f pull(@Nullable Entity entity, float partialTick) {
        Flail flail = entity != null ? FLAILS.get(entity.getId()) : null;
        return flail == null ? new Vector3f() : pulled(flail, RIGHT_ARMS, partialTick).mul(weight(entity, partialTick));
    }

    private static void step(Entity entity, Flail flail, boolean held) {
        // The weight advances first, using the landed flag that tick has just updated.
        flail.weightBefore = flail.weight;
        flail.weight = nextWeight(flail.weight, held, flail.landed);

        // lastPosition is stored only after measuring, so a non-living entity's motion is its
        // displacement since the previous step.
        Vec3 motion = moved(entity, flail);
        flail.lastPosition = entity.position();
        // A jump longer than 6 blocks (squared length over 36) reuses the last motion, so a
        // 100-block teleport yields the previous tick's motion and no jolt.
        if (motion.lengthSqr() > TELEPORT * TELEPORT) {
            motion = flail.lastMotion != null ? flail.lastMotion : Vec3.ZERO;
        }

        // Velocity change per tick, which is zero on the first step because there is no earlier
        // motion.
        Vec3 change = flail.lastMotion != null ? motion.subtract(flail.lastMotion) : Vec3.ZERO;
        flail.lastMotion = motion;

        // Partial tick 1 takes the end-of-tick orientation, matching the state the springs advance
        // to.
        Quaternionf turn = HeldPoses.turn(entity, 1f);
        float yaw = entity instanceof LivingEntity living
                ? HeldPoses.bodyYaw(living, living.yBodyRot, 1f)
                : entity.getYRot();

        // Gravity and air density at the entity's height, from the Cosmonautics compat layer,
        // scale the gravity and drag terms.
        float gravity = (float) Cosmonautics.entityGravity(entity.level(), entity.getY());
        float air = (float) Cosmonautics.airDensity(entity.level(), entity.getY());

        // A zero goal when not held lets the springs relax back to rest.
        Vector3f target = held ? pull(motion, change, turn, yaw, gravity, air) : new Vector3f();

        // Legs use the same pull with an extra horizontal change from the sway gathering, scaled
        // by half the box height over 400; a box 1.8 tall gives 0.00225.
        Vector2f gathering = HeldPoses.swayGathering(entity, new Vector2f());
        double below = entity.getBbHeight() / 2.0 / 400.0;
        Vector3f legs = held
                ? pull(motion,
                        change.add(gathering.x * below, 0, gathering.y * below),
                        turn, yaw, gravity, air)
                : new Vector3f();

        // Leg groups chase the leg goal, and every other group chases the body goal.
        for (int group = 0; group < GROUPS; group++) {
            Vector3f pull = flail.pull[group];
            Vector3f rate = flail.rate[group];
            Vector3f goal = group == RIGHT_LEGS || group == LEFT_LEGS ? legs : target;

            // The previous state is saved before integrating so render frames can interpolate
            // between the two ticks.
            flail.before[group].set(pull);
            flail.rateBefore[group].set(rate);
            for (int i = 0; i < SUBSTEPS; i++) {
                // Damped spring toward the goal, integrated in small substeps.
                rate.add(new Vector3f(goal).sub(pull)
                        .mul(flail.stiffness[group])
                        .sub(new Vector3f(rate).mul(DAMPING[group]))
                        .mul(STEP));
                // rate is updated first and then moves pull, which makes this a semi-implicit
                // Euler step.
                pull.add(new Vector3f(rate).mul(STEP));
            }
        }
    }

    /**
     * Living entities carry their previous-tick position (xo, yo, zo); other entities use the
     * position stored by the last step, or zero on the first step.
     */
    private static Vec3 moved(Entity entity, Flail flail) {
        if (entity instanceof LivingEntity) {
            return entity.position().subtract(entity.xo, entity.yo, entity.zo);
        }
        return flail.lastPosition != null ? entity.position().subtract(flail.lastPosition) : Vec3.ZERO;
    }

    /**
     * Variant with gravity and air density of 1, meaning one g and unscaled drag.
     */
    static Vector3f pull(Vec3 motion, Vec3 change, Quaternionfc turn, float yaw) {
        return pull(motion, change, turn, yaw, 1f, 1f);
    }

    // The felt pull (gravity, inertia and drag) expressed in the body's right/up/forward frame.
    static Vector3f pull(Vec3 motion, Vec3 change, Quaternionfc turn, float yaw, float gravity, float air) {
        // Velocity change in g units, reversed because the body feels a push opposite its
        // acceleration: an upward change of 0.16 per tick gives (0, -2, 0).
        Vector3f inertia = new Vector3f((float) -change.x, (float) -change.y, (float) -change.z).div(GRAVITY);
        if (inertia.length() > MAX_INERTIA) {
            inertia.normalize(MAX_INERTIA);
        }

        // Drag grows with the square of speed, since its length is air × speed² / 0.25: 0.5 blocks
        // per tick in air 1 gives 1 g, and the 3 g cap is reached near 0.87.
        float speed = (float) motion.length();
        Vector3f drag = new Vector3f((float) -motion.x, (float) -motion.y, (float) -motion.z)
                .mul(air * speed / 0.25f);
        if (drag.length() > MAX_DRAG) {
            drag.normalize(MAX_DRAG);
        }

        Vector3f felt = new Vector3f(0f, -gravity, 0f).add(inertia).add(drag);

        // Yaw 0 faces +Z, and right = forward × up, so with no turn and yaw 0 the right axis is
        // -X.
        float y = yaw * Mth.DEG_TO_RAD;
        Vector3f forward = turn.transform(new Vector3f(-Mth.sin(y), 0f, Mth.cos(y)));
        Vector3f up = turn.transform(new Vector3f(0f, 1f, 0f));
        Vector3f right = new Vector3f(forward).cross(up);
        // gravity is added back on the up axis so that a still, upright body gives (0, 0, 0) and
        // only tilt, acceleration and drag produce a pull. Tilted by an angle a with no motion,
        // the up component is gravity × (1 − cos a).
        return new Vector3f(felt.dot(right), felt.dot(up) + gravity, felt.dot(forward));
    }

    /**
     * Rewrites limb rotations on the model for one frame and returns the Undo of the prior values,
     * or null when the entity has no state or zero weight.
     */
    @Nullable
    public static Undo pose(LivingEntity entity, EntityModel<?> model, float partialTick) {
        if (FLAILS.isEmpty()) {
            return null;
        }
        Flail flail = FLAILS.get(entity.getId());
        if (flail == null) {
            return null;
        }
        // Smoothstep eases the weight in and out: 0.25 becomes 0.156 and 0.5 stays 0.5.
        float w = Mth.lerp(partialTick, flail.weightBefore, flail.weight);
        w = w * w * (3f - 2f * w);
        if (w <= 0f) {
            return null;
        }

        // The limb search runs once per model instance.
        Rig rig = RIGS.computeIfAbsent(model, HeldLimbs::find);
        Undo undo = new Undo();
        for (Limb limb : rig.limbs()) {
            // turns starts from the part's current angles, so the bend is applied on top of
            // whatever animation the model already set.
            Vector3f pull = interpolateSpring(flail, group(limb.kind(), limb.side()), partialTick, PULL_SCRATCH);
            ModelPart part = limb.part();
            Vector3f turns = TURNS_SCRATCH.set(part.xRot, part.yRot, part.zRot);
            // A false result leaves the part unchanged and unrecorded.
            if (!bend(pull, w, limb.kind(), limb.side(), UNTURNED, DOWN, turns)) {
                continue;
            }
            // The part is recorded before it is written, so undo restores the animated pose.
            undo.keep(part);
            part.setRotation(turns.x, turns.y, turns.z);
        }

        // Player and humanoid overlay parts are copied from the parts beneath them so sleeves,
        // pants, jacket and hat follow the bend; they are recorded in the Undo as well.
        if (model instanceof PlayerModel<?> player) {
            cover(undo, player.leftSleeve, player.leftArm);
            cover(undo, player.rightSleeve, player.rightArm);
            cover(undo, player.leftPants, player.leftLeg);
            cover(undo, player.rightPants, player.rightLeg);
            cover(undo, player.jacket, player.body);
        }

        if (model instanceof HumanoidModel<?> humanoid) {
            cover(undo, humanoid.hat, humanoid.head);
        }
        return undo;
    }

    /**
     * Entry point for rigs that are not ModelParts: parent is the limb's parent orientation and
     * axis its rest direction, while turns is read as the current Euler angles and overwritten in
     * place when this returns true.
     */
    public static boolean bend(Entity entity, Kind kind, int side, Quaternionfc parent, Vector3fc axis,
            float partialTick, Vector3f turns) {
        Flail flail = FLAILS.isEmpty() ? null : FLAILS.get(entity.getId());
        if (flail == null) {
            return false;
        }
        float w = Mth.lerp(partialTick, flail.weightBefore, flail.weight);
        w = w * w * (3f - 2f * w);
        if (w <= 0f) {
            return false;
        }
        return bend(interpolateSpring(flail, group(kind, side), partialTick, new Vector3f()), w, kind, side, parent,
                axis, turns);
    }

    /**
     * Strength combines the weight with an eased pull length: a pull of 0.125 gives smooth(0.5) =
     * 0.5, or half the weight, and at 0.25 or more the strength is full.
     */
    static boolean bend(Vector3fc pull, float weight, Kind kind, int side, Quaternionfc parent, Vector3fc axis, Vector3f turns) {
        float strength = weight * smooth(Math.min(1f, pull.length() / FULL_PULL));
        if (strength <= 0f) {
            return false;
        }

        // Heads only nod and roll: the pull, taken into the parent's frame, feeds headTilt, and
        // the result is added to the x and z rotations.
        if (kind == Kind.HEAD) {

            Vector2f tilt = headTilt(parent.transformInverse(pull, new Vector3f()));
            turns.x += strength * tilt.x;
            turns.z += strength * tilt.y;
            return true;
        }
        // For other limbs, rest is the limb direction turned by parent, hang is the target
        // direction under the pull, within limits the move, and the result is brought back and
        // turned into local Euler angles.
        Vector3f rest = parent.transform(tip(turns.x, turns.y, turns.z, axis));
        Vector3f hang = hang(rest, toModel(pull), gain(kind), most(kind), side);
        Vector3f to = parent.transformInverse(
                within(rest, hang, strength, swing(kind), spread(kind), side),
                new Vector3f());
        turns.set(swingToward(turns.x, turns.y, turns.z, axis, to));
        return true;
    }

    /**
     * Copies the limb's pose onto its overlay after recording the overlay's own values.
     */
    private static void cover(Undo undo, ModelPart over, ModelPart under) {
        undo.keep(over);
        over.copyFrom(under);
    }

    /**
     * Snapshot of position, rotation and scale (nine floats) for each touched part, restored by
     * undo.
     */
    public static final class Undo {
        private static final int VALUES_PER_PART = 9;

        private final List<ModelPart> parts = new ArrayList<>();
        /**
         * Room for 8 parts to start, doubled when full.
         */
        private float[] kept = new float[VALUES_PER_PART * 8];

        /**
         * A part already recorded is ignored, so its first, unmodified values are kept.
         */
        void keep(ModelPart part) {
            for (ModelPart other : parts) {
                if (other == part) {
                    return;
                }
            }
            int at = parts.size() * VALUES_PER_PART;
            if (at + VALUES_PER_PART > kept.length) {
                kept = Arrays.copyOf(kept, kept.length * 2);
            }
            kept[at] = part.x;
            kept[at + 1] = part.y;
            kept[at + 2] = part.z;
            kept[at + 3] = part.xRot;
            kept[at + 4] = part.yRot;
            kept[at + 5] = part.zRot;
            kept[at + 6] = part.xScale;
            kept[at + 7] = part.yScale;
            kept[at + 8] = part.zScale;
            parts.add(part);
        }

        /**
         * Largest absolute change in any rotation angle since its snapshot, in radians.
         */
        public float moved() {
            float most = 0f;
            for (int i = 0; i < parts.size(); i++) {
                ModelPart part = parts.get(i);
                int at = i * VALUES_PER_PART;
                most = Math.max(most, Math.abs(part.xRot - kept[at + 3]));
                most = Math.max(most, Math.abs(part.yRot - kept[at + 4]));
                most = Math.max(most, Math.abs(part.zRot - kept[at + 5]));
            }
            return most;
        }

        public void undo() {
            for (int i = 0; i < parts.size(); i++) {
                ModelPart part = parts.get(i);
                int at = i * VALUES_PER_PART;
                part.x = kept[at];
                part.y = kept[at + 1];
                part.z = kept[at + 2];
                part.xRot = kept[at + 3];
                part.yRot = kept[at + 4];
                part.zRot = kept[at + 5];
                part.xScale = kept[at + 6];
                part.yScale = kept[at + 7];
                part.zScale = kept[at + 8];
            }
        }
    }

    private static Vector3f pulled(Flail flail, int group, float partialTick) {
        return interpolateSpring(flail, group, partialTick, new Vector3f());
    }

    private static Vector3f interpolateSpring(Flail flail, int group, float partialTick, Vector3f out) {
        return interpolateSpring(
                flail.before[group],
                flail.rateBefore[group],
                flail.pull[group],
                flail.rate[group],
                partialTick,
                out);
    }

    // Hermite blend between the last two spring states; rates are per second, so they're scaled to one tick.
    static Vector3f interpolateSpring(Vector3fc before, Vector3fc rateBefore, Vector3fc now, Vector3fc rate,
            float partialTick, Vector3f out) {
        // t is clamped so partial ticks outside 0..1 don't extrapolate; per-second rates times one
        // 0.05 s step give tangents that match t's range.
        float t = Math.clamp(partialTick, 0f, 1f);
        float tick = 0.05f;

        return out.set(
                SpringSet.hermite(before.x(), rateBefore.x() * tick, now.x(), rate.x() * tick, t),
                SpringSet.hermite(before.y(), rateBefore.y() * tick, now.y(), rate.y() * tick, t),
                SpringSet.hermite(before.z(), rateBefore.z() * tick, now.z(), rate.z() * tick, t));
    }

    /**
     * Wings share the arm springs; a negative side picks left and anything else right, so unsided
     * arms and legs use the right group.
     */
    private static int group(Kind kind, int side) {
        return switch (kind) {
            case ARM, WING -> side < 0 ? LEFT_ARMS : RIGHT_ARMS;
            case LEG -> side < 0 ? LEFT_LEGS : RIGHT_LEGS;
            case TAIL -> TAILS;
            case HEAD -> HEADS;
        };
    }

    /**
     * Only reached for non-head limbs, so default stands for TAIL here and in the three helpers
     * below.
     */
    private static float gain(Kind kind) {
        return switch (kind) {
            case ARM -> ARM_GAIN;
            case LEG -> LEG_GAIN;
            case WING -> WING_GAIN;
            default -> TAIL_GAIN;
        };
    }

    private static float most(Kind kind) {
        return switch (kind) {
            case ARM -> ARM_MAX_BEND;
            case LEG -> LEG_MAX_BEND;
            case WING -> WING_MAX_BEND;
            default -> TAIL_MAX_BEND;
        };
    }

    private static float swing(Kind kind) {
        return switch (kind) {
            case ARM -> ARM_SWING;
            case LEG -> LEG_SWING;
            case WING -> WING_SWING;
            default -> TAIL_SWING;
        };
    }

    private static float spread(Kind kind) {
        return switch (kind) {
            case ARM -> ARM_SPREAD;
            case LEG -> LEG_SPREAD;
            case WING -> WING_SPREAD;
            default -> TAIL_SPREAD;
        };
    }

    /**
     * Smoothstep 3x² − 2x³: 0 at 0 and 1 at 1, flat at both ends; expects x in 0..1.
     */
    private static float smooth(float x) {
        return x * x * (3f - 2f * x);
    }

    /**
     * Flips all three components of a body-frame pull before hang compares it with limb
     * directions.
     */
    static Vector3f toModel(Vector3fc pull) {
        return new Vector3f(-pull.x(), -pull.y(), -pull.z());
    }

    // Where the limb would hang under the pull; a pull against the limb pushes it outward, and the bend is capped softly.
    static Vector3f hang(Vector3fc rest, Vector3fc pull, float gain, float most, int side) {

        // Unlimited target, the rest direction plus the scaled pull: rest (0, 1, 0), pull (0.4, 0,
        // 0) and arm gain 0.5 give (0.2, 1, 0).
        Vector3f raw = new Vector3f(pull).mul(gain).add(rest);

        // Positive when the pull points back along the limb toward its root.
        float against = -pull.dot(rest) * gain;
        if (against > 0f) {
            // Outward is -X for right limbs, +X for left limbs and -Z for unsided ones.
            Vector3f out = side > 0 ? new Vector3f(-1f, 0f, 0f)
                    : side < 0 ? new Vector3f(1f, 0f, 0f)
                            : new Vector3f(0f, 0f, -1f);

            Vector3f give = new Vector3f(out).mul(OUTWARD_GIVE).add(0f, 1f, 0f);

            // Removes the part along rest so the push is purely sideways to the limb; if nothing
            // is left, the bare outward axis is used.
            give.sub(new Vector3f(rest).mul(give.dot(rest)));
            if (give.lengthSquared() < 1.0E-6f) {
                give.set(out);
            }
            // The sideways push also gives a pull straight against the limb a direction to bend
            // in, where rest × raw would otherwise be zero.
            raw.add(give.normalize().mul(against));
        }

        Vector3f axis = new Vector3f(rest).cross(raw);
        // No usable direction, or no angle between rest and raw, means no bend.
        if (raw.lengthSquared() < 1.0E-8f || axis.lengthSquared() < 1.0E-12f) {
            return new Vector3f(rest);
        }

        float free = rest.angle(raw);

        // tanh caps the bend softly below most: with most 1.0, a free angle of 1 rad gives 0.76
        // and 2 rad gives 0.96.
        float held = most * (float) Math.tanh(free / most);
        return new Quaternionf().rotationAxis(held, axis.normalize()).transform(new Vector3f(rest));
    }

    static Vector3f tip(float xRot, float yRot, float zRot) {
        return BodyFrame.tip(xRot, yRot, zRot);
    }

    /**
     * Turns axis by the part's angles in Z, Y, X order, the same order rotationZYX uses in
     * swingToward, giving the limb's direction in its parent frame.
     */
    static Vector3f tip(float xRot, float yRot, float zRot, Vector3fc axis) {
        return new Quaternionf().rotationZYX(zRot, yRot, xRot).transform(new Vector3f(axis));
    }

    // Moves from rest toward the hang direction, limiting sideways lean and swing; limbs may not cross the body.
    static Vector3f within(Vector3fc rest, Vector3fc hang, float strength, float swing, float spread, int side) {
        // Lean is the angle out of the YZ plane toward +X; swing is the angle within that plane,
        // from +Y toward +Z.
        float restLean = leanOf(rest);
        float restSwing = swingOf(rest);

        // Right limbs may only lean further toward -X and left limbs toward +X, each up to spread;
        // unsided limbs may go either way.
        float out = Math.clamp(leanOf(hang) - restLean, side < 0 ? 0f : -spread, side > 0 ? 0f : spread);
        // wrap takes the short way around before the clamp.
        float about = Math.clamp(wrap(swingOf(hang) - restSwing), -swing, swing);

        float lean = Math.clamp(restLean + strength * out, -Mth.HALF_PI, Mth.HALF_PI);
        float turned = restSwing + strength * about;
        // For example, with rest (0, 1, 0), hang (0, 0.707, 0.707) and strength 1, the swing of
        // 0.785 is within 1.22 and the result is (0, 0.707, 0.707).
        float across = Math.max(0f, (float) Math.cos(lean));
        return new Vector3f((float) Math.sin(lean), across * (float) Math.cos(turned), across * (float) Math.sin(turned));
    }

    static float leanOf(Vector3fc way) {
        return (float) Math.asin(Math.clamp(way.x(), -1f, 1f));
    }

    static float swingOf(Vector3fc way) {
        return (float) Math.atan2(way.z(), way.y());
    }

    /**
     * Variant using the +Y axis.
     */
    static Vector3f swingToward(float xRot, float yRot, float zRot, Vector3fc to) {
        return swingToward(xRot, yRot, zRot, DOWN, to);
    }

    static Vector3f swingToward(float xRot, float yRot, float zRot, Vector3fc axis, Vector3fc to) {
        // rotationTo is the shortest arc carrying the current axis direction onto to; multiplying
        // by was carries along the part's existing turn about that axis.
        Quaternionf was = new Quaternionf().rotationZYX(zRot, yRot, xRot);
        Quaternionf now = new Quaternionf().rotationTo(was.transform(new Vector3f(axis)), to).mul(was);
        Vector3f turns = turns(now, new Vector3f());

        // The same rotation has a second Euler form; pick whichever lies closer to the current angles.
        Vector3f other = new Vector3f(turns.x + Mth.PI, Mth.PI - turns.y, turns.z + Mth.PI);
        // Each form is shifted by whole turns toward the current angles, then the smaller summed
        // difference wins: from (0, 0, 0), a solution (0.3, 0.1, 0) beats its twin at (0.3 − π, π
        // − 0.1, −π).
        nearest(turns, xRot, yRot, zRot);
        nearest(other, xRot, yRot, zRot);
        return apart(turns, xRot, yRot, zRot) <= apart(other, xRot, yRot, zRot) ? turns : other;
    }

    /**
     * Extracts Z-Y-X Euler angles that match rotationZYX; the asin input is clamped so rounding
     * past ±1 cannot give NaN.
     */
    static Vector3f turns(Quaternionfc turn, Vector3f out) {
        float x = turn.x();
        float y = turn.y();
        float z = turn.z();
        float w = turn.w();
        return out.set(
                (float) Math.atan2(2f * (y * z + w * x), 1f - 2f * (x * x + y * y)),
                (float) Math.asin(Math.clamp(2f * (w * y - x * z), -1f, 1f)),
                (float) Math.atan2(2f * (x * y + w * z), 1f - 2f * (y * y + z * z)));
    }

    /**
     * Shifts each angle by whole turns to within π of the current one, so the result never jumps
     * by 2π between frames.
     */
    private static void nearest(Vector3f turns, float x, float y, float z) {
        turns.set(
                x + wrap(turns.x - x),
                y + wrap(turns.y - y),
                z + wrap(turns.z - z));
    }

    private static float apart(Vector3fc turns, float x, float y, float z) {
        return Math.abs(turns.x() - x) + Math.abs(turns.y() - y) + Math.abs(turns.z() - z);
    }

    /**
     * Maps an angle into [-π, π): 4 becomes 4 − 2π ≈ -2.28.
     */
    static float wrap(float angle) {
        return angle - 2f * Mth.PI * (float) Math.floor((angle + Mth.PI) / (2f * Mth.PI));
    }

    /**
     * down nods with forward pull and with vertical pull in either direction, while across rolls
     * against sideways pull; both saturate at 0.3 rad. A forward pull of 1 gives 0.3 × tanh(0.667)
     * ≈ 0.175 rad.
     */
    static Vector2f headTilt(Vector3fc pull) {

        float down = HEAD_MAX_TILT
                * (float) Math.tanh((HEAD_TIP * pull.z() + HEAD_DROOP * Math.abs(pull.y())) / HEAD_MAX_TILT);

        float across = HEAD_MAX_TILT * (float) Math.tanh(-HEAD_TIP * pull.x() / HEAD_MAX_TILT);
        return new Vector2f(down, across);
    }

    // Finds limbs by the model's field names first, then by child names in the part tree.
    static Rig find(EntityModel<?> model) {

        // Fields are read from the model's class upward through EntityModel superclasses; seen
        // compares by identity, so a part reached under two names keeps the first, subclass-side
        // name.
        Map<ModelPart, String> named = new LinkedHashMap<>();
        Map<ModelPart, Boolean> seen = new IdentityHashMap<>();
        try {
            for (Class<?> type = model.getClass(); type != null && EntityModel.class.isAssignableFrom(type); type = type
                    .getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    if (field.getType() == ModelPart.class) {
                        field.setAccessible(true);
                        if (field.get(model) instanceof ModelPart part && seen.put(part, true) == null) {
                            named.put(part, toSnakeCase(field.getName()));
                        }
                    } else if (field.getType() == ModelPart[].class) {
                        field.setAccessible(true);
                        if (field.get(model) instanceof ModelPart[] parts) {
                            for (int i = 0; i < parts.length; i++) {
                                if (parts[i] != null && seen.put(parts[i], true) == null) {
                                    // Array elements are named after the field plus their index,
                                    // e.g. legs_2.
                                    named.put(parts[i], toSnakeCase(field.getName()) + "_" + i);
                                }
                            }
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // After a failure partway through, whatever parts were already collected are still
            // used.
            CreateLanterns.LOGGER.debug("Could not look through {} for limbs",
                    model.getClass().getName(), exception);
        }

        List<Limb> limbs = new ArrayList<>();
        Map<ModelPart, Boolean> taken = new IdentityHashMap<>();
        // Field names are tried first, so they take precedence over part-tree names.
        for (Map.Entry<ModelPart, String> entry : named.entrySet()) {
            add(limbs, taken, entry.getKey(), entry.getValue());
        }

        // Hierarchical models are also searched from their root by child names.
        if (model instanceof HierarchicalModel<?> hierarchical) {
            walk(hierarchical.root(), limbs, taken);
        }

        // Named parts that are not limbs themselves, such as a body, are searched for limb
        // children.
        for (ModelPart part : List.copyOf(named.keySet())) {
            if (!taken.containsKey(part)) {
                walk(part, limbs, taken);
            }
        }
        return new Rig(List.copyOf(limbs));
    }

    /**
     * Depth-first over child names; recursion stops at a part that is taken or becomes a limb, so
     * nothing beneath a limb is added twice.
     */
    private static void walk(ModelPart part, List<Limb> limbs, Map<ModelPart, Boolean> taken) {
        for (Map.Entry<String, ModelPart> child : ((ModelPartAccessor) (Object) part).createlanterns$children().entrySet()) {
            if (taken.containsKey(child.getValue()) || add(limbs, taken, child.getValue(), child.getKey())) {
                continue;
            }
            walk(child.getValue(), limbs, taken);
        }
    }

    private static boolean add(List<Limb> limbs, Map<ModelPart, Boolean> taken, ModelPart part, String name) {
        Kind kind = kind(name);
        if (kind == null || taken.containsKey(part)) {
            return false;
        }

        taken.put(part, true);
        // Everything beneath a limb is marked as taken, so its lower segments are not bent on
        // their own as extra limbs.
        markChildrenTaken(part, taken);
        limbs.add(new Limb(part, kind, side(name)));
        return true;
    }

    private static void markChildrenTaken(ModelPart part, Map<ModelPart, Boolean> taken) {
        for (ModelPart child : ((ModelPartAccessor) (Object) part).createlanterns$children().values()) {
            taken.put(child, true);
            markChildrenTaken(child, taken);
        }
    }

    @Nullable
    public static Kind kind(String name) {
        // Exclusions are checked first, since names such as right_arm_item or left_sleeve_arm also
        // contain limb words.
        String n = name.toLowerCase(Locale.ROOT);
        if (n.contains("sleeve") || n.contains("pants") || n.contains("armor")) {
            return null;
        }
        if (n.contains("controller") || n.contains("item") || n.contains("held") || n.contains("locator")) {
            return null;
        }
        if (n.contains("arm") || n.contains("flipper")) {
            return Kind.ARM;
        }
        if (n.contains("leg") || n.contains("thigh")) {
            return Kind.LEG;
        }
        if (n.contains("wing")) {
            return Kind.WING;
        }
        // fin counts only at the end of a name, and tentacles count as tails.
        if (n.contains("tail") || n.contains("tentacle") || n.endsWith("fin")) {
            return Kind.TAIL;
        }
        // Only an exact head qualifies.
        if (n.equals("head")) {
            return Kind.HEAD;
        }
        return null;
    }

    static int side(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // right is tested first, so a name containing both words counts as right.
        return n.contains("right") ? 1 : n.contains("left") ? -1 : 0;
    }

    /**
     * The name decides first; rightness from the bone's position decides only when the name gives
     * no side.
     */
    public static int side(String name, float rightness) {
        int side = side(name);
        if (side != 0) {
            return side;
        }
        return rightness > SIDE_BY_PIVOT ? 1 : rightness < -SIDE_BY_PIVOT ? -1 : 0;
    }

    /**
     * Walks a bone tree through the given accessor functions and returns each limb found, without
     * descending into limbs already found.
     */
    public static <B> List<Found<B>> limbs(List<B> top, Function<B, String> name, Function<B, List<B>> children,
            ToDoubleFunction<B> rightness) {
        List<Found<B>> found = new ArrayList<>();
        for (B bone : top) {
            look(bone, name, children, rightness, found);
        }
        return found;
    }

    private static <B> void look(B bone, Function<B, String> name, Function<B, List<B>> children,
            ToDoubleFunction<B> rightness, List<Found<B>> found) {
        String called = name.apply(bone);
        Kind kind = kind(called);
        if (kind != null) {
            int side = side(called, (float) rightness.applyAsDouble(bone));
            // An unsided limb that holds sided limbs of its kind is a container; look inside it instead.
            if (side != 0 || kind == Kind.HEAD || kind == Kind.TAIL
                    || !sidedWithin(bone, kind, name, children, rightness)) {

                found.add(new Found<>(bone, kind, side));
                return;
            }
        }
        // Non-limbs and container limbs are searched through their children.
        for (B child : children.apply(bone)) {
            look(child, name, children, rightness, found);
        }
    }

    /**
     * True if any descendant at any depth is a sided limb of the same kind.
     */
    private static <B> boolean sidedWithin(B bone, Kind kind, Function<B, String> name,
            Function<B, List<B>> children, ToDoubleFunction<B> rightness) {
        for (B child : children.apply(bone)) {
            String called = name.apply(child);
            if (kind(called) == kind && side(called, (float) rightness.applyAsDouble(child)) != 0) {
                return true;
            }
            if (sidedWithin(child, kind, name, children, rightness)) {
                return true;
            }
        }
        return false;
    }

    /**
     * fromBone and boneTurn apply the same half turn about Z: it negates X and Y of a position,
     * and conjugating Rz·Ry·Rx by it negates only the X and Y angles.
     */
    public static Vector3f fromBone(float x, float y, float z, Vector3f out) {
        return out.set(-x, -y, z);
    }

    public static Quaternionf boneTurn(float xRot, float yRot, float zRot, Quaternionf out) {
        return out.rotationZYX(zRot, -yRot, -xRot);
    }

    /**
     * leftArm becomes left_arm; a leading capital gets no underscore, so RightLeg becomes
     * right_leg.
     */
    static String toSnakeCase(String camel) {
        StringBuilder out = new StringBuilder();
        for (char c : camel.toCharArray()) {
            if (Character.isUpperCase(c)) {
                if (!out.isEmpty()) {
                    out.append('_');
                }
                out.append(Character.toLowerCase(c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
