package io.github.priteto.createlanterns.client.anim;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import io.github.priteto.createlanterns.client.grip.ClientGrips;
import io.github.priteto.createlanterns.client.grip.DeckMotion;
import io.github.priteto.createlanterns.client.grip.GripVisuals;
import io.github.priteto.createlanterns.network.GripsPayload;
import io.github.priteto.createlanterns.ring.RideMotion;
import io.github.priteto.createlanterns.util.Ease;
import io.github.priteto.createlanterns.util.PoseBlend;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The pose of a player riding a moving deck, and the mount animation.
 *
 * <p>Three things, layered: the stance — a squat, lean and bank, one arm reaching, the other crooked in —
 * computed from the deck's motion each frame; a balance flourish keyed to seconds rather than ticks; and
 * the mount, which eases from a crouch into the riding pose. Spring kicks add bumps and touchdowns.
 */
public final class RideStance {
    public static final BearerPose.Layer LAYER = new BearerPose.Layer() {
        @Override
        public boolean wants(Player player) {
            // A grip naming a ride is enough, even before a Rider exists; pose() creates it.
            return RideStance.RIDERS.containsKey(player.getId()) || ClientGrips.ride(player) != null;
        }

        @Override
        public void pose(Player player, BearerPose.Body body, PoseBlend blend) {
            RideStance.pose(player, body, blend);
        }

        @Override
        public void addFlourish(Player player, BearerPose.Body body, float partialTick, float[] add) {
            Rider rider = RideStance.RIDERS.get(player.getId());
            if (rider == null) return;
            float k = Mth.lerp(partialTick, rider.balanceBefore, rider.balance);
            if (k <= 0F) return;
            // Game time plus the partial tick, over 20, gives seconds that keep advancing between
            // ticks.
            RideStance.balance(((double) player.level().getGameTime() + partialTick) / 20.0, player.getId(), k,
                player.getMainArm() == HumanoidArm.RIGHT ? 1F : -1F, add);
        }

        @Override
        public void forget(int entityId) {
            RideStance.RIDERS.remove(entityId);
        }
    };

    private RideStance() {
    }

    /** Ticks for the riding pose to ease in. */
    private static final float IN_TICKS = 6F;
    /** Ticks for the riding pose to ease back out. */
    private static final float OUT_TICKS = 8F;
    /** Pose strength while aboard a deck without riding it. */
    static final float SETTLING = 0.55F;
    /** Fraction/tick the pose strength moves toward its target. */
    static final float STRENGTH_RATE = 0.045F;

    /** A seated rider's posture. */
    static final float SEATED_PIVOT = 0.55F;

    /** Planar speed at which the stance counts as fully fast. */
    private static final float FLAT_OUT = 18F;
    /** Carving bank scale: planar speed × turn rate. */
    private static final float CARVE_SCALE = 24F;
    private static final float MAX_LEAN_BACK = -0.18F;
    private static final float MAX_LEAN = 0.25F;
    private static final float MAX_BANK = 0.45F;
    /** Jolt along the body that reads as a bump. */
    static final float BUMP_THRESHOLD = 0.03F;
    private static final int BUMP_TICKS = 4; // ticks between bump kicks

    /** Deck flat speed below which the deck counts as hovering. */
    private static final float HOVERING = 0.05F;
    private static final float REACH_SPARE = 0.005F;
    private static final float LEADS = 0.7F;

    private static final Int2ObjectMap<Rider> RIDERS = new Int2ObjectOpenHashMap<>();
    // Reused buffers: written by targets() and Mount.pose() — one set for the whole class,
    // not one allocation per rider per frame.
    private static final float[] POSE = new float[23];
    private static final Ride RIDE = new Ride();
    private static final double[] LOCAL_MOTION = new double[3];
    private static final BodyFrame FACING = new BodyFrame();
    private static final BodyFrame STANCE = new BodyFrame();
    private static final Vector3f HIP = new Vector3f();

    /**
     * Entries leave this map only through clear(); forget() does not touch it.
     */
    private static final Int2LongMap LAST_RIDE_TIMES = new Int2LongOpenHashMap();
    /** How many ticks after the last ride a player still counts as having ridden recently. */
    static final int RECENT_RIDE_TICKS = 20;

    static void targets(Ride r, float[] out) {
        // The buffer is shared between calls; entries not written below must read 0, not the last
        // rider's values.
        Arrays.fill(out, 0F);
        float side = r.side;
        float k = r.strength;
        float speed = (float) Math.sqrt(r.forward * r.forward + r.right * r.right);
        // Speed is in blocks per second here; 9 gives pace 0.5.
        float pace = Mth.clamp(speed / FLAT_OUT, 0F, 1F); // fills out around 18 m/s

        // Squat depth: the base crouch, deeper with speed, deeper again on upward acceleration.
        float squat = 0.06F + 0.05F * pace + Mth.clamp(0.006F * r.accelUp, -0.04F, 0.12F);
        // Pitch tracks forward acceleration and speed, clamped.
        float pitch = Mth.clamp(0.02F * r.accelForward + 0.08F * pace, MAX_LEAN_BACK, MAX_LEAN);
        // Bank: the carving bank atan(v·turn/scale) plus a push from sideways acceleration.
        float roll = Mth.clamp((float) Math.atan(r.forward * r.turn / CARVE_SCALE)
            + 0.015F * r.accelRight, -MAX_BANK, MAX_BANK);

        out[2] = pitch * k;
        out[3] = roll * k;
        // Hips turned against the bank, half as much.
        out[1] = -0.5F * out[3];

        if (r.seated) {
            out[0] = SEATED_PIVOT;
        } else {
            out[0] = 0F;
            out[5] = squat * k;
            out[6] = -0.5F * side * k;
            out[9] = -out[6];
            // At the base squat and no speed this is 0.15·k; every extra unit of squat adds 1.5.
            out[7] = (0.15F + 1.5F * (squat - 0.06F) + 0.12F * pace) * k;
        }

        // Reaching arm.
        int reach = side > 0F ? 10 : 13;
        int other = reach == 10 ? 13 : 10;
        out[reach + 0] = (-1.15F - 0.25F * pace) * k;
        out[reach + 1] = 0.45F * side * k;
        out[reach + 2] = 0.15F * side * k;
        // Other arm crooked in as a counterweight.
        out[other + 0] = 0.35F * k;
        out[other + 2] = -0.6F * side * k;
        // Bank: the outside arm swings wide, the inside arm folds in.
        for (int arm : new int[] {10, 13}) {
            float sgn = arm == 10 ? 1F : -1F;
            // The arm at 10 counts +1 and the one at 13 counts -1. Example with roll 0.2: arm 13
            // is banked and gains -0.1, arm 10 is not and gains -0.05.
            boolean banked = roll * sgn < 0F;
            out[arm + 2] += banked ? 0.5F * Math.abs(roll) * sgn : -0.25F * Math.abs(roll) * sgn;
        }

        if (r.seated) {
            // Legs left untouched while seated.
            Arrays.fill(out, 16, 22, Float.NaN);
        } else {
            BodyFrame stance = STANCE.set(0F, 1F, out[0], out[5], out[6], out[3], 0F, out[2]);
            // If a hip rises too high along the deck's up, deepen the squat so the feet can still reach.
            float worst = Math.max(
                stance.body(BodyFrame.hip(true, HIP), HIP).dot(r.up),
                stance.body(BodyFrame.hip(false, HIP), HIP).dot(r.up));
            // Any hip height along the deck's up beyond this value is added to the squat. Dividing
            // by up.y, floored at 0.5, means a steep tilt at most doubles the correction: over 0.1
            // with up.y 0.8 adds 0.125; with up.y 0.2 it adds 0.2.
            float over = worst - 0.698125F;
            if (over > 0F) {
                out[5] += over / Math.max(0.5F, r.up.y);
                stance = STANCE.set(0F, 1F, out[0], out[5], out[6], out[3], 0F, out[2]);
            }
            Stance.legs(stance, r.up,
                Stance.legSplay(out[5]),
                side > 0F ? +0.7F : -0.7F, side > 0F ? -0.7F : +0.7F, out);
        }
    }

    // --- balance flourish ---

    /**
     * A small sway keyed to seconds so it reads continuous. Adds into the poser's add-buffer.
     */
    static void balance(double sec, int id, float k, float side, float[] add) {
        float hash = BearerPose.hash(id);
        // The per-player hash shifts each sway's phase so riders side by side do not move in step.
        add[6] += k * 0.035F * (float) Math.sin(1.4451326608657837 * sec + 3F * hash);
        add[3] += k * 0.03F * (float) Math.sin(1.9477874994277955 * sec + 5F * hash);
        add[5] += k * 0.012F * (float) Math.sin(3.1415927410125732 * sec + 7F * hash);
        // No hash term here, so this counter-swing has the same phase for every rider.
        float counter = k * 0.04F * (float) Math.sin(2.5132741928100586 * sec);
        // Indices 12 and 15 are the third entries of the two arm blocks; they swing in opposite
        // directions.
        add[12] += counter;
        add[15] -= counter;
    }

    // --- the mount ---

    /**
     * Starts the mount animation for {@code player}.
     */
    public static void mounted(Player player) {
        Rider rider = RIDERS.computeIfAbsent(player.getId(), id -> new Rider());
        long now = player.level().getGameTime();
        // A repeat within a few ticks is not a fresh mount; keep the curve.
        if (rider.mounted != Long.MIN_VALUE && now - rider.mounted <= 4) {
            return;
        }
        rider.mounted = now;
        // A heroic landing starts the mount already at the palm tick.
        rider.mountAge = Landings.heroic(player) ? 4 : 0;
        rider.cut = false;
        rider.landed = false;
    }

    /**
     * Ticks until the mount reaches its palm-down tick; 0 when no mount is running.
     */
    public static int ticksUntilPalmDown(Player player) {
        Rider rider = RIDERS.get(player.getId());
        if (rider == null || rider.mounted == Long.MIN_VALUE) {
            return 0;
        }
        // Example: a mount started at tick 100, asked at tick 102, gives age 1 and 3 ticks to the
        // palm. The stored mountAge wins when it has run ahead.
        long age = Math.max(rider.mountAge, player.level().getGameTime() - rider.mounted - 1);
        return (int) Math.max(0, Mount.PALM_TICK - age);
    }

    /**
     * Whether {@code player} rode a deck within the last {@link #RECENT_RIDE_TICKS} ticks.
     */
    public static boolean hasRiddenRecently(Player player) {
        long rode = LAST_RIDE_TIMES.getOrDefault(player.getId(), Long.MIN_VALUE);
        // Same guard as in mounted(): without it the overflowed difference is negative and every
        // player who never rode would count as recent.
        return rode != Long.MIN_VALUE && player.level().getGameTime() - rode <= RECENT_RIDE_TICKS;
    }

    /**
     * Whether {@code player} stands within the bounds of her last known deck right now.
     */
    public static boolean isAboardDeck(Player player) {
        Rider rider = RIDERS.get(player.getId());
        ClientSubLevel deck = rider != null && rider.deck != null ? deck(rider.deck) : null;
        return deck != null && aboard(player, deck);
    }

    /**
     * The deck's velocity when the player rode recently, is aboard the deck and its motion is known;
     * otherwise null.
     */
    @Nullable
    public static Vec3 getLeapVelocity(Player player) {
        Rider rider = RIDERS.get(player.getId());
        if (rider != null && hasRiddenRecently(player) && isAboardDeck(player) && rider.motion.known()) {
            return new Vec3(rider.motion.vx, rider.motion.vy, rider.motion.vz);
        }
        return null;
    }

    /** Forget every rider and every ride time. */
    public static void clear() {
        RIDERS.clear();
        LAST_RIDE_TIMES.clear();
    }

    // --- the pose layer ---

    private static void pose(Player player, BearerPose.Body body, PoseBlend blend) {
        GripsPayload.Entry entry = ClientGrips.ride(player);
        Rider rider = RIDERS.get(player.getId());
        if (rider == null) {
            if (entry == null) return;
            rider = new Rider();
            RIDERS.put(player.getId(), rider);
        }
        ClientSubLevel deck = entry != null ? deck(entry.body()) : null;
        // The deck's up direction in body space; pooled, this runs per frame per rider.
        Vector3f up = RIDE.up.set(0F, 1F, 0F);
        if (deck != null) {
            // A null rider.deck never equals the body id, so the first deck also resets the
            // motion.
            if (!entry.body().equals(rider.deck)) { // another deck: start the motion over
                rider.deck = entry.body();
                rider.motion.reset();
            }
            Pose3dc pose = deck.renderPose(1F);
            Vec3 nose = GripVisuals.centre(deck, 1F);
            rider.motion.sample(nose.x, nose.y, nose.z, RideMotion.heading(pose.orientation()));
            Vector3d deckUp = pose.transformNormal(new Vector3d(0, 1, 0));
            FACING.set(player.yBodyRot, 1F, 1.05F, 0F, 0F, 0F, 0F, 0F)
                .worldToBody(up.set((float) deckUp.x, (float) deckUp.y, (float) deckUp.z), up)
                .normalize();
        }

        boolean settled = entry != null && entry.ridden();
        if (settled) LAST_RIDE_TIMES.put(player.getId(), player.level().getGameTime());
        // Aboard the deck counts too, at the weaker settling strength.
        boolean riding = settled || entry != null && deck != null && aboard(player, deck);
        float strength = settled ? 1F : SETTLING;
        rider.strength = Mth.approach(rider.strength, strength, STRENGTH_RATE);
        // Steps by a fixed amount per call: 6 calls to ease fully in, 8 to ease out.
        rider.weight = riding
            ? Math.min(1F, rider.weight + 1F / IN_TICKS)
            : Math.max(0F, rider.weight - 1F / OUT_TICKS);
        // Saved before balance moves, so addFlourish can interpolate between the two with the
        // partial tick.
        rider.balanceBefore = rider.balance;
        // With a grip entry still present the rider is kept at weight 0, so a later ride resumes
        // its deck motion and mount state.
        if (rider.weight <= 0F && !riding) {
            // Fully eased out: drop the rider unless a grip still names it.
            if (entry == null) RIDERS.remove(player.getId());
            rider.balance = 0F;
            return;
        }

        // Deck motion, seen from the body facing.
        DeckMotion dm = rider.motion;
        dm.along(player.yBodyRot, LOCAL_MOTION);
        // Blocks per tick times 20 gives per second: 0.5 becomes 10.
        RIDE.forward = (float) LOCAL_MOTION[0] * 20F;
        RIDE.right = (float) LOCAL_MOTION[1] * 20F;
        dm.accelAlong(player.yBodyRot, LOCAL_MOTION);
        // Times 400 (20 squared) turns per tick² into per s²: 0.01 becomes 4.
        RIDE.accelForward = (float) LOCAL_MOTION[0] * 400F;
        RIDE.accelRight = (float) LOCAL_MOTION[1] * 400F;
        RIDE.accelUp = (float) LOCAL_MOTION[2] * 400F; // per tick² to per s²
        RIDE.turn = (float) dm.turn * 20F;
        RIDE.seated = player.isPassenger();
        RIDE.side = player.getMainArm() == HumanoidArm.RIGHT ? 1F : -1F;
        RIDE.strength = rider.strength;
        targets(RIDE, POSE);
        // Blend the targets in by the eased weight.
        float fade = Ease.smoothstep(0F, 1F, rider.weight);
        blend.over(0, POSE[0], fade);
        blend.over(POSE, 2, 5, fade);
        blend.over(5, POSE[5], fade);
        blend.over(6, POSE[6], fade);
        blend.over(7, POSE[7], fade);
        blend.over(9, POSE[9], fade);
        blend.over(1, POSE[1], fade);
        blend.over(POSE, 10, 16, fade);
        // Seated legs are left alone.
        if (!RIDE.seated) {
            blend.over(POSE, 16, 22, fade);
        }

        // Balance only while the deck hovers, easing with the pose.
        float hover = deck != null ? 1F - Ease.smoothstep(0F, HOVERING, (float) dm.flatSpeed()) : 0F;
        rider.balance = Mth.approach(rider.balance, hover * fade * rider.strength, 0.05F);
        bumps(player, body, rider, fade);
        mount(player, body, blend, rider);
        touchdown(body, rider, entry != null && entry.settling() && riding);
    }

    /** Plays the mount curve over the riding pose while it runs. */
    private static void mount(Player player, BearerPose.Body body, PoseBlend blend,
                              Rider rider) {
        // No mount runs while mounted is Long.MIN_VALUE; returning here also keeps the tick
        // difference below from overflowing. The age is capped at Integer.MAX_VALUE before the int
        // cast so a long gap cannot wrap negative.
        if (rider.mounted == Long.MIN_VALUE) return;
        // Age by ticks since the start, never going backwards.
        int age = rider.mountAge = (int) Math.min(Integer.MAX_VALUE,
            Math.max(rider.mountAge, player.level().getGameTime() - rider.mounted - 1));
        // Carried off before she rose: skip straight to the fade-out.
        if (!rider.cut && age < Mount.RISE && rider.motion.flatSpeed() > 0.15) {
            // Jumping to RISE with cut set makes the curve fade from RISE to CUT_END, 5 ticks
            // instead of the 10 to END.
            rider.cut = true;
            age = Mount.RISE;
            rider.mountAge = age;
        }
        float side = player.getMainArm() == HumanoidArm.RIGHT ? 1F : -1F;
        float alpha = Mount.pose(age, rider.cut, side, POSE);
        // Incremented on every call, so the next call's age is at least one more even when the
        // game tick has not advanced.
        rider.mountAge++;
        if (alpha <= 0F) {
            // Clearing the start tick ends the mount, so ticksUntilPalmDown returns 0 from here
            // on.
            rider.mounted = Long.MIN_VALUE;
            return;
        }
        blend.over(0, 0F, alpha);
        blend.over(5, POSE[5], alpha);
        blend.over(7, POSE[7], alpha);
        blend.over(8, POSE[8], alpha);
        blend.over(POSE, 10, 22, alpha);
        // Stiff springs early in the mount, soft ones once it fades.
        if (age < Mount.PALM_TICK) {
            // Between PALM_TICK and RISE the springs are left as they are.
            body.tuneSprings(5, 8, 300F, 0.6F);
            body.tuneSprings(10, 22, 300F, 0.6F);
        } else if (age >= Mount.RISE) {
            body.tuneSprings(2, 23, 60F, 1F);
        }
    }

    /**
     * Touchdown: when the deck stops sinking, kick the springs once. Springs only, no pose curve.
     */
    private static void touchdown(BearerPose.Body body, Rider rider, boolean riding) {
        DeckMotion dm = rider.motion;
        // Resets when the deck sinks faster than 0.06 blocks/tick. The field starts at
        // Integer.MAX_VALUE / 2, so no touchdown fires before any sinking has been seen, and
        // counting up cannot overflow for a very long time.
        rider.sinceSinking = dm.vy < -0.06 ? 0 : rider.sinceSinking + 1;
        // Fires once per riding stretch: the deck sank within the last two calls and has now all
        // but stopped (vy above -0.01). The landed flag blocks repeats until riding ends.
        if (riding && !rider.landed && rider.sinceSinking <= 2 && dm.vy > -0.01) {
            rider.landed = true;
            // The touchdown spring tune then runs for the next three calls.
            rider.landing = 3;
            body.kick(5, 1.6F);
            body.kick(7, 1.2F);
            body.kick(12, 2F);
            body.kick(15, -2F);
        }
        if (!riding) {
            rider.landed = false; // the next touchdown is a new one
        }
        if (rider.landing > 0) {
            rider.landing--;
            body.tuneSprings(5, 8, 240F, 0.5F);
        }
    }

    /** The mount curve: a crouch that eases into the riding pose. */
    static final class Mount {
        /** Tick at which the palm comes down. */
        static final int PALM_TICK = 4;
        static final int HEAD_UP = 6;
        /** Tick at which the curve starts to fade out. */
        static final int RISE = 8;
        static final int END = 18;
        /** Where a carried-off mount ends. */
        static final int CUT_END = 13;
        /** Flat speed, blocks per tick, above which the mount counts as carried off. */
        static final double CARRIED_OFF = 0.15;

        private Mount() {
        }

        static final float CROUCH = 0.3F;
        static final float BEND_ANGLE = 0.55F;
        /** Head bow held until the head comes up. */
        static final float HEAD_BOW = 0.35F;

        static float pose(int age, boolean cut, float side, float[] out) {
            Arrays.fill(out, 0F);
            int end = cut ? CUT_END : END;
            // Past the end the buffer is all zeros and alpha 0 ends the mount.
            if (age >= end) return 0F;
            int reach = side > 0F ? 10 : 13;
            int free = reach == 10 ? 13 : 10;
            int laid = side > 0F ? 16 : 19;
            int plant = laid == 16 ? 19 : 16;
            out[5] = CROUCH;
            out[7] = BEND_ANGLE;
            // The head comes up between HEAD_UP and RISE.
            out[8] = Mth.lerp(Ease.smoothstep(HEAD_UP, RISE, age), HEAD_BOW, 0.05F);
            out[reach + 0] = -0.35F;
            for (int arm : new int[] {reach, free}) {
                out[arm + 2] = arm == reach ? 0.18F * side : -0.7F * side;
            }
            float fold = Stance.legSplay(CROUCH);
            out[laid + 0] = -fold;
            out[plant + 0] = fold;
            // Full strength until RISE, then fade out by the end.
            return age < RISE ? 1F : 1F - Ease.smoothstep(RISE, end, age);
        }
    }

    /**
     * Bumps: sudden jolts of the deck kick the body's springs. Springs only, no animation curves.
     */
    private static void bumps(Player player, BearerPose.Body body, Rider rider, float fade) {
        rider.sinceBump++;
        DeckMotion dm = rider.motion;
        // At most one kick per BUMP_TICKS calls, and only once the pose is more than half faded
        // in.
        if (dm.known() && rider.sinceBump >= BUMP_TICKS && fade > 0.5F) {
            dm.joltAlong(player.yBodyRot, LOCAL_MOTION);
            float up = (float) LOCAL_MOTION[2];
            float right = (float) LOCAL_MOTION[1];
            // Vertical jolt: the knees take it.
            if (Math.abs(up) > BUMP_THRESHOLD && Math.abs(dm.ay) > BUMP_THRESHOLD * 0.4F) {
                body.kick(5, Math.min(2.5F, 12F * Math.abs(up)) * fade);
                body.kick(7, 1.5F * fade);
                rider.sinceBump = 0;
                rider.bumpTicks = BUMP_TICKS;
            }
            // Sideways jolt: tip the body and swing an arm against it.
            if (Math.abs(right) > BUMP_THRESHOLD
                && Math.abs(dm.ax) + Math.abs(dm.az) > BUMP_THRESHOLD * 0.4F) {
                // Example: a jolt of 0.1 to the right gives roll -1.2·fade; the ±2 cap is reached
                // from a jolt of 1/6.
                float roll = Mth.clamp(-12F * right, -2F, 2F) * fade;
                body.kick(3, roll);
                // A negative roll kicks index 15 by -2·fade; a positive one kicks index 12 by
                // +2·fade.
                body.kick((roll < 0F ? 13 : 10) + 2, Math.signum(-roll) * -2F * fade);
                rider.sinceBump = 0;
            }
        }
        if (rider.bumpTicks > 0) {
            rider.bumpTicks--;
            body.tuneSprings(5, 8, 90F, 0.7F);
        }
    }

    static boolean aboard(Player player, ClientSubLevel deck) {
        BoundingBox3ic bounds = deck.getPlot().getBoundingBox();
        // A missing or empty plot box never counts as aboard.
        if (bounds == null || bounds == BoundingBox3i.EMPTY) return false;
        Vec3 local = deck.renderPose(1F).transformPositionInverse(player.position());
        // The margin is 0.5 below each minimum and 1.5 above each maximum, 2.5 on y. A box from 0
        // to 3 on x accepts -0.5 < x < 4.5.
        return local.x > bounds.minX() - 0.5 && local.x < bounds.maxX() + 1.5
            && local.z > bounds.minZ() - 0.5 && local.z < bounds.maxZ() + 1.5
            && local.y > bounds.minY() - 0.5 && local.y < bounds.maxY() + 2.5;
    }

    @Nullable
    private static ClientSubLevel deck(UUID id) {
        ClientLevel level = Minecraft.getInstance().level;
        ClientSubLevelContainer container =
            level != null ? SubLevelContainer.getContainer(level) : null;
        // Yields null with no level, no container, an id that is not a client sub-level, or a
        // removed one.
        return container != null && container.getSubLevel(id) instanceof ClientSubLevel sub
            && !sub.isRemoved() ? sub : null;
    }

    static final class Ride {
        float forward;
        float right;
        float accelForward;
        float accelRight;
        float accelUp;
        float turn;
        boolean seated;
        float side = 1F;
        float strength = 1F; // 1 while riding, easing toward SETTLING when only aboard
        final Vector3f up = new Vector3f(0F, 1F, 0F);
    }

    private static final class Rider {
        final DeckMotion motion = new DeckMotion();
        UUID deck;
        float weight;
        float strength = 1F;
        float balance;
        float balanceBefore;
        /** Ticks since the last bump kick. */
        int sinceBump = BUMP_TICKS;
        int bumpTicks;
        /** Game tick the mount started on; Long.MIN_VALUE when no mount runs. */
        long mounted = Long.MIN_VALUE;
        /** Mount age in ticks. */
        int mountAge;
        /** Carried off before she rose: the mount curve fades out early. */
        boolean cut;
        /** Ticks since the deck last sank. */
        int sinceSinking = Integer.MAX_VALUE / 2;
        /** Ticks left for the touchdown spring tune. */
        int landing;
        /** A touchdown has been played since the last time she stopped riding. */
        boolean landed;
    }
}
