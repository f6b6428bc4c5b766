package io.github.priteto.createlanterns.client.flight;

import io.github.priteto.createlanterns.client.anim.BearerPose;
import io.github.priteto.createlanterns.client.grip.HeldLimbs;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.ring.FlightLimits;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.util.Ease;
import io.github.priteto.createlanterns.util.PoseBlend;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side flight and freefall body pose of a player, kept per entity id and
 * fed into the {@link BearerPose} pipeline through {@link #LAYER}.
 */
public final class FlightPose {
    /** The callbacks {@link BearerPose} dispatches to this pose. */
    public static final BearerPose.Layer LAYER = new BearerPose.Layer() {
        @Override
        public boolean wants(Player player) {
            return FlightControls.flying(player)
                || (FlightControls.isRingWorn(player) && FlightControls.airborne(player));
        }

        @Override
        public void pose(Player player, BearerPose.Body parts, PoseBlend models) {
            FlightPose.pose(player, parts, models);
        }

        @Override
        public void addFlourish(Player player, BearerPose.Body parts, float partialTick, float[] delta) {
            // Players without an entry get no flourish.
            var entry = POSES.get(player.getId());
            if (entry != null) {
                entry.addFlourish(player, partialTick, delta);
            }
        }

        @Override
        public void forget(int entityId) {
            POSES.remove(entityId);
        }
    };

    /** Ticks a remote player's barrel roll is delayed by. */
    private static final int REMOTE_ROLL_LAG = 2;
    /** Speed where the pose starts blending toward the streamlined one. */
    private static final float SOAR_START_SPEED = 0.85f;
    /** Speed at which the pose is fully streamlined. */
    private static final float SOAR_FULL_SPEED = 1.6f;
    public static final float CHEST = 1.05f;
    private static final double FALL_SPEED = 0.9;
    private static final int HERO_POSE_DELAY = 60;
    /** Speed range over which the flutter amplitude rises, and beyond which it drops. */
    private static final float TRANSONIC_SPEED = 13f;
    private static final float SOUND_BARRIER = 17.5f;
    private static final float SUDDEN_STOP_SPEED = 0.35f;
    private static final float TUMBLE_MIN_SPEED = 0.9f;
    /** Speed below which a player in weightless space counts as still. */
    static final float SPACE_STILL = 0.01F;
    /** Pose per entity id. */
    private static final Int2ObjectMap<FlightPose> POSES = new Int2ObjectOpenHashMap<>();

    /**
     * Scratch channel arrays, 23 wide, shared across every player and rewritten each tick. SOARING
     * is filled once and only read.
     */
    private static final float[] TARGET = new float[23];
    private static final float[] FALL = new float[23];
    private static final float[] SOARING = new float[23];
    static {
        soar(SOARING);
    }

    private final Player player;
    private float weight, previousWeight;
    /** Smoothed movement speed (blocks/tick). */
    private float speed, previousSpeed;
    /** Smoothed aura level. */
    private float aura, previousAura;
    /** Smoothed freefall pose level. */
    private float fall, previousFall;
    /** Smoothed streamlined-flight pose level (see {@link #soar}). */
    private float soar, previousSoar;
    /** Smoothed pitch of the streamlined pose, radians. */
    private float pitch;
    /** Tick the current barrel roll began, or NaN. */
    private double rollStart = Double.NaN;
    /** Direction of the current barrel roll. */
    private boolean rollLeft;
    /** Ticks the current roll is delayed by ({@link #REMOTE_ROLL_LAG} or 0). */
    private int rollLag;
    /** Spring that brings the body back to level after a cut-short roll. */
    private float rollSettle, rollSettleSpeed, previousRollSettle;
    /**
     * Starts far from the ≤3 and ≤4 checks but leaves room to count up. Starting at MAX_VALUE
     * would overflow to negative on the first increment and read as just let go.
     */
    private int ticksSinceCarried = Integer.MAX_VALUE >> 1;
    private float bodyYaw, headYaw;
    private float lastForward;
    /** Smoothed change of forward movement per tick. */
    private float surge;
    /** Whether the current flight has left the ground. */
    private boolean airborne;
    /** True for the single tick a flight touches down. */
    private boolean landed;
    /** True until the first pose tick. */
    private boolean fresh = true;
    private int still;
    private float heroic;
    /** Last ticked ring gear. */
    private int gear;

    private FlightPose(Player player) {
        this.player = player;
        this.bodyYaw = player.yBodyRot;
        this.headYaw = player.getYHeadRot();
    }

    @Nullable
    public static FlightPose of(Player player) {
        return POSES.get(player.getId());
    }

    /**
     * Advances the pose of {@code player} by a tick and blends its targets into
     * the model, creating the entry when flight or freefall starts.
     */
    private static void pose(Player player, BearerPose.Body parts, PoseBlend models) {
        Minecraft mc = Minecraft.getInstance();
        boolean held = HeldLimbs.active(player);
        // Passengers and players whose limbs are held keep their own pose.
        boolean flying = FlightControls.flying(player) && !player.isPassenger() && !held;
        FlightPose entry = POSES.get(player.getId());
        boolean falling = !flying && !held && falling(player, entry, mc);
        if (entry == null) {
            if (!flying && !falling) {
                return;
            }
            entry = new FlightPose(player);
            POSES.put(player.getId(), entry);
        }
        entry.tick(player, parts, flying, falling);
        // Smoothstep of the weight, so w is 0 only when weight is 0. For example, weight 0.25
        // gives 0.25² × 2.5 = 0.156.
        float w = entry.weight * entry.weight * (3f - 2f * entry.weight);
        if (w <= 0f) {
            // The pose has eased out and no roll is settling: drop the entry.
            if (entry.previousWeight <= 0f && Double.isNaN(entry.rollStart)
                && Math.abs(entry.rollSettle) < 0.01f) {
                POSES.remove(player.getId());
            }
            return;
        }
        // TARGET is shared by all players and is only valid right after this entry's tick, so it
        // must be blended here before another player ticks.
        models.over(0, CHEST, w);
        models.over(TARGET, 2, 5, w);
        models.over(TARGET, 10, 22, w);
    }

    /**
     * Whether {@code player} is in freefall: the local player asks the flight
     * controls, remotes with a ring are judged by recent carrying and their
     * downward motion.
     */
    private static boolean falling(Player player, @Nullable FlightPose entry, Minecraft mc) {
        if (player == mc.player) {
            return FlightControls.isFreefalling();
        }
        if (!FlightControls.isRingWorn(player) || !FlightControls.airborne(player)) {
            return false;
        }
        // Weightless space never counts as freefall for remotes.
        if (FlightLimits.weightless(player.level(), player.getY())) {
            return false;
        }
        // Within 3 ticks of being carried, a remote counts as falling even before it gains
        // downward speed.
        boolean letGo = entry != null && entry.ticksSinceCarried <= 3;
        // A remote starts falling past 0.9 blocks/tick downward. Once the fall level is above
        // zero, any drop faster than 0.1 keeps it, so slow descents don't flicker out.
        return letGo || player.getY() - player.yo < -FALL_SPEED
            || (entry != null && entry.fall > 0f && player.getY() - player.yo < -0.1);
    }

    private void tick(Player player, BearerPose.Body parts, boolean flying, boolean falling) {
        previousWeight = weight;
        previousSpeed = speed;
        previousAura = aura;
        previousFall = fall;
        previousSoar = soar;
        // Expires one tick after isBarrelRolling stops reporting the roll.
        if (!Double.isNaN(rollStart) && player.tickCount - rollStart > 10 + rollLag + 1) {
            rollStart = Double.NaN;
        }
        if (!Double.isNaN(rollStart) && player.onGround()) {
            cancelRoll(player);
        }
        // Spring-damper back to level, four substeps per tick.
        previousRollSettle = rollSettle;
        // Four substeps of 0.0125 make 0.05 per tick, with stiffness 90 and damping 17. That is
        // just under critical damping (2√90 ≈ 19), so a cut-short roll overshoots slightly. Speed
        // is updated before position.
        for (int i = 0; i < 4; i++) {
            rollSettleSpeed += (-90f * rollSettle - 17f * rollSettleSpeed) * 0.0125f;
            rollSettle += rollSettleSpeed * 0.0125f;
        }
        // Uses the previous airborne value, so touchdown needs the flight to have left the ground
        // first. It must be computed before airborne is updated.
        boolean touchedDown = flying && airborne && player.onGround();
        landed = touchedDown && ticksSinceCarried == 0;
        airborne = flying && (airborne || !player.onGround());
        boolean carried = flying && !touchedDown;
        ticksSinceCarried = carried ? 0 : ticksSinceCarried + 1;
        // Ramps fully in over 5 ticks and out over about 7.
        weight = carried || falling ? Math.min(1f, weight + 0.2f) : Math.max(0f, weight - 0.15f);
        // A player that appears mid-flight takes the pose at once instead of ramping in.
        if (fresh && player.tickCount <= 5 && (carried || falling)) {
            // Setting previousWeight too stops the first frame from interpolating up from 0.
            previousWeight = weight = 1f;
        }
        fresh = false;
        // Gear shifts kick the limbs.
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        // Gear reads 0 whenever not carried, so resuming flight in any gear above 0 fires the
        // upshift kick.
        int nowGear = carried && state != null ? state.gear() : 0;
        if (carried && nowGear > gear) {
            parts.kick(10, 5f);
            parts.kick(13, 5f);
            parts.kick(16, -3f);
            parts.kick(19, -2.5f);
            parts.kick(2, 2.5f);
        } else if (carried && nowGear < gear) {
            parts.kick(12, 3f);
            parts.kick(15, -3f);
        }
        gear = nowGear;
        aura = carried ? Math.min(1f, aura + 0.125f) : Math.max(0f, aura - 0.08f);
        // Tumbles only on the tick freefall starts. The speed here is last tick's, because speed
        // is updated further down.
        if (falling && fall == 0f && ticksSinceCarried <= 4 && speed > TUMBLE_MIN_SPEED) {
            // Tumble when dropped at speed, to a side picked from id and tick.
            boolean left = ((player.getId() + player.tickCount) & 1) == 0;
            // Speed 2 kicks channel 3 by ±12 and channel 2 by 8, capped at 14 and 10.
            parts.kick(3, (left ? -1f : 1f) * Math.min(14f, speed * 6f));
            parts.kick(2, Math.min(10f, speed * 4f));
        }
        // Outside both flight and freefall, the fall level is held rather than decayed.
        fall = falling ? Math.min(1f, fall + 0.09f) : flying ? Math.max(0f, fall - 0.12f) : fall;
        float lastHead = headYaw;
        headYaw = player.getYHeadRot();
        float follow = speed < 0.25f ? 0.25f : 0.45f;
        bodyYaw = Mth.rotLerp(follow, bodyYaw, headYaw);
        if (flying || falling) {
            player.yBodyRot = bodyYaw;
        }
        double dx = parts.dx;
        double dy = parts.dy;
        double dz = parts.dz;
        // In weightless space the cruise direction stands in for the movement when it is larger.
        boolean space = flying && FlightLimits.weightless(player.level(), player.getY());
        if (space) {
            Vec3 cruise = cruise(player, state);
            // Compares squared lengths, so the larger of the two vectors wins.
            if (cruise.lengthSqr() > dx * dx + dy * dy + dz * dz) {
                dx = cruise.x;
                dy = cruise.y;
                dz = cruise.z;
            }
        }
        // Movement in body axes.
        float yaw = bodyYaw * Mth.DEG_TO_RAD;
        float sin = Mth.sin(yaw);
        float cos = Mth.cos(yaw);
        // World motion turned into body axes. At yaw 0, forward is dz and right is -dx.
        float forward = (float) (-dx * sin + dz * cos);
        float right = (float) -(dx * cos + dz * sin);
        float up = (float) dy;
        // Turn rate from the head's yaw change plus its offset from the body.
        float turn = Mth.wrapDegrees(headYaw - lastHead) * Mth.DEG_TO_RAD
            + 0.35f * Mth.wrapDegrees(headYaw - bodyYaw) * Mth.DEG_TO_RAD * 0.25f;
        speed = Mth.lerp(0.35f, speed, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        float lastSurge = surge;
        surge = Mth.lerp(0.4f, surge, forward - lastForward);
        // A sudden stop jolts the body and limbs.
        if (carried && forward - lastForward < -SUDDEN_STOP_SPEED && lastSurge > -0.175f) {
            float jolt = Math.min(1f, (lastForward - forward) / 1.5f);
            parts.kick(2, -9f * jolt);
            parts.kick(16, -7f * jolt);
            parts.kick(19, -6f * jolt);
        }
        lastForward = forward;

        // Streamlined flight blends in with fast forward or vertical movement.
        float flight = (float) Math.sqrt(Math.max(forward, 0f) * Math.max(forward, 0f) + dy * dy);
        float moving = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float soarTarget = !flying ? 0f
            : space ? (moving > SPACE_STILL && forward > -SPACE_STILL ? 1f : 0f)
            : Mth.clamp((flight - SOAR_START_SPEED) / (SOAR_FULL_SPEED - SOAR_START_SPEED), 0f, 1f);
        // Blends out faster (0.18) than in (0.12).
        soar += (soarTarget - soar) * (soarTarget > soar ? 0.12f : 0.18f);
        float sk = soar * soar * (3f - 2f * soar);
        double flat = Math.sqrt(dx * dx + dz * dz);
        float pitchTarget = (space ? moving > SPACE_STILL : speed > 0.3f)
            ? Mth.clamp((float) Math.atan2(-dy, Math.max(flat, 1e-4)), -1.4f, 1.4f)
            : 0f;
        pitch += (pitchTarget - pitch) * 0.3f;
        TARGET[4] = pitch * sk;
        if (isBarrelRolling(player)) {
            // Strafing does not bank the body while the roll is within its window.
            right = 0f;
        }
        float lean = Mth.clamp(0.95f * forward, -0.45f, 1.1f);
        // The streamlined lean is π/2 plus the pitch, kept within 0.15 to 2.9.
        float soarLean = Mth.clamp(1.5707964f + pitch, 0.15f, 2.9f);
        TARGET[2] = Mth.lerp(sk, lean, soarLean);
        // Bank with strafing and turning.
        float turning = Mth.clamp(turn * 6f, -0.55f, 0.55f)
            * Mth.clamp(Math.abs(forward) / 0.4f, 0f, 1f);
        float carving = Mth.clamp(turn * 10f, -1f, 1f)
            * Mth.clamp(forward / 1f, 0f, 1f);
        TARGET[3] = Mth.lerp(sk, Mth.clamp(0.8f * right + turning, -0.7f, 0.7f),
            Mth.clamp(0.5f * right + carving, -1.05f, 1.05f));
        // Overwrites channels 10 to 21, so the streamlined, hero and freefall blends must come
        // after it.
        glide(forward, right, up, surge, TARGET);
        if (sk > 0f) {
            TARGET[10] = Mth.lerp(sk, TARGET[10], SOARING[10]);
            TARGET[13] = Mth.lerp(sk, TARGET[13], SOARING[13]);
            TARGET[12] = Mth.lerp(sk, TARGET[12], SOARING[12]);
            TARGET[15] = Mth.lerp(sk, TARGET[15], SOARING[15]);
            TARGET[16] = Mth.lerp(sk, TARGET[16], SOARING[16]);
            TARGET[19] = Mth.lerp(sk, TARGET[19], SOARING[19]);
            TARGET[18] = Mth.lerp(sk, TARGET[18], SOARING[18]);
            TARGET[21] = Mth.lerp(sk, TARGET[21], SOARING[21]);
        }
        // Hovering still for a while eases into a hero pose.
        still = carried && speed < 0.05f ? still + 1 : 0;
        heroic = still > HERO_POSE_DELAY ? Math.min(1f, heroic + 0.05f) : Math.max(0f, heroic - 0.1f);
        if (heroic > 0f) {
            // Arms spread a little; the main-hand side leg bends, the other stays straight.
            float h = heroic * heroic * (3f - 2f * heroic);
            boolean rightHanded = player.getMainArm() == HumanoidArm.RIGHT;
            int knee = rightHanded ? 16 : 19;
            int straight = rightHanded ? 19 : 16;
            TARGET[12] += 0.18f * h;
            TARGET[15] -= 0.18f * h;
            TARGET[knee] = Mth.lerp(h, TARGET[knee], -0.45f);
            TARGET[straight] = Mth.lerp(h, TARGET[straight], 0.05f);
        }
        if (fall > 0f) {
            // Freefall pose, shaped by how far the player looks down.
            float dive = FlightControls.diveFactor(player.getXRot());
            FALL[2] = Mth.lerp(dive, 1.42f, 2.95f);
            FALL[3] = Mth.clamp(0.7f * right, -0.45f, 0.45f);
            FALL[4] = 0f;
            FALL[10] = Mth.lerp(dive, 0.28f, 0.3f);
            FALL[13] = Mth.lerp(dive, 0.24f, 0.32f);
            FALL[11] = 0f;
            FALL[14] = 0f;
            FALL[12] = Mth.lerp(dive, 2.0f, 0.16f);
            FALL[15] = -Mth.lerp(dive, 1.95f, 0.14f);
            FALL[16] = Mth.lerp(dive, 0.5f, 0.06f);
            FALL[19] = Mth.lerp(dive, 0.42f, 0.02f);
            FALL[17] = 0f;
            FALL[20] = 0f;
            FALL[18] = Mth.lerp(dive, 0.36f, 0.04f);
            FALL[21] = -Mth.lerp(dive, 0.34f, 0.03f);
            float mix = fall * fall * (3f - 2f * fall);
            // Covers all 23 channels. The ones FALL never writes stay 0, so a full freefall zeroes
            // them.
            for (int i = 0; i < 23; i++) {
                TARGET[i] = Mth.lerp(mix, TARGET[i], FALL[i]);
            }
        }
    }

    /**
     * Limb angles of a glide, following this tick's movement in body axes.
     * Writes over {@code target}.
     */
    public static void glide(float forward, float right, float up, float surge, float[] target) {
        float lift = Mth.clamp(up * 0.5f, 0f, 0.1f);
        // Downward motion spreads and lowers the arms. up = -0.8 already reaches the 1.6 cap.
        float sink = Mth.clamp(-up * 2f, 0f, 1.6f);
        float armSwing = Mth.clamp(0.7f * forward + Mth.clamp(surge * 5f, -0.4f, 0.3f), -0.55f, 0.95f);
        float legSwing = Mth.clamp(0.45f * forward + Mth.clamp(surge * 3f, -0.25f, 0.2f), -0.35f, 0.55f);
        float armSide = -Mth.clamp(0.55f * right, -0.3f, 0.3f);
        float legSide = -Mth.clamp(0.4f * right, -0.22f, 0.22f);
        float armSpread = 0.12f + sink - lift;
        float legSpread = 0.05f + Mth.clamp(-up * 0.6f, 0f, 0.3f) - lift * 0.5f;
        target[10] = armSwing + 0.06f - sink * 0.45f;
        target[13] = armSwing - 0.04f - sink * 0.45f;
        target[11] = 0f;
        target[14] = 0f;
        // Channel 12 never goes below -0.2 and channel 15 never goes above 0.2. The same holds for
        // 18 and 21 at ±0.12.
        target[12] = Math.max(-0.2f, armSpread + armSide);
        target[15] = Math.min(0.2f, -armSpread + armSide);
        target[16] = legSwing + 0.12f - sink * 0.12f;
        target[19] = legSwing - 0.05f - sink * 0.2f;
        target[17] = 0f;
        target[20] = 0f;
        target[18] = Math.max(-0.12f, legSpread + legSide);
        target[21] = Math.min(0.12f, -legSpread + legSide);
    }

    /**
     * The streamlined flight pose: arms raised overhead, legs nearly straight.
     */
    public static void soar(float[] target) {
        target[10] = -2.98f;
        target[13] = -2.9f;
        target[12] = 0.16f;
        target[15] = -0.16f;
        target[16] = 0.06f;
        target[19] = -0.02f;
        target[18] = 0.03f;
        target[21] = -0.03f;
        target[11] = 0f;
        target[14] = 0f;
        target[17] = 0f;
        target[20] = 0f;
    }

    /**
     * Idle breathing and hover sway added onto the pose.
     */
    public static void sway(float ticks, float breath, float hover, float[] add) {
        add[5] -= 0.015f * breath;
        add[12] += 0.03f * breath;
        add[15] -= 0.03f * breath;
        add[8] -= 0.02f * breath;
        add[10] += hover * 0.07f * Mth.sin(ticks * 0.083f);
        add[13] += hover * 0.07f * Mth.sin(ticks * 0.083f + 2.1f);
        add[12] += hover * 0.05f * Mth.sin(ticks * 0.061f);
        add[15] += -hover * 0.05f * Mth.sin(ticks * 0.061f + 1.3f);
        add[16] += hover * 0.11f * Mth.sin(ticks * 0.1f);
        add[19] += hover * 0.11f * Mth.sin(ticks * 0.1f + Mth.PI);
        add[5] -= Mth.sin(ticks * 0.12f) * 0.035f * hover;
    }

    /**
     * The cruise direction of {@code player}, or {@link Vec3#ZERO} when there is
     * none. The local player asks {@link SpaceCruise}; remotes use their look
     * direction while their ring state says they cruise.
     */
    static Vec3 cruise(Player player, @Nullable RingState state) {
        if (player == Minecraft.getInstance().player) {
            return SpaceCruise.flight();
        }
        return state != null && state.cruising() ? player.getLookAngle() : Vec3.ZERO;
    }

    /** Adds breathing, hover sway and speed-dependent flutter to the pose. */
    private void addFlourish(Player player, float partialTick, float[] add) {
        float w = blend(partialTick);
        if (w <= 0f) {
            return;
        }
        float t = player.tickCount + partialTick;
        float hover = hover(partialTick) * w;
        float s = speed(partialTick);
        float f = fall(partialTick);
        // Flutter grows toward the sound barrier and quiets past it.
        float transonic = s >= SOUND_BARRIER ? 0.4f
            : 1f + 2f * Ease.smoothstep(TRANSONIC_SPEED, SOUND_BARRIER, s);
        // Speed counts up to 1.6 while gliding and up to 4 while falling, blended by the fall
        // level.
        float flutter = Cosmonautics.isThinAir(player) ? 0f
            : (Math.min(s, 1.6f) * 0.03f * (1f - f)
                + Math.min(s, 4f) * 0.035f * f) * w * transonic;
        // 64-tick breath cycle, phase-shifted per player.
        float breath = Mth.sin(
            ((player.level().getGameTime() + Math.floorMod(player.getUUID().hashCode(), 64)) % 64L + partialTick)
                * Mth.TWO_PI / 64f) * hover;
        sway(t, breath, hover, add);
        add[10] += flutter * buffetWave(t, 0.93f, 0f);
        add[13] += flutter * buffetWave(t, 0.97f, 1.9f);
        add[12] += flutter * 0.6f * buffetWave(t, 1.17f, 0.5f);
        add[15] -= flutter * 0.6f * buffetWave(t, 1.11f, 2.4f);
        add[16] += flutter * 0.7f * buffetWave(t, 0.81f, 0.9f);
        add[19] += flutter * 0.7f * buffetWave(t, 0.86f, 3.6f);
    }

    /** Two-sine buffet wave, so the flutter is not a clean tone. */
    private static float buffetWave(float t, float rate, float phase) {
        return 0.75f * Mth.sin(t * rate + phase)
            + 0.25f * Mth.sin(t * rate * 2.37f + phase * 1.7f + 0.6f);
    }

    /** Eased pose weight. */
    public float blend(float partialTick) {
        float w = Mth.lerp(partialTick, previousWeight, weight);
        // Smoothstep keeps the ends flat, so the ease in and out starts and stops gently.
        return w * w * (3f - 2f * w);
    }

    /** Eased aura level. */
    public float aura(float partialTick) {
        float a = Mth.lerp(partialTick, previousAura, aura);
        return a * a * (3f - 2f * a);
    }

    /** Freefall pose level. */
    public float fall(float partialTick) {
        return Mth.lerp(partialTick, previousFall, fall);
    }

    /** Smoothed movement speed (blocks/tick), lerped to the frame. */
    public float speed(float partialTick) {
        return Mth.lerp(partialTick, previousSpeed, speed);
    }

    /** Eased streamlined-flight pose level (0 = glide shape, 1 = streamlined). */
    public float soar(float partialTick) {
        float s = Mth.lerp(partialTick, previousSoar, soar);
        return s * s * (3f - 2f * s);
    }

    /** {@link #soar} for {@code player}, or 0 when it has no pose. */
    public static float soarAmount(Player player, float partialTick) {
        FlightPose entry = POSES.get(player.getId());
        return entry == null ? 0f : entry.soar(partialTick);
    }

    /** The drawn bank of the body. */
    public float bank(Player player, float partialTick) {
        return drawn(3, partialTick);
    }

    /** The drawn bank of the body. */
    public float bank(float partialTick) {
        return drawn(3, partialTick);
    }

    /** The drawn forward lean of the body. */
    public float lean(float partialTick) {
        return drawn(2, partialTick);
    }

    /** The drawn swing of the right arm. */
    public float armSwing(float partialTick) {
        return drawn(10, partialTick);
    }

    /** The drawn raise of the right arm. */
    public float armRaise(float partialTick) {
        return drawn(12, partialTick);
    }

    private float drawn(int channel, float partialTick) {
        BearerPose.Body parts = BearerPose.of(player);
        return parts == null ? 0f : parts.drawn(channel, partialTick);
    }

    /**
     * The barrel-roll angle for {@code player} in radians, including the
     * settling spring after a roll was cut short.
     */
    public float rollAngle(Player player, float partialTick) {
        float level = Mth.lerp(partialTick, previousRollSettle, rollSettle);
        if (Double.isNaN(rollStart)) {
            return level;
        }
        // For remotes, rollStart lies in the future during the lag, so the elapsed time starts out
        // negative.
        float spin = (float) (FlightModel.rollProgress(player.tickCount + partialTick - rollStart) * Mth.TWO_PI);
        return (rollLeft ? -spin : spin) + level;
    }

    /** Ends the current barrel roll; the angle reached, wrapped to the nearest
     * turn, springs back to level. */
    private void cancelRoll(Player player) {
        float at = rollAngle(player, 1f);
        rollStart = Double.NaN;
        // Wrapped to the nearest whole turn, so the spring never unwinds full spins. For example,
        // 7.0 rad becomes 7.0 - 2π ≈ 0.717.
        rollSettle = previousRollSettle = at - Mth.TWO_PI * Math.round(at / Mth.TWO_PI);
        // Starts the spring from rest.
        rollSettleSpeed = 0f;
    }

    /** {@link #rollAngle} for {@code player}, or 0 when it has no pose. */
    public static float rolled(Player player, float partialTick) {
        FlightPose entry = POSES.get(player.getId());
        return entry == null ? 0f : entry.rollAngle(player, partialTick);
    }

    private boolean isBarrelRolling(Player player) {
        return !Double.isNaN(rollStart) && player.tickCount - rollStart <= 10 + rollLag;
    }

    /** Starts a barrel roll; remote players' rolls are delayed by {@link #REMOTE_ROLL_LAG}. */
    public static void roll(Player player, boolean left) {
        // Creates an entry even when not flying. The pose step removes it later only once the
        // weight and the roll have settled.
        FlightPose pose = POSES.computeIfAbsent(player.getId(), id -> new FlightPose(player));
        boolean local = player == Minecraft.getInstance().player;
        pose.rollLag = local ? 0 : REMOTE_ROLL_LAG;
        // Remote rolls start REMOTE_ROLL_LAG ticks ahead of the current tick.
        pose.rollStart = player.tickCount + pose.rollLag;
        pose.rollLeft = left;
    }

    /** Cuts short any active barrel roll. */
    public static void stopRolling(Player player) {
        FlightPose pose = POSES.get(player.getId());
        if (pose != null && !Double.isNaN(pose.rollStart)) {
            pose.cancelRoll(player);
        }
    }

    /** Whether this flight touched down on the last pose tick. */
    public boolean touchedDown() {
        return landed;
    }

    /** Hover level (0 = moving, 1 = still) scaled by the pose weight. */
    public float hovering(float partialTick) {
        return hover(partialTick) * blend(partialTick);
    }

    public boolean isRollingLeft() {
        return rollLeft;
    }

    private float hover(float partialTick) {
        // 1 at rest, 0 at smoothed speeds of 0.25 or more.
        return 1f - Mth.clamp(speed(partialTick) / 0.25f, 0f, 1f);
    }
}
