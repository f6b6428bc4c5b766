package io.github.priteto.createlanterns.client.grip;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.priteto.createlanterns.network.GripsPayload;
import io.github.priteto.createlanterns.network.HeldPosesPayload;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Iterator;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Held entities' poses as the screen shows them, rebuilt from the server's reports: each pose
 * eases toward the latest reported orientation and heading, extrapolating a little ahead, and
 * blends in and out with a weight.
 */
public final class HeldPoses {

    private HeldPoses() {}

    private static final float SETTLE_TICKS = 5f;
    private static final float BLEND_IN_STEP = 0.34f;

    static final int MAX_TICKS_AHEAD = 2;
    static final float FASTEST = 0.8f;
    static final float FOLLOW = 0.65f;

    /** One held entity's orientation, heading, blend weight and sway. */
    static final class Pose {
        /** The last report received, and the one before it. */
        final Quaternionf target = new Quaternionf();
        final Quaternionf previous = new Quaternionf();
        /** Where the model stands on screen — glides toward the extrapolation, never jumps. */
        final Quaternionf now = new Quaternionf();
        /** The model before (previous tick's), for the mid-frame slerp. */
        final Quaternionf before = new Quaternionf();
        /** Per-tick spin between the last two reports, capped at {@link #FASTEST}. */
        final Vector3f spin = new Vector3f();
        /** The latest reported heading. */
        float targetYaw;
        /** The heading the model shows. */
        float yaw;
        /** The heading the model showed the tick before. */
        float yawBefore;
        /** Heading change per tick between the last two reports. */
        float yawRate;
        /** The blend weight this tick and the last. */
        float weight = 1;
        float weightBefore = 1;
        /** Whether the latest update reported this entity — what the blend is easing toward. */
        boolean sent;
        /** No report taken yet: the first one is taken as it is. */
        boolean fresh = true;
        /** Clock tick of the last report — what {@link #advance} counts its extrapolation in. */
        long heard;
        /** Sway from the entity's own movement. */
        final HeldSway sway = new HeldSway();
        /** Scratch, for the spin and the stepped model. */
        private final Quaternionf scratch = new Quaternionf();
        /** {@link #advance}'s extrapolation, spun by {@link #spin} from {@link #target}. */
        private final Quaternionf ahead = new Quaternionf();

        /** Takes a new report. */
        void receive(float x, float y, float z, float w, float yaw, long time) {
            sent = true;
            if (fresh) {
                // The first report doesn't get to paint itself as a rate — there was no
                // previous one to have been moving from.
                target.set(x, y, z, w).normalize();
                previous.set(target);
                now.set(target);
                before.set(target);
                targetYaw = yaw;
                yawBefore = yaw;
                this.yaw = yaw;
                heard = time;
                fresh = false;
                return;
            }
            previous.set(target);
            float previousYaw = targetYaw;
            target.set(x, y, z, w).normalize();
            targetYaw = yaw;
            // At least one tick, so two reports stamped on the same clock tick can't divide by
            // zero.
            long interval = Math.max(1, time - heard);
            heard = time;
            // The spin is the change between reports, spread over the ticks between them.
            scratch.set(target).mul(previous.conjugate(new Quaternionf()));
            // q and -q are the same rotation. Keeping w non-negative takes the short way, so the
            // angle stays within half a turn.
            if (scratch.w < 0) scratch.set(-scratch.x, -scratch.y, -scratch.z, -scratch.w);
            // Clamped because a normalised w can round just above 1, where acos gives NaN.
            float turning = 2 * (float) Math.acos(Math.min(1, scratch.w));
            // This is the sine of half the angle, the vector part's length; dividing by it leaves
            // the unit axis. For example, 0.4 rad over 2 ticks gives 0.2 per tick, and 2 rad in
            // one tick is capped to 0.8.
            float axis = (float) Math.sqrt(Math.max(0, 1 - scratch.w * scratch.w));
            // No axis at all says the report didn't move: a still body shouldn't keep turning
            // on the old spin.
            if (axis < 1e-6f) spin.set(0); else spin.set(scratch.x, scratch.y, scratch.z)
                    .div(axis).mul(Math.min(turning / interval, FASTEST));
            // Wrapped so a change from 350 to 10 reads as +20. It is capped at the same 0.8 rad,
            // about 45.8 degrees, per tick.
            yawRate = Math.clamp(Mth.wrapDegrees(targetYaw - previousYaw) / interval,
                    -FASTEST * Mth.RAD_TO_DEG, FASTEST * Mth.RAD_TO_DEG);
        }

        /**
         * Advances one tick: the model steps by the spin and eases toward the latest report
         * extrapolated by it; the heading likewise.
         */
        void advance(long time) {
            weightBefore = weight;
            // Fades out over 5 ticks at 0.2 each and back in over 3 ticks at 0.34 each. A new pose
            // starts at 1, so blending in only shows after a lapse.
            weight = sent ? Math.min(1, weight + BLEND_IN_STEP) : Math.max(0, weight - 1f / SETTLE_TICKS);
            before.set(now);
            yawBefore = yaw;
            // Extrapolate at most MAX_TICKS_AHEAD ticks past the last report.
            int age = (int) Math.clamp(time - heard, 0, MAX_TICKS_AHEAD);
            float turning = spin.length();
            if (turning > 1e-6f) {
                // Both are left-multiplied, the side the spin was measured on. ahead is the target
                // turned by spin times age, and scratch is last tick's model turned by one tick's
                // spin.
                ahead.rotationAxis(turning * age, spin.x / turning, spin.y / turning, spin.z / turning)
                        .mul(target);
                scratch.rotationAxis(turning, spin.x / turning, spin.y / turning, spin.z / turning)
                        .mul(before);
            } else {
                ahead.set(target);
                scratch.set(before);
            }
            // The model steps with the spin, then closes 65% of the gap to the extrapolation.
            now.set(scratch).slerp(ahead, FOLLOW).normalize();
            // Same gliding for the heading, plus the extrapolation the report still owes.
            float going = yawBefore + yawRate;
            // Example: yawBefore 0, rate 10, target 30, age 1. going is 10 and the aim is 40, so
            // yaw is 10 + 0.65 × 30 = 29.5.
            yaw = going + FOLLOW * Mth.wrapDegrees(targetYaw + yawRate * age - going);
        }
    }

    /** Scratch for the sway offset. */
    private static final Vector2f SWAY_OFFSET = new Vector2f();

    private static final Quaternionf SWING = new Quaternionf();

    private static final Int2ObjectMap<Pose> POSES = new Int2ObjectOpenHashMap<>();

    private static long clock;

    /** Takes the latest reports; entities missing from them start blending out. */
    public static void update(List<HeldPosesPayload.Entry> cores) {
        IntSet received = new IntOpenHashSet();
        for (var core : cores) {
            received.add(core.entity());
            POSES.computeIfAbsent(core.entity(), i -> new Pose())
                    .receive(core.x(), core.y(), core.z(), core.w(), core.yaw(), clock);
        }
        // Absent from the update means no longer held.
        var iterator = POSES.int2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // Not removed here; tick drops the pose once it has blended out.
            if (!received.contains(entry.getIntKey())) entry.getValue().sent = false;
        }
    }

    /**
     * Advances every pose one tick, drops those fully blended out and steps the sway of the
     * rest.
     */
    public static void tick(@Nullable ClientLevel level) {
        var iterator = POSES.int2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var pose = entry.getValue();
            pose.advance(clock);
            // Kept until both weights are zero, so the last frame can still interpolate down to
            // nothing.
            if (pose.weight > 0 || pose.weightBefore > 0) {
                if (level != null) {
                    Entity entity = level.getEntity(entry.getIntKey());
                    if (entity != null) {
                        var hold = ClientGrips.on(entity);
                        pose.sway.step(entity.getX() - entity.xo, entity.getZ() - entity.zo,
                                getSwayScale(entity), hold != null && hold.pinned());
                    }
                }
            } else iterator.remove();
        }
        // Bumped after advancing, so reports taken before the next tick carry the clock value that
        // tick will read.
        clock++;
    }

    /** How strongly an entity sways: not at all for projectiles, fully for living ones, half otherwise. */
    static float getSwayScale(Entity entity) {
        if (entity instanceof Projectile) return 0;
        if (entity instanceof LivingEntity) return 1;
        return 0.5f;
    }

    /** Forgets every pose. */
    public static void clear() {
        POSES.clear();
    }

    /** True while a pose is kept for this entity. */
    public static boolean posed(Entity entity) {
        return POSES.containsKey(entity.getId());
    }

    /** This entity's pose, if one is kept. */
    @Nullable
    private static Pose of(Entity entity) {
        return POSES.isEmpty() ? null : POSES.get(entity.getId());
    }

    /** The smoothstepped blend weight at this partial tick. */
    private static float weight(Pose pose, float partialTick) {
        float w = Mth.lerp(partialTick, pose.weightBefore, pose.weight);
        // Smoothstep: 0.5 stays 0.5, and 0.25 becomes about 0.156.
        return w * w * (3 - 2 * w);
    }

    /** This frame's rotation, weighted by the blend; identity without a pose. */
    public static Quaternionf turn(Entity entity, float partialTick) {
        var pose = of(entity);
        if (pose == null) return new Quaternionf();
        var turn = new Quaternionf(pose.before).slerp(pose.now, partialTick);
        // Slerped from identity, so weight 0 leaves the entity unturned.
        return new Quaternionf().slerp(turn, weight(pose, partialTick));
    }

    /**
     * The body yaw the entity draws this frame: the pose's heading over the given yaw, by the
     * same weight as the rotation.
     */
    public static float bodyYaw(LivingEntity entity, float yaw, float partialTick) {
        var pose = of(entity);
        if (pose == null) return yaw;
        float held = Mth.rotLerp(partialTick, pose.yawBefore, pose.yaw);
        return Mth.rotLerp(weight(pose, partialTick), yaw, held);
    }

    /** The sway's rate change, scaled by the pose's weight; zero without a pose. */
    public static Vector2f swayGathering(Entity entity, Vector2f out) {
        var pose = of(entity);
        if (pose == null) return out.set(0, 0);
        // Scaled by the tick's weight, not the smoothed partial-tick one.
        return pose.sway.gathering(out).mul(pose.weight);
    }

    /**
     * Apply the held pose to this frame's matrix, about the entity's middle: sway first, then
     * the rotation.
     */
    public static void apply(Entity entity, PoseStack poseStack, float height, float partialTick) {
        var pose = of(entity);
        if (pose == null) return;
        var turn = turn(entity, partialTick);
        float w = weight(pose, partialTick);
        pose.sway.sample(partialTick, SWAY_OFFSET).mul(w);
        // Pivots about half the height; the last translate undoes this one.
        poseStack.translate(0, height / 2, 0);
        if (!pose.sway.still()) {
            // Multiplied before the turn, so the sway tilts about axes the turn hasn't rotated.
            poseStack.mulPose(HeldSway.turn(SWAY_OFFSET.x, SWAY_OFFSET.y, SWING));
        }
        poseStack.mulPose(turn);
        poseStack.translate(0, -height / 2, 0);
    }
}
