package io.github.priteto.createlanterns.client.anim;

import io.github.priteto.createlanterns.client.flight.FlightPose;
import io.github.priteto.createlanterns.client.grip.ClientGrips;
import io.github.priteto.createlanterns.client.grip.GripControls;
import io.github.priteto.createlanterns.client.grip.GripVisuals;
import io.github.priteto.createlanterns.client.sound.GustSound;
import io.github.priteto.createlanterns.network.GripsPayload;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.RingGrip;
import io.github.priteto.createlanterns.util.Ease;
import io.github.priteto.createlanterns.util.PoseBlend;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The bearer's grip made visible: the ringed arm aims at the held lantern,
 * the body bears its load and winds up to hurl, and short gestures play
 * for hurling, slipping, taking, pinning and letting go.
 */
public final class GripStance {

    public static final BearerPose.Layer LAYER = new BearerPose.Layer() {
        @Override
        public boolean wants(Player player) {
            Hand hand = HANDS.get(player.getId());
            // && binds tighter than ||. The layer is wanted while a move runs, or whenever the
            // lantern is held at all.
            return hand != null && hand.moment != null || GripVisuals.holdReach(player, 1f) > 0f;
        }

        @Override
        public void pose(Player player, BearerPose.Body body, PoseBlend blend) {
            GripStance.pose(player, body, blend);
        }

        @Override
        public void addFlourish(Player player, BearerPose.Body body, float partialTick, float[] add) {
            float k = GripVisuals.holdReach(player, partialTick);
            if (k <= 0f) {
                return;
            }
            Hand hand = HANDS.get(player.getId());
            // Game time in seconds, with partialTick filling in between ticks so the sines move
            // every frame.
            double t = ((double) player.level().getGameTime() + partialTick) / 20.0;
            float side = player.getMainArm() == HumanoidArm.RIGHT ? 1f : -1f;
            Strain.addTremor(t, player.getId(), GripVisuals.strain(player, partialTick),
                GripVisuals.slip(player, partialTick), side, hand != null ? hand.ground : 0f, k, add);
            // The ringed arm trembles while a wind-up charges.
            if (hand != null && hand.windTicks > 0) {
                float shake = k * Wind.SHAKE * Wind.charge(hand.windTicks);
                // ring + 0 is the ringed arm's pitch slot. The 9.3 Hz shake scales with the
                // wind-up's charge.
                add[(side > 0f ? 10 : 13) + 0] += shake
                    * (float) Math.sin(Mth.TWO_PI * 9.3 * t + 3f * BearerPose.hash(player.getId()));
            }
        }

        @Override
        public void forget(int entityId) {
            HANDS.remove(entityId);
        }
    };

    /** Arm springs while the lantern is held. */
    private static final float HOLD_STIFFNESS = 90f, HOLD_DAMPING = .85f;

    /** How far the torso turns toward the lantern, and its limit. */
    private static final float FOLLOW = .5f, MAX_FOLLOW_TURN = .5f;

    /** Push lean and reach: per unit of the eye-to-lantern distance rate, clamped. */
    private static final float PUSH_LEAN = .01f, MAX_PUSH_LEAN = .06f;
    private static final float PUSH_REACH = .008f, MAX_PUSH_REACH = .1f;

    /** Roll of the held hand per lantern turn, clamped. */
    private static final float ROLL = .6f, MAX_ROLL = .5f;

    /** Arm pitch limits: how high the hand comes, how far back it folds. */
    private static final float MAX_ARM_RAISE = (float) -Math.PI, MAX_ARM_BACK = .5f;

    /** Strain at which a hurl is thrown as a heavy one. */
    static final float HEAVY = .55f;

    private static final float WALK_SPEED = .03f;

    /** The carrying grip tightens when the lantern is struck. */
    private static final float JOLT_STIFFNESS = 260f, JOLT_DAMPING = .45f;

    private static final Int2ObjectMap<Hand> HANDS = new Int2ObjectOpenHashMap<>();

    /**
     * Shared scratch state. aim overwrites SHOULDER, DIRECTION, MODEL and ARM, so a caller must
     * read them before the next aim. hold reads SHOULDER.y and MODEL.z after its own aim, and
     * bearLoad's aim comes only after hold is done.
     */
    private static final BodyFrame FRAME = new BodyFrame();
    private static final Vector3f SHOULDER = new Vector3f();
    private static final Vector3f DIRECTION = new Vector3f();
    private static final Vector3f MODEL = new Vector3f();
    private static final Vector3f STEP = new Vector3f();
    private static final Vector3f CHANGE = new Vector3f();
    private static final Vector2f ARM = new Vector2f();
    private static final Vector2f ARM_KICK = new Vector2f();
    private static final Quaternionf TURN = new Quaternionf();
    private static final Quaternionf TURN_DELTA = new Quaternionf();
    /**
     * Hurl and Gesture share this buffer, so it has the larger of their slot counts. Every curve
     * zero-fills it first, and the caller must read it before the next curve runs.
     */
    private static final float[] MOVE = new float[Math.max(Hurl.SLOTS, Gesture.SLOTS)];

    /** A sharp move this many ticks old still keeps a let-go from replacing it. */
    static final int SHARP_PRIORITY_TICKS = 3;

    /** Age at which a take's reach turns onto the held lantern. */
    public static final int LOCKS_IN = 2;

    private static final Strain.Bearing BEARING = new Strain.Bearing();

    private GripStance() {}

    private static final class Hand {

        /** Last aim's elbow angle, carried into the next aim; NaN when not holding. */
        float lastY = Float.NaN, lastOffY = Float.NaN;

        /** Eye distance to the lantern last frame, and its smoothed rate. */
        double distance = Double.NaN;
        float pushRate;

        /** Lantern orientation last frame, and the held hand's roll from its turning. */
        final Quaternionf turn = new Quaternionf();
        boolean turned;
        float roll;

        /** On-ground weight, eased. */
        float ground;

        /** Walking weight, eased. */
        float walking;

        /** Whether the lantern is below the shoulder. */
        boolean below;

        /** Lantern position last frame (NaN when unknown), for its velocity. */
        double heldX = Double.NaN, heldY, heldZ;
        final Vector3f velocity = new Vector3f(), velocityBefore = new Vector3f();
        int readingCount;
        int joltTicks;

        /** The move in progress, if any. */
        Moment moment;

        /** The current wind-up: its ticks, last charge and last game time. */
        int windTicks;
        float lastCharge;
        long lastWindUpTime = Long.MIN_VALUE;
    }

    /** The gestures of the ringed arm; the sharp ones keep a following let-go from replacing them. */
    enum Kind {
        HURL, SLIP, TAKE, PIN, LET_GO;

        boolean isSharp() {
            return this == HURL || this == SLIP;
        }
    }

    private static final class Moment {
        final Kind kind;
        final long made;
        /** The ringed arm's pose when the move began. */
        final float fromX, fromY, fromZ;
        final boolean heavy;

        /** Strength of a hurl, raised by a preceding wind-up. */
        float intensity = 1f;

        /** Ticks posed; game time only ever raises it. */
        int age;

        /** Whether the move has been posed at least once, so opening kicks fire only once. */
        boolean begun, whooshPlayed;
        boolean contact;

        Moment(Kind kind, long made, float fromX, float fromY, float fromZ, boolean heavy) {
            this.kind = kind;
            this.made = made;
            this.fromX = fromX;
            this.fromY = fromY;
            this.fromZ = fromZ;
            this.heavy = heavy;
        }

        int age(long now) {
            // Age is the larger of the ticks elapsed since the move began, less one, and the count
            // of frames already posed. Age never falls and starts at 0 on the tick the move is
            // made. Example: made at 100, now 105 gives 4, unless posing has already raised it
            // higher. The min keeps a huge gap from overflowing the int cast.
            return age = Math.max(age, (int) Math.min(Integer.MAX_VALUE, now - made - 1));
        }

        int end() {
            return switch (kind) {
                case HURL -> Hurl.end(heavy);
                case SLIP -> Strain.STAGGER_END;
                case TAKE -> Gesture.TAKE_END;
                case PIN -> Gesture.PIN_END;
                case LET_GO -> Gesture.LET_GO_END;
            };
        }
    }

    private static int ringArm(Player player) {
        return player.getMainArm() == HumanoidArm.RIGHT ? 10 : 13;
    }

    /** Hurl gesture of the ringed arm. */
    public static void onHurl(Player player) {
        // Strain at or over 0.55 makes a heavy hurl, which lasts 18 ticks instead of 16.
        boolean heavy = ClientGrips.strain(player.getId()) >= HEAVY;
        begin(player, Kind.HURL, heavy);
        // A hurl right after a wind-up is thrown harder, by the wind-up's charge.
        Hand hand = HANDS.get(player.getId());
        // A hurl within 3 ticks of the last wind-up tick gets 1 + 0.5·charge, so a full charge of
        // 1 gives intensity 1.5.
        if (hand != null && hand.moment != null && player.level().getGameTime() - hand.lastWindUpTime <= SHARP_PRIORITY_TICKS) {
            hand.moment.intensity = 1f + .5f * hand.lastCharge;
        }
    }

    /** The ringed arm flinches as the lantern slips. */
    public static void slipped(Player player) {
        begin(player, Kind.SLIP, false);
    }

    /** The ringed arm reaches out and takes the lantern. */
    public static void took(Player player) {
        begin(player, Kind.TAKE, false);
    }

    /** The ringed arm presses down to pin the lantern. */
    public static void pinned(Player player) {
        begin(player, Kind.PIN, false);
    }

    /** The ringed hand falls open, unless a sharp move has just begun. */
    public static void letGo(Player player) {
        Hand hand = HANDS.get(player.getId());
        Moment moment = hand != null ? hand.moment : null;
        // A HURL or SLIP made within 3 ticks keeps its place. Example: a hurl made at 100 ignores
        // a let-go at 103, and one at 104 replaces it.
        if (moment != null && isSharpMoveRecent(moment.kind, moment.made, player.level().getGameTime())) {
            return;
        }
        begin(player, Kind.LET_GO, false);
    }

    /** Whether a sharp move was made within the priority window. */
    static boolean isSharpMoveRecent(Kind kind, long made, long now) {
        return kind.isSharp() && now - made <= SHARP_PRIORITY_TICKS;
    }

    /** Ticks until a running take reaches the lantern; -1 when no take runs. */
    public static int ticksUntilThrust(Player player) {
        Hand hand = HANDS.get(player.getId());
        if (hand == null || hand.moment == null) {
            return -1;
        }
        return switch (hand.moment.kind) {
            // Reading the age also stores it. The result counts down from 2 and stays at 0 once
            // reached.
            case TAKE -> Math.max(0, LOCKS_IN - hand.moment.age(player.level().getGameTime()));
            default -> -1;
        };
    }

    /** Start {@code kind} from the ringed arm's current pose. */
    private static void begin(Player player, Kind kind, boolean heavy) {
        BearerPose.Body body = BearerPose.of(player);
        int ring = ringArm(player);
        // With no body to read, the arm starts from pitch −π/2 with yaw and roll 0.
        float x = body != null ? body.now(ring + Hurl.ARM_X) : (float) -Math.PI / 2;
        float y = body != null ? body.now(ring + Hurl.ARM_Y) : 0f;
        float z = body != null ? body.now(ring + Hurl.ARM_Z) : 0f;
        // A new move always replaces the one in progress, starting from wherever the arm is now.
        HANDS.computeIfAbsent(player.getId(), id -> new Hand())
            .moment = new Moment(kind, player.level().getGameTime(), x, y, z, heavy);
    }

    private static void pose(Player player, BearerPose.Body body, PoseBlend blend) {
        Hand hand = HANDS.computeIfAbsent(player.getId(), id -> new Hand());
        // The ringed arm's slots start at 10 for a right main arm and 13 for a left one. The legs
        // start at 16 and 19.
        int ring = ringArm(player), other = ring == 10 ? 13 : 10;
        int ringLeg = ring == 10 ? 16 : 19;
        int otherLeg = ringLeg == 16 ? 19 : 16;
        float side = ring == 10 ? 1f : -1f;

        // This moves by 0.25 per call, so 0 to 1 takes four calls.
        hand.ground = Mth.approach(hand.ground, body.onGround ? 1f : 0f, .25f);
        // Squared horizontal speed is compared against 0.03².
        hand.walking = Mth.approach(hand.walking,
            body.dx * body.dx + body.dz * body.dz > WALK_SPEED * WALK_SPEED ? 1f : 0f, .25f);

        float reach = GripVisuals.holdReach(player, 1f);
        Vec3 held = reach > 0f ? GripVisuals.heldPoint(player, 1f) : null;
        float holding = held != null ? reach : 0f;

        if (holding > 0f) {
            hold(player, body, blend, hand, ring, side, held, holding);
            bearLoad(player, body, blend, hand, other, side, held, holding);
            winding(player, blend, hand, other, side, holding);
        } else {
            // The tracking is cleared so the next grip's first frame takes no rate, velocity or
            // turn against stale readings.
            hand.lastOffY = Float.NaN;
            hand.lastY = Float.NaN;
            hand.heldX = Double.NaN;
            hand.distance = Double.NaN;
            hand.joltTicks = 0;
            hand.readingCount = 0;
            hand.turned = false;
            hand.roll = 0f;
            hand.pushRate = 0f;
            hand.windTicks = 0;
        }

        float moving = 0f;
        Moment move = hand.moment;
        if (move != null) {
            int age = move.age(player.level().getGameTime());
            // The move ends once its age reaches its kind's end; the curves also give 0 weight
            // there.
            if (age >= move.end()) {
                hand.moment = null;
            } else {
                moving = switch (move.kind) {
                    case HURL -> throwing(player, body, blend, hand, move, age, ring, other, ringLeg, otherLeg, side);
                    case TAKE -> taking(player, body, blend, hand, move, age, ring, side);
                    case PIN -> pinning(body, blend, move, age, ring);
                    case LET_GO -> lettingGo(body, blend, move, age, ring, side);
                    case SLIP -> stagger(body, blend, move, age, ring, side);
                };
                // begun is set only after the first pose, so opening kicks fire once. age then
                // advances one per pose.
                move.begun = true;
                move.age++;
            }
        }

        // Holding or gesturing overrides the base pose, as far as the feet are down.
        float busy = Math.max(holding, moving);
        if (busy > 0f) {
            blend.over(0, 0f, busy * hand.ground);
        }

        // Nothing posed and nothing held: drop the tracker so a later grip starts afresh.
        if (busy <= 0f && hand.moment == null && GripVisuals.holdReach(player, 1f) <= 0f) {
            // Dropped here and recreated by computeIfAbsent on the next pose.
            HANDS.remove(player.getId());
        }
    }

    /**
     * Aim an arm from its shoulder at a world point, writing arm pitch and
     * yaw into {@code out}; {@code lastY} keeps the aim on one branch.
     * False when the point sits on the shoulder itself.
     */
    private static boolean aim(Player player, BearerPose.Body body, BodyFrame frame, boolean right, Vec3 point,
                               float lastY, Vector2f out) {
        Vec3 at = player.getPosition(1f);
        float own = body.own(7);
        float bend = Mth.lerp(body.covered(7, 1f), own, body.now(7));
        BodyFrame.shoulder(right, bend, own, player.isCrouching() ? 5.2f : 2f, SHOULDER);
        // The model-space shoulder is turned into world space and offset by the player's position.
        frame.world(SHOULDER, SHOULDER).add((float) at.x, (float) at.y, (float) at.z);
        DIRECTION.set((float) point.x - SHOULDER.x, (float) point.y - SHOULDER.y, (float) point.z - SHOULDER.z);
        // The point lies within 0.001 of the shoulder, so there is no direction to normalise.
        if (DIRECTION.lengthSquared() < 1e-6f) {
            return false;
        }
        DIRECTION.normalize();
        frame.toModel(DIRECTION, MODEL);
        // lastY keeps the elbow on one branch; NaN means there is no previous aim.
        BodyFrame.point(MODEL, lastY, out);
        return true;
    }

    private static void hold(Player player, BearerPose.Body body, PoseBlend blend, Hand hand,
                             int ring, float side, Vec3 held, float w) {
        BodyFrame frame = body.frame(player, FRAME);
        if (!aim(player, body, frame, ring == 10, held, hand.lastY, ARM)) {
            return;
        }
        hand.lastY = ARM.y;
        // SHOULDER is the world-space shoulder that aim just wrote.
        hand.below = held.y < SHOULDER.y;

        // How fast the lantern moves away from the eyes, eased.
        Vec3 eye = player.getEyePosition(1f);
        double distance = eye.distanceTo(held);
        // The change in distance between calls is scaled by 20 to a per-second rate. The first
        // reading after a reset (NaN) gives 0. Example: moving 0.1 away per call gives a rate of
        // 2, and pushRate eases 40% of the way toward it.
        float rate = Double.isNaN(hand.distance) ? 0f : (float) ((distance - hand.distance) * 20.0);
        hand.distance = distance;
        hand.pushRate += (rate - hand.pushRate) * .4f;

        float turn = 0f;
        if (GripVisuals.heldTurn(player, 1f, TURN)) {
            if (hand.turned) {
                // The delta is current times the conjugate of last frame's turn, which is the
                // inverse for a unit quaternion. The copy matters because conjugate() changes its
                // receiver, and hand.turn must keep last frame's value.
                TURN_DELTA.set(TURN).mul(new Quaternionf(hand.turn).conjugate());
                // q and -q are the same rotation. Forcing w ≥ 0 takes the short way round, so the
                // angle stays within ±π.
                if (TURN_DELTA.w < 0f) {
                    TURN_DELTA.set(-TURN_DELTA.x, -TURN_DELTA.y, -TURN_DELTA.z, -TURN_DELTA.w);
                }
                // Only the turn about the aim direction rolls the hand.
                turn = 2f * (float) Math.atan2(
                    TURN_DELTA.x * DIRECTION.x + TURN_DELTA.y * DIRECTION.y + TURN_DELTA.z * DIRECTION.z,
                    TURN_DELTA.w);
            }
            hand.turn.set(TURN);
            hand.turned = true;
            hand.roll += (turn - hand.roll) * .5f;
        } else {
            hand.turned = false;
            hand.roll *= .5f;
        }

        // Roll fades as the aim direction's model-space z goes to 0. Example: roll 0.5 and z 1
        // give 0.3, and the result is held within ±0.5.
        float roll = Mth.clamp(ROLL * hand.roll * MODEL.z, -MAX_ROLL, MAX_ROLL);
        // Pushing away (positive rate) lowers the pitch value by up to 0.1. Example: a rate of 5
        // gives 0.04. The result stays within [−π, 0.5].
        float targetX = Mth.clamp(ARM.x - Mth.clamp(PUSH_REACH * hand.pushRate, -MAX_PUSH_REACH, MAX_PUSH_REACH),
            MAX_ARM_RAISE, MAX_ARM_BACK);
        blend.over(ring + 0, targetX, w);
        blend.over(ring + 1, ARM.y, w);
        blend.over(ring + 2, roll, w);
        body.tuneSprings(ring, ring + 3, HOLD_STIFFNESS, HOLD_DAMPING);

        // The torso turns toward the lantern, except while soaring.
        Vec3 at = player.getPosition(1f);
        float yaw = player.yBodyRot * Mth.DEG_TO_RAD;
        double dx = held.x - at.x, dz = held.z - at.z;
        // The horizontal offset to the lantern is split into ahead and across the body's facing;
        // yBodyRot is in degrees.
        float ahead = (float) (-dx * Mth.sin(yaw) + dz * Mth.cos(yaw));
        float across = (float) -(dx * Mth.cos(yaw) + dz * Mth.sin(yaw));
        // The follow turn fades out within 0.3 horizontally and is full at 1. A lantern nearly
        // overhead, where the bearing swings widely, therefore turns the torso little.
        float near = Ease.smoothstep(.3f, 1f, (float) Math.sqrt(dx * dx + dz * dz));
        // The turn is half the bearing, held within ±0.5 rad. Example: a lantern square to the
        // side gives π/4 ≈ 0.785, which is clamped to 0.5.
        float turning = Mth.clamp(FOLLOW * (float) Math.atan2(across, ahead), -MAX_FOLLOW_TURN, MAX_FOLLOW_TURN) * w
            * near * (1f - FlightPose.soarAmount(player, 1f));
        // Slots 6 and 9 take opposite turns, the same pairing the coil writes.
        blend.add(6, turning);
        blend.add(9, -turning);
        blend.add(2, Mth.clamp(PUSH_LEAN * hand.pushRate, -MAX_PUSH_LEAN, MAX_PUSH_LEAN) * w);

        jolt(player, body, frame, hand, ring, held, targetX, ARM.y, w);
    }

    /**
     * Kicks the ringed arm when the held lantern is struck, read from the
     * change in its velocity between frames. A step far beyond any flight
     * is a repositioning and resets the readings.
     */
    private static void jolt(Player player, BearerPose.Body body, BodyFrame frame, Hand hand,
                             int ring, Vec3 held, float armX, float armY, float w) {
        if (!Double.isNaN(hand.heldX)) {
            STEP.set(
                (float) (held.x - hand.heldX),
                (float) (held.y - hand.heldY),
                (float) (held.z - hand.heldZ)).mul(20f);
            // 80 per second is MOVED. A faster step restarts the count, so two fresh readings are
            // needed before another strike can register. The position below is still recorded.
            if (STEP.lengthSquared() > 80f * 80f) {
                hand.readingCount = 0;
            } else {
                // Two readings are needed before two velocities can be compared.
                if (hand.readingCount >= 2 && Strain.struck(hand.velocityBefore, hand.velocity, STEP)) {
                    // CHANGE is both source and destination; the change is turned into model space
                    // in place.
                    frame.toModel(CHANGE.set(hand.velocity).sub(hand.velocityBefore), CHANGE);
                    Strain.jolt(CHANGE, armX, armY, ARM_KICK);
                    body.kick(ring + 0, ARM_KICK.x * w);
                    body.kick(ring + 1, ARM_KICK.y * w);
                    body.kick(2, -Strain.JOLT_LEAN * Math.min(ClientGrips.load(player.getId()), 1f) * w);
                    // Set to 3 and decremented below in this same call, so the stiff grip covers
                    // this call and the next two.
                    hand.joltTicks = Strain.JOLT_TICKS;
                }
                hand.velocityBefore.set(hand.velocity);
                hand.velocity.set(STEP);
                hand.readingCount++;
            }
        }
        hand.heldX = held.x;
        hand.heldY = held.y;
        hand.heldZ = held.z;
        if (hand.joltTicks > 0) {
            hand.joltTicks--;
            body.tuneSprings(ring, ring + 3, JOLT_STIFFNESS, JOLT_DAMPING);
        }
    }

    /**
     * Bearing the load: lean, head tuck and knee drop from strain, slip and
     * load, braced legs, and at high strain the free arm bracing toward the
     * lantern too.
     */
    private static void bearLoad(Player player, BearerPose.Body body, PoseBlend blend, Hand hand,
                                 int other, float side, Vec3 held, float w) {
        Strain.bearLoad(GripVisuals.strain(player, 1f), GripVisuals.slip(player, 1f),
            ClientGrips.load(player.getId()), hand.walking, hand.below, side, BEARING);
        blend.add(2, BEARING.pose[2] * w);
        blend.add(8, BEARING.pose[8] * w);
        blend.add(5, BEARING.pose[5] * w * hand.ground);
        float stepping = BEARING.legs * w * hand.ground;
        if (stepping > 0f) {
            blend.over(BEARING.pose, 16, 22, stepping);
        }
        float brace = BEARING.brace * w;
        // The free arm keeps its own branch memory, lastOffY, apart from the ringed arm's lastY.
        if (brace > 0f && aim(player, body, body.frame(player, FRAME), other == 10, held, hand.lastOffY, ARM)) {
            hand.lastOffY = ARM.y;
            blend.over(other + 0, Mth.clamp(ARM.x + Strain.BRACE_ARM_DROP,
                MAX_ARM_RAISE, MAX_ARM_BACK), brace);
            blend.over(other + 1, ARM.y + Strain.BRACE_ARM_IN * side, brace);
            blend.over(other + 2, 0f, brace);
            body.tuneSprings(other, other + 3, HOLD_STIFFNESS, HOLD_DAMPING);
        } else {
            hand.lastOffY = Float.NaN;
        }
    }

    /** HURL gesture: the ringed arm drives and sweeps through, the body following. */
    private static float throwing(Player player, BearerPose.Body body, PoseBlend blend, Hand hand, Moment move,
                                  int age, int ring, int other, int ringLeg, int otherLeg, float side) {
        float w = Hurl.pose(age, move.fromX, move.fromY, move.fromZ, side, move.heavy, MOVE);
        // Only on the first pose, and only within the drive.
        if (!move.begun && age <= Hurl.DRIVE) {
            body.kick(2, Hurl.DRIVE_KICK * move.intensity);
        }
        // The gust sound plays once, from age 1.
        if (age >= 1 && !move.whooshPlayed) {
            move.whooshPlayed = true;
            Minecraft.getInstance().getSoundManager()
                .play(new GustSound(player, GLSounds.FLIGHT_WIND.get(), .4f, 1.6f, 8));
        }
        blend.over(ring + 0, MOVE[Hurl.ARM_X], w);
        blend.over(ring + 1, MOVE[Hurl.ARM_Y], w);
        blend.over(ring + 2, MOVE[Hurl.ARM_Z], w);
        float off = MOVE[Hurl.OFF_WEIGHT] * w;
        if (off > 0f) {
            blend.over(other + 0, MOVE[Hurl.OFF_X], off);
            blend.over(other + 1, MOVE[Hurl.OFF_Y], off);
            blend.over(other + 2, MOVE[Hurl.OFF_Z], off);
        }
        blend.add(2, MOVE[Hurl.LEAN] * w * move.intensity);
        blend.add(6, MOVE[Hurl.TWIST] * w * move.intensity);
        blend.add(9, -MOVE[Hurl.TWIST] * w * move.intensity);
        blend.add(5, MOVE[Hurl.DROP] * w);
        float step = MOVE[Hurl.STEP] * w * hand.ground;
        if (step > 0f) {
            blend.over(otherLeg + 0, -.35f, step);
            blend.over(ringLeg + 0, .25f, step);
        }
        if (age <= Hurl.DRIVE) {
            // Stiff springs through the drive, on both arms for a heavy hurl.
            body.tuneSprings(ring, ring + 3, 420f, .55f);
            if (move.heavy) {
                body.tuneSprings(other, other + 3, 420f, .55f);
            }
        } else if (age > Hurl.SWEEP_END) {
            // Past the sweep: soft springs for the return.
            body.tuneSprings(10, 22, 60f, 1f);
            body.tuneSprings(2, 7, 60f, 1f);
        }
        return w;
    }

    /** SLIP gesture: a backward stagger and the ringed arm thrown out, easing back. */
    private static float stagger(BearerPose.Body body, PoseBlend blend, Moment move, int age, int ring, float side) {
        if (!move.begun && age < Strain.STAGGER_SNAP_TICKS) {
            body.kick(2, Strain.STAGGER_LEAN);
            body.kick(ring + 0, Strain.STAGGER_ARM);
            body.kick(6, Strain.STAGGER_TWIST * side);
        }
        if (age < Strain.STAGGER_SNAP_TICKS) {
            body.tuneSprings(2, 7, 200f, .4f);
            body.tuneSprings(ring, ring + 3, 220f, .35f);
        }
        // Full weight until 6, then fading to 0 by 12.
        float k = 1f - Ease.smoothstep(Strain.STAGGER_SNAP_TICKS, Strain.STAGGER_END, age);
        // The arm's drop never folds past MAX_ARM_BACK.
        blend.over(ring + 0, Math.min(move.fromX + Strain.STAGGER_DROP, MAX_ARM_BACK), k);
        blend.over(ring + 1, move.fromY, k);
        blend.over(ring + 2, move.fromZ, k);
        return k;
    }

    /** Whether the player is winding up a hurl with the lantern in hand. */
    public static boolean isWindingUp(Player player) {
        GripsPayload.Entry entry = ClientGrips.of(player);
        return entry != null && entry.inHand()
            && (entry.winding() || player == Minecraft.getInstance().player && GripControls.winding());
    }

    /**
     * The body coils while a hurl is wound up: trunk twist, lean and knee
     * drop scaled by the draw, the free arm swept back, and the legs braced
     * when standing still.
     */
    private static void winding(Player player, PoseBlend blend, Hand hand, int other, float side, float w) {
        // windTicks resets, but lastCharge and lastWindUpTime stay for a hurl that follows within
        // 3 ticks.
        if (!isWindingUp(player)) {
            hand.windTicks = 0;
            return;
        }
        hand.windTicks++;
        hand.lastCharge = Wind.charge(hand.windTicks);
        hand.lastWindUpTime = player.level().getGameTime();
        float drawn = Wind.drawn(hand.windTicks) * w;
        // The legs are solved over the knee drop, twist and lean already laid into the blend. hold
        // and bearLoad must therefore add to those slots before this call.
        Wind.pose(drawn, side, hand.ground, blend.laid(5),
            blend.laid(6), blend.laid(2), WIND_POSE);
        blend.add(6, WIND_POSE[6]);
        blend.add(9, WIND_POSE[9]);
        blend.add(2, WIND_POSE[2]);
        blend.add(5, WIND_POSE[5]);
        // This reads BEARING.brace from this frame's bearLoad, so winding must run after bearLoad.
        // A free arm already bracing toward the lantern is not also swept back.
        blend.over(WIND_POSE, other, other + 3, drawn * (1f - BEARING.brace));
        float steady = drawn * hand.ground * (1f - hand.walking);
        if (steady > 0f) {
            // The legs brace only when on the ground and not walking.
            blend.over(WIND_POSE, 16, 22, steady);
        }
    }

    /**
     * 23 slots, matching Bearing.pose, for indices up to 22.
     */
    private static final float[] WIND_POSE = new float[23];

    /** The wind-up's draw and charge curves and its coiled pose. */
    public static final class Wind {
        /** Trunk twist, lean and knee drop at full draw. */
        static final float COIL_TWIST = -.35f, LEAN_BACK = -.06f, KNEE_DROP = .05f;
        /** The free arm's pitch and roll while coiled. */
        static final float AIM_X = -.6f, AIM_Z = -.2f;
        static final float LEADS = .8f, HURL_BOOST = .5f;
        static final float SHAKE = .02f;

        private Wind() {}

        /** How far the wind-up is drawn after this many ticks, 0..1. */
        public static float drawn(int ticks) {
            return (float) RingGrip.windDrawAmount(ticks);
        }

        /** The wind-up's charge after this many ticks, 0..1. */
        public static float charge(int ticks) {
            return (float) RingGrip.windCharge(ticks);
        }

        /** Writes the coiled pose for {@code drawn} into {@code out}, legs braced over the given base pose. */
        static float[] pose(float drawn, float side, float ground, float dropped, float twisted, float leant,
                            float[] out) {
            java.util.Arrays.fill(out, 0f);
            float w = Mth.clamp(drawn, 0f, 1f);
            out[6] = side * COIL_TWIST * w;
            out[9] = side * -COIL_TWIST * w;
            out[2] = LEAN_BACK * w;
            out[5] = KNEE_DROP * w * Mth.clamp(ground, 0f, 1f);
            int ring = side > 0f ? 10 : 13;
            int far = ring == 10 ? 13 : 10;
            out[far + 0] = -.6f;
            out[far + 2] = -.2f * side;
            float drop = dropped + out[5];
            // This FRAME is Wind's own, not GripStance's.
            BodyFrame frame = FRAME.set(0f, 1f, 0f, drop, twisted + out[6], 0f, 0f, leant + out[2]);
            Stance.legs(frame, UP, Stance.legSplay(drop),
                side > 0f ? -.8f : .8f, side > 0f ? .8f : -.8f, out);
            return out;
        }

        private static final BodyFrame FRAME = new BodyFrame();
        private static final Vector3f UP = new Vector3f(0f, 1f, 0f);
    }

    /** TAKE gesture: cock the arm, reach for the lantern, then a kick on contact. */
    private static float taking(Player player, BearerPose.Body body, PoseBlend blend, Hand hand, Moment move, int age,
                                int ring, float side) {
        float aimX = move.fromX;
        float aimY = move.fromY;
        // Until age 2 (COCK_END, LOCKS_IN) the arm cocks from its start pose. If the aim fails, it
        // keeps that pose.
        Vec3 held = age >= 2 ? GripVisuals.heldPoint(player, 1f) : null;
        if (held != null && aim(player, body, body.frame(player, FRAME), ring == 10, held, hand.lastY, ARM)) {
            aimX = Mth.clamp(ARM.x, MAX_ARM_RAISE, MAX_ARM_BACK);
            aimY = ARM.y;
            hand.lastY = ARM.y;
        }
        float w = Gesture.take(age, move.fromX, move.fromY, move.fromZ, aimX, aimY, side, MOVE);
        blend.over(ring + 0, MOVE[Gesture.ARM_X], w);
        blend.over(ring + 1, MOVE[Gesture.ARM_Y], w);
        blend.over(ring + 2, MOVE[Gesture.ARM_Z], w);

        if (age < Gesture.COCK_END) {
            body.tuneSprings(ring, ring + 3, 300f, .7f);
        } else if (age < Gesture.CONTACT) {
            body.tuneSprings(ring, ring + 3, 380f, .5f);
        } else if (!move.contact) {
            // Contact: a kick sized by the lantern's load.
            move.contact = true;
            // Heft runs from 0.3 to 1.3, so the arm kick runs from 0.75 to 3.25.
            float heft = Gesture.BASE_HEFT + Math.min(ClientGrips.load(player.getId()), 1f);
            body.kick(ring + 0, Gesture.TAKE_KICK * heft);
            body.kick(2, Gesture.TAKE_LEAN * heft);
        }
        return w;
    }

    /** PIN gesture: the ringed arm presses down with a slight lean. */
    private static float pinning(BearerPose.Body body, PoseBlend blend, Moment move, int age, int ring) {
        float w = Gesture.pin(age, move.fromX, move.fromY, move.fromZ, MOVE);
        blend.over(ring + 0, MOVE[Gesture.ARM_X], w);
        blend.over(ring + 1, MOVE[Gesture.ARM_Y], w);
        blend.over(ring + 2, MOVE[Gesture.ARM_Z], w);
        blend.add(2, MOVE[Gesture.LEAN] * w);
        // Stiff while pressing (age < 2) and soft from lock at 6.
        if (age < Gesture.PRESS) {
            body.tuneSprings(ring, ring + 3, 400f, .6f);
        } else if (age >= Gesture.LOCKED) {
            body.tuneSprings(ring, ring + 3, 60f, 1f);
        }
        return w;
    }

    /** LET_GO gesture: the hand flicks open, then the arm settles to its rest. */
    private static float lettingGo(BearerPose.Body body, PoseBlend blend, Moment move, int age,
                                   int ring, float side) {
        float w = Gesture.letGo(age, move.fromX, move.fromY, move.fromZ,
            body.own(ring + 0), body.own(ring + 1), body.own(ring + 2), side, MOVE);
        blend.over(ring + 0, MOVE[Gesture.ARM_X], w);
        blend.over(ring + 1, MOVE[Gesture.ARM_Y], w);
        blend.over(ring + 2, MOVE[Gesture.ARM_Z], w);
        if (age < Gesture.FLICK_END) {
            body.tuneSprings(ring, ring + 3, 300f, .7f);
        } else {
            body.tuneSprings(ring, ring + 3, Gesture.DROP_STIFFNESS, Gesture.DROP_DAMPING);
        }
        return w;
    }

    /** Strain of bearing the lantern: the load stance, tremor, and jolts when it is struck. */
    static final class Strain {
        /** Strain range over which the effort shows. */
        static final float SHOW_THRESHOLD = .25f, FULL = .9f;
        static final float LEAN_BACK = .16f, LOW = 1.3f;
        static final float HEAD_TUCK = .12f;
        static final float KNEE_DROP = .07f, WALKING_KNEE_DROP = .03f;
        static final float DRAG_LEAN = .12f, DRAG_DROP = .03f;
        /** Load range over which the load adds effort. */
        static final float FELT_THRESHOLD = .1f;
        static final float FULL_LOAD = .6f;
        /** Most effort the load alone can give. */
        static final float LOAD_EFFORT = .3f;
        /** Effort at which the legs are fully braced. */
        static final float LEG_BRACE_EFFORT = .3f;
        static final float BRACE_STEP = .85f, BRACE_START_STRAIN = .45f, BRACE_FULL_STRAIN = .8f;
        static final float BRACE_ARM_IN = .25f, BRACE_ARM_DROP = .12f;
        /** Tremor from strain and from slip, and the breath under them. */
        static final float SHAKE = 0.06f;
        static final float SLIP_SHAKE = .08f;
        static final float BREATH_AMPLITUDE = .008f;
        /** Velocity change that counts as a strike. */
        static final float STRUCK = 6f;
        /** Speed past which a step is a repositioning, not a swing. */
        static final float MOVED = 80f;
        /** Arm kick and lean of a jolt, and how long the grip stays tight. */
        static final float JOLT = 4f;
        static final float JOLT_LEAN = 1.5f;
        static final int JOLT_TICKS = 3;
        /** Stagger kicks, arm drop and timing. */
        static final float STAGGER_LEAN = -5f;
        static final float STAGGER_ARM = 8f;
        static final float STAGGER_TWIST = 3f;
        static final float STAGGER_DROP = .4f;
        static final int STAGGER_SNAP_TICKS = 6;
        static final int STAGGER_END = 12;

        private Strain() {}

        static final class Bearing {
            final float[] pose = new float[23];

            /** Weight of the braced legs. */
            float legs;
            float brace;
        }

        /**
         * The load stance from strain, slip and load: lean, head tuck, knee
         * drop and braced legs into {@code out.pose}, with the legs' and
         * free arm's brace weights.
         */
        static Bearing bearLoad(float strain, float slip, float load, float walking, boolean below, float side, Bearing out) {
            java.util.Arrays.fill(out.pose, 0f);
            float s = Ease.smoothstep(SHOW_THRESHOLD, FULL, strain);
            float dragged = Mth.clamp(slip, 0f, 1f);
            // The load alone gives at most 0.3 effort. Example: strain 0.2 (s = 0) with load 0.6
            // gives effort 0.3.
            float effort = Math.max(s, LOAD_EFFORT * Ease.smoothstep(FELT_THRESHOLD, FULL_LOAD, load));
            float still = 1f - Mth.clamp(walking, 0f, 1f);
            // The back lean grows ×1.3 when the lantern is below the shoulder, while a slip pulls
            // forward.
            out.pose[2] = -LEAN_BACK * effort * (below ? LOW : 1f) + DRAG_LEAN * dragged;
            out.pose[8] = HEAD_TUCK * effort;
            // Walking caps the knee drop.
            out.pose[5] = Mth.lerp(still, Math.min(KNEE_DROP * effort, WALKING_KNEE_DROP), KNEE_DROP * effort)
                + DRAG_DROP * dragged;
            // The legs are fully braced at effort 0.3, and only while standing still.
            out.legs = still * Ease.smoothstep(0f, LEG_BRACE_EFFORT, effort);
            out.brace = Ease.smoothstep(BRACE_START_STRAIN, BRACE_FULL_STRAIN, strain);
            // This FRAME is Strain's own, so it does not disturb the outer one.
            BodyFrame frame = FRAME.set(0f, 1f, 0f, out.pose[5], 0f, 0f, 0f, out.pose[2]);
            Stance.legs(frame, UP, Stance.legSplay(out.pose[5]),
                side > 0f ? -BRACE_STEP : BRACE_STEP, side > 0f ? BRACE_STEP : -BRACE_STEP, out.pose);
            return out;
        }

        private static final BodyFrame FRAME = new BodyFrame();
        private static final Vector3f UP = new Vector3f(0f, 1f, 0f);

        /**
         * Tremor added over the arms from strain and slip, the bracing free
         * arm shaking with it, and a slow breath in the knees.
         */
        static void addTremor(double t, int id, float strain, float slip, float side, float ground, float k, float[] add) {
            float s = Ease.smoothstep(SHOW_THRESHOLD, FULL, strain);
            // Strain shake grows with s², so s = 0.5 gives 0.06·0.25 = 0.015 before k.
            float shake = k * (SHAKE * s * s + SLIP_SHAKE * Mth.clamp(slip, 0f, 1f));
            if (shake <= 0f) {
                return;
            }
            // A per-player phase keeps bearers from trembling in step.
            float h = BearerPose.hash(id);
            int ring = side > 0f ? 10 : 13;
            int other = ring == 10 ? 13 : 10;
            add[ring + 0] += shake
                * (float) (.65 * Math.sin(Mth.TWO_PI * 10.7 * t + 3 * h) + .35 * Math.sin(Mth.TWO_PI * 16.9 * t + 5 * h));
            add[ring + 2] += shake * .6f * (float) Math.sin(Mth.TWO_PI * 13.3 * t + 7 * h);
            float brace = Ease.smoothstep(BRACE_START_STRAIN, BRACE_FULL_STRAIN, strain);
            if (brace > 0f) {
                add[other + 0] += .6f * brace * shake
                    * (float) (.65 * Math.sin(Mth.TWO_PI * 11.9 * t + 2 * h) + .35 * Math.sin(Mth.TWO_PI * 15.1 * t + 6 * h));
                add[other + 2] += .36f * brace * shake
                    * (float) Math.sin(Mth.TWO_PI * 12.1 * t + 4 * h);
            }
            // A 1.3 Hz breath in the knee drop, only while on the ground.
            add[5] += k * ground * BREATH_AMPLITUDE * s
                * (float) Math.sin(Mth.TWO_PI * 1.3 * t + h);
        }

        /** A strike: the velocity changed sharply last frame and kept its new course. */
        static boolean struck(Vector3fc before, Vector3fc last, Vector3fc now) {
            float change = last.distance(before);
            // The velocity jumped by more than STRUCK last frame and is still far from the old
            // one. It also stayed within half the jump of the new one. Example: before (0,0,0),
            // last (10,0,0), now (9,0,0) gives change 10, 9 > 6 and 1 < 5, so it counts as struck.
            // A spike back to (0,0,0) does not.
            return change > Strain.STRUCK && now.distance(before) > Strain.STRUCK
                && now.distance(last) < .5f * change;
        }

        /** Arm pitch and yaw kicks for a velocity change, by its share along the arm's axes. */
        static Vector2f jolt(Vector3fc change, float armX, float armY, Vector2f out) {
            float length = change.length();
            if (length < 1e-5f) {
                return out.set(0f, 0f);
            }
            float sinX = Mth.sin(armX), cosX = Mth.cos(armX);
            float sinY = Mth.sin(armY), cosY = Mth.cos(armY);
            // This is the change's share along the arm's axis (cosX·sinY, −sinX, cosX·cosY),
            // normalised. The kicks therefore stay within ±JOLT, that is ±4.
            float along = (change.x() * cosX * sinY - change.y() * sinX + change.z() * cosX * cosY) / length;
            // Yaw only reads while the arm is well away from hanging straight.
            float side = Math.abs(sinX) < .25f ? 0f
                : (change.x() * cosY - change.z() * sinY) * Math.signum(sinX) / length;
            return out.set(Strain.JOLT * along, Strain.JOLT * side);
        }
    }

    /** Arm curves for the take, pin and let-go gestures; output slots are arm pitch, yaw, roll and lean. */
    static final class Gesture {

        static final int ARM_X = 0, ARM_Y = 1, ARM_Z = 2;
        static final int LEAN = 3;
        static final int SLOTS = 4;

        /** Key ages of each gesture, in ticks. */
        static final int COCK_END = 2, CONTACT = 5, TAKE_END = 10;
        static final int PRESS = 2, LOCKED = 6, PIN_END = 14;
        static final int FLICK_END = 2, DROPPED = 12, LET_GO_END = 16;

        static final float COCK_RAISE = .35f, COCK_IN = .15f;
        static final float TAKE_KICK = 2.5f, TAKE_LEAN = 1f;
        /** Contact kick at no load. */
        static final float BASE_HEFT = .3f;
        static final float PRESSED = .25f, PRESS_LEAN = .08f;
        static final float FLICK_RAISE = .15f, OPENED = .12f;
        static final float DROP_STIFFNESS = 55f, DROP_DAMPING = .4f;

        private Gesture() {}

        /** Cock the arm back, then aim it at the lantern. */
        static float take(int age, float fromX, float fromY, float fromZ, float aimX, float aimY, float side, float[] out) {
            java.util.Arrays.fill(out, 0f);
            if (age >= TAKE_END) {
                return 0f;
            }
            if (age < COCK_END) {
                out[ARM_X] = Math.min(fromX + COCK_RAISE, MAX_ARM_BACK);
                out[ARM_Y] = fromY - COCK_IN * side;
                out[ARM_Z] = fromZ;
            } else {
                out[ARM_X] = aimX;
                out[ARM_Y] = aimY;
            }
            // Full weight until contact at 5, then fading to 0 by 10.
            return age < CONTACT ? 1f : 1f - Ease.smoothstep(CONTACT, TAKE_END, age);
        }

        /** Press the arm down with a slight lean, and hold. */
        static float pin(int age, float fromX, float fromY, float fromZ, float[] out) {
            java.util.Arrays.fill(out, 0f);
            if (age >= PIN_END) {
                return 0f;
            }
            out[ARM_X] = fromX - PRESSED;
            out[ARM_Y] = fromY;
            out[ARM_Z] = fromZ;
            out[LEAN] = PRESS_LEAN;
            // Full weight until locked at 6, then fading to 0 by 14.
            return age < LOCKED ? 1f : 1f - Ease.smoothstep(LOCKED, PIN_END, age);
        }

        /** Flick the hand up and open, then return the arm to its rest. */
        static float letGo(int age, float fromX, float fromY, float fromZ, float restX, float restY, float restZ, float side, float[] out) {
            java.util.Arrays.fill(out, 0f);
            if (age >= LET_GO_END) {
                return 0f;
            }
            if (age < FLICK_END) {
                out[ARM_X] = fromX - FLICK_RAISE;
                out[ARM_Y] = fromY;
                out[ARM_Z] = fromZ + OPENED * side;
            } else {
                out[ARM_X] = restX;
                out[ARM_Y] = restY;
                out[ARM_Z] = restZ;
            }
            // Full weight until 12, then fading to 0 by 16. After the flick the arm aims at its
            // own rest pose.
            return age < DROPPED ? 1f : 1f - Ease.smoothstep(DROPPED, LET_GO_END, age);
        }
    }

    /** The hurl's curves: ringed arm, free arm, lean, twist, drop and step. */
    static final class Hurl {

        /** Output slots. */
        static final int ARM_X = 0, ARM_Y = 1, ARM_Z = 2,
            OFF_X = 3, OFF_Y = 4, OFF_Z = 5,
            OFF_WEIGHT = 6, LEAN = 7, TWIST = 8, DROP = 9, STEP = 10, SLOTS = 11;

        /** Ticks of the drive before the sweep begins. */
        static final int DRIVE = 2;
        /** Age at which the sweep is through. */
        static final int SWEEP_END = 7;

        /** Length of a light and a heavy hurl. */
        static final int END = 16, HEAVY_END = 18;

        /** Lean kick at the drive. */
        static final float DRIVE_KICK = 2.5f;

        private Hurl() {}

        static int end(boolean heavy) {
            return heavy ? HEAVY_END : END;
        }

        /**
         * The hurl at {@code age}: the arm drives back, then sweeps through
         * with an eased curve. A heavy hurl brings the free arm along and
         * leans and drops the body; a light one leans and twists into the
         * throw. Returns the gesture's weight.
         */
        static float pose(int age, float fromX, float fromY, float fromZ, float side, boolean heavy, float[] out) {
            java.util.Arrays.fill(out, 0f);
            int end = end(heavy);
            if (age >= end) {
                return 0f;
            }
            float driveX = fromX - .3f, driveY = fromY * .8f;
            // A heavy hurl's through-pitch is never above −0.9.
            float throughX = heavy ? Math.min(-.9f, driveX + .35f) : -.45f, throughY = heavy ? driveY : -.55f * side;
            float throughZ = heavy ? fromZ : .12f * side;
            // k is 0 through the drive, then eases over ages 3..7 and reaches 1 at SWEEP_END.
            // Example: age 3 gives outCubic(0.2).
            float k = age <= DRIVE ? 0f : Ease.outCubic((age - DRIVE) / (float) (SWEEP_END - DRIVE));
            out[ARM_X] = Mth.lerp(k, driveX, throughX);
            out[ARM_Y] = Mth.lerp(k, driveY, throughY);
            out[ARM_Z] = Mth.lerp(k, fromZ, throughZ);
            if (heavy) {
                out[OFF_X] = out[ARM_X];
                out[OFF_Y] = -out[ARM_Y] + .2f * side;
                out[OFF_Z] = -out[ARM_Z];
                out[OFF_WEIGHT] = 1f;
                out[LEAN] = .22f * Ease.smoothstep(0f, 2f, age);
                // The drop rises over the first 2 ticks and fades across the whole hurl.
                out[DROP] = .06f * Ease.smoothstep(0f, 2f, age) * (1f - Ease.smoothstep(2f, end, age));
            } else {
                out[OFF_X] = .5f;
                out[OFF_WEIGHT] = k;
                out[LEAN] = .16f * k;
                out[TWIST] = .32f * side * k;
            }
            out[STEP] = k;
            // Full weight through the sweep, then fading to 0 at 16, or 18 for a heavy hurl.
            return age <= SWEEP_END ? 1f : 1f - Ease.smoothstep(SWEEP_END, end, age);
        }
    }
}
