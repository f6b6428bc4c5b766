package io.github.priteto.createlanterns.client.anim;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.priteto.createlanterns.battery.CarriedLantern;
import io.github.priteto.createlanterns.client.flight.FlightPose;
import io.github.priteto.createlanterns.client.render.CarriedLanternRenderer;
import io.github.priteto.createlanterns.client.render.IrisCompat;
import io.github.priteto.createlanterns.client.render.PackPasses;
import io.github.priteto.createlanterns.client.render.RingRenderer;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.util.Ease;
import io.github.priteto.createlanterns.util.GestureTrack;
import io.github.priteto.createlanterns.util.PoseBlend;
import io.github.priteto.createlanterns.util.SpringSet;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * The lantern bearer's body and limb poses.
 *
 * <p>A body is a set of channels: torso angles first, then three rotation channels (x/y/z) for
 * each arm and leg, and a torso turn. Each tick every {@link Layer} contributes a pose and a
 * cover to a blend; springs carry the body toward the blended target. Gestures are
 * {@link GestureTrack}s played on top of the sprung pose, crossfading into one another.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class BearerPose {
    /**
     * The channel order is load-bearing. The spring tunings in settle() and the Body constructor
     * tune half-open ranges between these constants, so inserting or moving a channel changes
     * which springs get which tuning.
     */
    public static final int PIVOT = 0;
    public static final int HEAD_Z = 1;
    public static final int LEAN = 2;
    public static final int BANK = 3;
    public static final int AXIS = 4;
    public static final int DROP = 5;
    public static final int TWIST = 6;
    public static final int BEND = 7;
    public static final int HEAD_X = 8;
    public static final int HEAD_Y = 9;
    /**
     * Each limb takes three consecutive channels, limb + X/Y/Z: right arm 10-12, left arm 13-15,
     * right leg 16-18 and left leg 19-21. The torso turn follows at 22, and CHANNELS counts all
     * 23.
     */
    public static final int RIGHT_ARM = 10;
    public static final int LEFT_ARM = 13;
    public static final int RIGHT_LEG = 16;
    public static final int LEFT_LEG = 19;
    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;
    public static final int LIMBS_END = 22;
    public static final int TORSO = 22;
    public static final int CHANNELS = 23;
    public static final float CHEST = 1.05F;
    // Gesture priorities (higher wins).
    public static final int IDLE = 0;
    public static final int CHARGE = 1;
    public static final int SCULPT = 3;
    public static final int RING = 4;
    public static final int HANDOVER = 5;
    public static final int CAST = 8;
    public static final int REACTION = 9;

    private static final float BODY_STIFFNESS = 30.0F;
    private static final float BODY_DAMPING = 0.82F;
    private static final float LIMB_STIFFNESS = 40.0F;
    private static final float LIMB_DAMPING = 0.95F;
    private static final float JOLT_BODY_STIFFNESS = 100.0F;
    private static final float JOLT_BODY_DAMPING = 0.5F;
    private static final float JOLT_LIMB_STIFFNESS = 160.0F;
    private static final float JOLT_LIMB_DAMPING = 0.45F;
    private static final float COVER_STIFFNESS = 160.0F;
    private static final int IDLE_KEEP_TICKS = 40;
    private static final double TELEPORT = 60.0;
    private static final float HEAD_DOWN = 0.9F;
    private static final float HEAD_UP = -1.15F;
    private static final float HEAD_SOFT_RANGE = 0.3F;
    private static final float MAX_TORSO_TURN = 0.6F;
    private static final float WALK_SPEED = 0.08F;
    private static final float WALKING_SWAY = 0.4F;
    private static final float MASK_RATE = 0.35F;
    private static final float MAX_CATCH_UP_LAG = 4.0F;
    private static final float CATCH_UP_TICKS = 8.0F;
    private static final float MAX_SKIP_FRACTION = 0.5F;
    private static final float CROSSFADE_TICKS = 2.0F;
    private static final float DUCK_IN = 2.0F;
    private static final float DUCK_OUT = 4.0F;
    private static final float FOLD_PIVOT_Y = 0.9F;
    private static final float POSING = 0.02F;

    private BearerPose() {}

    /** One stance: its angles and how strongly it covers what the game animated. */
    public interface Layer {
        boolean wants(Player player);

        void pose(Player player, Body body, PoseBlend out);

        /** Additive offsets drawn on top of the sprung pose this frame. */
        default void addFlourish(Player player, Body body, float partialTick, float[] out) {}

        /** A shake added after the gestures, scaled by how free the limb is. */
        default void tremble(Player player, Body body, float partialTick, float[] out) {}

        /** Whether this layer folds the whole body; fills {@code x, y} scale and yaw. */
        default boolean fold(Player player, Body body, float partialTick, float[] out) { return false; }

        /** The player is gone; let go of anything kept for them. */
        default void forget(int id) {}
    }

    /** Lag of a gesture triggered at game time {@code since}, capped at half the track. */
    public static float computeLag(Player player, long since, GestureTrack track) {
        // This is the game ticks since the trigger, floored at 0 and capped at half the track. For
        // a 20-tick track triggered 15 ticks ago, the lag is 10.
        return Math.min(Math.max((float) (player.level().getGameTime() - since), 0f), 0.5f * track.length());
    }

    /**
     * The inverse of a playing gesture's time mapping: the elapsed ticks at which a gesture
     * started with lag {@code since} reaches track tick {@code clock}.
     */
    public static float until(float clock, float since) {
        if (since <= 0.0F) return clock;
        if (since > 4.0F) return clock - since;
        // This inverts Playing.time piece by piece. With since 4, clock 6 gives u = 4, and time(4)
        // = 4 * 1.5 = 6. Clock 15 gives u = 10, which is past the 8-tick catch-up, so the answer
        // is 15 - 4 = 11. With a lag above 4 the result is negative for clock points inside the
        // skipped lead-in.
        float u = clock / (1.0F + since / 8.0F);
        return u < 8.0F ? u : clock - since;
    }

    /** Resolves a gesture's aim each sampled frame. */
    @FunctionalInterface
    public interface Aimer {
        void aim(Player bearer, float partialTick, GestureTrack.Aim out);
    }

    /** A gesture request held until the higher-priority one in front of it ends. */
    private record Waiting(GestureTrack track, Object id, int priority, long askedAt, float lag,
                           @Nullable Aimer aimer) {
    }

    /** A track in progress, sampled against the clock. */
    private static final class Playing {
        final GestureTrack track;
        final Object id;
        final int priority;
        final long started;
        /** Ticks of lead-in to catch up on; see {@link #computeLag}. */
        final float lag;
        @Nullable final Aimer aimer;
        /** Reused across frames. */
        final GestureTrack.Aim aim = new GestureTrack.Aim();
        /** Per channel: where this takeover found the body, so the blend starts continuous. */
        final float[] start = new float[CHANNELS];
        final float[] startWeight = new float[CHANNELS];
        /** Track time at which the gesture was cut (NaN: it plays through). */
        float cutAt = Float.NaN;
        float cutTicks;
        float kicked;
        /** The last sampled bearing. */
        float yaw;

        Playing(GestureTrack track, Object id, int priority, long started, float lag,
                @Nullable Aimer aimer) {
            this.track = track;
            this.id = id;
            this.priority = priority;
            this.started = started;
            this.lag = lag;
            this.aimer = aimer;
        }

        /** Track position. A large lag jumps ahead at once; a small one is caught up over the
         * first 8 ticks by playing faster. */
        float time(long clock, float partialTick) {
            float t = clock - started + partialTick;
            if (lag <= 0.0F) return t;
            if (lag > 4.0F) return t + lag;
            // While t < 8 the track runs at 1 + lag/8 speed, and at t = 8 it reaches 8 + lag, so
            // it joins the plain t + lag line without a jump. With lag 4, t = 4 plays track tick 6
            // and t = 8 plays 12. Lags above 4 skip ahead at once instead. The 4 and 8 here must
            // stay equal to the ones in until().
            return t < 8.0F ? t * (1.0F + lag / 8.0F) : t + lag;
        }

        boolean over(float t) {
            return track.done(t) || (!Float.isNaN(cutAt) && t >= cutAt + cutTicks);
        }

        float weight(int channel, float t) {
            int lane = track.lane(channel);
            float w = lane >= 0 ? track.weight(lane, t, startWeight[channel]) : track.weight(t, startWeight[channel]);
            return Float.isNaN(cutAt) ? w : w * (1.0F - Ease.smootherstep(cutAt, cutAt + cutTicks, t));
        }

        /** {@code yawShift} is added to the sampled bearing for channels riding the torso turn. */
        float value(int channel, float t, float yawShift) {
            int lane = track.lane(channel);
            // A channel without a lane holds the value where the takeover found it.
            if (lane < 0) return start[channel];
            aim.yaw = yaw + yawShift;
            return track.value(lane, t, start[channel], aim);
        }

        void aim(Player bearer, float partialTick, float lookPitch, float lookYaw) {
            aim.pitch = lookPitch;
            aim.yaw = lookYaw;
            aim.turn = 0.0F;
            // The aimer runs after the defaults are set, so it may overwrite any of them. The look
            // angles are written again afterward, so it cannot change those.
            if (aimer != null) aimer.aim(bearer, partialTick, aim);
            aim.lookPitch = lookPitch;
            aim.lookYaw = lookYaw;
            yaw = aim.yaw;
        }
    }

    /** One player's sprung pose, cover, jolts, gestures and measured motion. */
    public static final class Body {

        private final SpringSet pose = new SpringSet(CHANNELS);
        private final SpringSet cover = new SpringSet(CHANNELS);
        private final SpringSet jolts = new SpringSet(CHANNELS);
        /** The game's own angles for the owned channels, captured when the model is posed. */
        private final float[] own = new float[CHANNELS];
        private boolean drawn;
        private int idle;
        private final int id;
        /** Per channel: how much of the body gestures may move, with the previous tick's value
         * kept so rendering interpolates. */
        private final float[] mask = new float[CHANNELS];
        private final float[] maskBefore = new float[CHANNELS];
        private float planted;
        private float planted_before;
        private boolean maskSet;
        @Nullable private Playing playing;
        @Nullable private Playing outgoing;
        @Nullable private Waiting waiting;
        private long switchedAt;
        /**
         * A far-past start keeps the duck at zero and the drawn arms stale from the first frame.
         * Clock minus this value stays within long range, so the age tests cannot overflow.
         */
        private long duckFrom = Long.MIN_VALUE >> 2;
        private long duckUntil = Long.MIN_VALUE >> 2;
        private float playingTime;
        private float outgoingTime;
        private float crossfade = 1.0F;
        private float duckAmount;
        private float frameTick;
        private float plantedNow;
        private final float[] maskNow = new float[CHANNELS];
        /** First channel of the main-hand arm. */
        private int ringArm = RIGHT_ARM;
        /** The arms as last drawn (position and rotation each) and the body turns they were drawn through. */
        private final float[] drawnArms = new float[12];
        private final float[] drawnTurns = new float[6];
        private long armsDrawnAt = Long.MIN_VALUE >> 2;
        /** Position change over the last tick. */
        public double dx, dy, dz;
        /** The position change in the body's own frame, and a smoothed speed. */
        public float forward, right, up;
        public float speed;
        public boolean onGround, wasOnGround;
        public int airTicks, groundTicks;
        /** Fall and horizontal speed, held from the last airborne tick. */
        public float fallSpeed, driftSpeed;

        private Body(Player player) {
            this.id = player.getId();
            settle();
            cover.tune(0, CHANNELS, COVER_STIFFNESS, 1.0F);
            jolts.tune(PIVOT, BEND, JOLT_BODY_STIFFNESS, JOLT_BODY_DAMPING);
            jolts.tune(BEND, CHANNELS, JOLT_LIMB_STIFFNESS, JOLT_LIMB_DAMPING);
            // The pose starts at rest rather than at zero, so the first tick does not spring the
            // chest up from the floor.
            for (int i = 0; i < CHANNELS; i++) pose.snap(i, REST[i]);
            onGround = wasOnGround = player.onGround();
        }

        /** Resets the pose springs to the body's default tuning. */
        private void settle() {
            pose.tune(PIVOT, HEAD_Z, BODY_STIFFNESS, 1.0F);
            pose.tune(HEAD_Z, LEAN, BODY_STIFFNESS, BODY_DAMPING);
            pose.tune(LEAN, BEND, BODY_STIFFNESS, BODY_DAMPING);
            pose.tune(BEND, HEAD_X, LIMB_STIFFNESS, LIMB_DAMPING);
            pose.tune(HEAD_X, RIGHT_ARM, BODY_STIFFNESS, BODY_DAMPING);
            pose.tune(RIGHT_ARM, TORSO, LIMB_STIFFNESS, LIMB_DAMPING);
            pose.tune(TORSO, CHANNELS, LIMB_STIFFNESS, LIMB_DAMPING);
        }

        /** The whole body's current transform, as used by the torso consumers. */
        public BodyFrame frame(Player player, BodyFrame out) {
            // This uses the tick values of the springs, not values interpolated to a frame. The
            // roll is taken at partial tick 1.0 to match.
            return out.set(player.yBodyRot, player.getScale(), now(PIVOT), now(DROP), now(TWIST),
                now(BANK) + FlightPose.rolled(player, 1.0F), now(AXIS), now(LEAN));
        }

        /** Re-tunes a range of pose springs for this tick. */
        public void tuneSprings(int first, int last, float stiffness, float damping) {
            pose.tune(first, last, stiffness, damping);
        }

        public float now(int channel) { return pose.value(channel); }

        public float rate(int channel) { return pose.velocity(channel); }

        /** The pose interpolated to this frame. */
        public float drawn(int channel, float partialTick) { return pose.sample(channel, partialTick); }

        /** How strongly the layers cover a channel this frame, clamped to [0, 1]. */
        public float covered(int channel, float partialTick) {
            // The cover spring can overshoot, so the value is clamped before it is used as a blend
            // fraction.
            return Mth.clamp(cover.sample(channel, partialTick), 0.0F, 1.0F);
        }

        /** Kicks the pose spring of a channel. */
        public void kick(int channel, float rate) { pose.kick(channel, rate); }

        /** Kicks the additive jolt spring of a channel. */
        public void jolt(int channel, float rate) { jolts.kick(channel, rate); }

        public float own(int channel) { return own[channel]; }

        /** The gesture mask interpolated to this frame. */
        public float mask(int channel) { return maskNow[channel]; }

        /**
         * Plays {@code track}, crossfading from wherever the body stands now. Asking again for
         * what is already playing does nothing. A lower priority than a live gesture is refused;
         * before that gesture's way out it is queued to play once the hand frees.
         */
        public boolean play(Player player, GestureTrack track, Object id, int priority, float lag,
                    @Nullable Aimer aim) {
            // A request for the running id returns true even when that gesture has ended but has
            // not yet been retired by tickGestures.
            if (this.playing != null && this.playing.id.equals(id)) return true;
            float now = this.playing != null ? this.playing.time(BearerPose.clock, 0.0F) : 0.0F;
            boolean live = this.playing != null && !this.playing.over(now);
            // A request is refused only while the running gesture is live, has a strictly higher
            // priority, and has not reached its last out() ticks. An equal or higher priority
            // takes over at once, and so does any priority during the way out.
            if (live && this.playing.priority > priority
                    && now < this.playing.track.length() - this.playing.track.out()) {
                // Only one request waits. A newer one replaces it only when its priority is at
                // least as high.
                if (this.waiting == null || this.waiting.priority() <= priority) {
                    this.waiting = new Waiting(track, id, priority, BearerPose.clock, Math.max(0.0F, lag), aim);
                }
                return false;
            }
            if (this.waiting != null && this.waiting.id().equals(id)) this.waiting = null;
            Playing next = new Playing(track, id, priority, BearerPose.clock, Math.max(0.0F, lag), aim);
            // Resolve the outgoing's aim now so its values at the handoff are current.
            if (live) this.playing.aim(player, 1.0F, BearerPose.lookPitch(player, 1.0F), BearerPose.lookYaw(player, 1.0F));
            // Each channel of the new track starts from where the outgoing gesture or the body holds it.
            for (int lane = 0; lane < track.lanes(); lane++) {
                int c = track.channel(lane);
                // A channel the outgoing gesture drives starts from that gesture's current value
                // and weight. Any other channel starts from the body's rest with weight 0, so the
                // new track fades in from nothing there.
                if (live && this.playing.track.lane(c) >= 0) {
                    next.start[c] = this.playing.value(c, now, 0.0F);
                    next.startWeight[c] = this.playing.weight(c, now);
                } else {
                    next.start[c] = rest(c);
                    next.startWeight[c] = 0.0F;
                }
            }
            // Kicks at or before the handoff time never fire. With a lag above 4 this includes
            // every kick in the skipped lead-in.
            next.kicked = next.time(BearerPose.clock, 0.0F);
            // Only one gesture fades out. An older outgoing one is dropped here without finishing
            // its crossfade.
            this.outgoing = live ? this.playing : null;
            this.switchedAt = BearerPose.clock;
            this.playing = next;
            return true;
        }

        /** Where the body stands on a channel: for owned channels, the game's angle blended by cover. */
        private float rest(int channel) {
            float sprung = this.pose.value(channel);
            // Cover 0 gives the game's own angle and cover 1 gives the sprung value. Channels not
            // in OWN always use the sprung value.
            return OWN[channel]
                ? Mth.lerp(Mth.clamp(this.cover.value(channel), 0.0F, 1.0F), this.own[channel], sprung)
                : sprung;
        }

        /** Whether this exact gesture is still running. */
        public boolean playing(Object id) {
            return this.playing != null && this.playing.id.equals(id)
                && !this.playing.over(this.playing.time(BearerPose.clock, 0.0F));
        }

        @Nullable public GestureTrack track() {
            return this.playing != null ? this.playing.track : null;
        }

        @Nullable public Object trackId() {
            return this.playing != null ? this.playing.id : null;
        }

        /** Time in the running gesture, or zero when nothing plays. */
        public float trackTime(float partialTick) {
            return this.playing != null ? this.playing.time(BearerPose.clock, partialTick) : 0.0F;
        }

        /** The running gesture's priority, or {@code -1} when nothing plays. */
        public int trackPriority() {
            return this.playing != null ? this.playing.priority : -1;
        }

        /** Fades the running gesture out over {@code out} ticks (at least one). */
        public void cut(Object id, float out) {
            if (this.playing == null || !this.playing.id.equals(id)) return;
            // Only the first cut counts. A later cut with a shorter fade does not hasten the end.
            if (Float.isNaN(this.playing.cutAt)) {
                this.playing.cutAt = this.playing.time(BearerPose.clock, 0.0F);
                this.playing.cutTicks = Math.max(1.0F, out);
            }
        }

        /** Suppresses gestures for a few ticks, easing in and out. */
        public void duck(int ticks) {
            // Only restart the ease-in if the previous duck has fully eased out.
            if (BearerPose.clock > this.duckUntil + 4.0F) this.duckFrom = BearerPose.clock;
            // The duck eases in over 2 ticks from duckFrom and out over 4 ticks after duckUntil.
            // For example, duck(10) at clock 100 eases in by 102, holds until 110 and is gone by
            // 114. Overlapping ducks only extend the end.
            this.duckUntil = Math.max(this.duckUntil, BearerPose.clock + ticks);
        }

        /** The mask, reduced on the main arm and legs by how planted the body is. */
        private float masked(int channel, int priority) {
            float m = maskNow[channel];
            // These are the main-hand arm channels and both legs. A planted body holds these still
            // against gestures below CAST priority.
            boolean fist = channel >= ringArm && channel < ringArm + 3 || channel >= RIGHT_LEG && channel < TORSO;
            return fist && priority < CAST ? m * (1.0F - plantedNow) : m;
        }

        /** Captures the per-frame state every channel is finished against. */
        private void frame(Player player, float partialTick) {
            this.frameTick = partialTick;
            // The mask changes only on ticks, so render frames interpolate between the previous
            // and current tick values.
            for (int i = 0; i < CHANNELS; i++) this.maskNow[i] = Mth.lerp(partialTick, this.maskBefore[i], this.mask[i]);
            this.plantedNow = Mth.lerp(partialTick, this.planted_before, this.planted);
            this.ringArm = player.getMainArm() == HumanoidArm.RIGHT ? RIGHT_ARM : LEFT_ARM;
            float now = BearerPose.clock + partialTick;
            this.duckAmount = Ease.smootherstep(this.duckFrom, this.duckFrom + 2.0F, now)
                * (1.0F - Ease.smootherstep(this.duckUntil, this.duckUntil + 4.0F, now));
            if (this.playing == null && this.outgoing == null) return;
            float pitch = BearerPose.lookPitch(player, partialTick);
            float yaw = BearerPose.lookYaw(player, partialTick);
            if (this.playing != null) {
                this.playingTime = this.playing.time(BearerPose.clock, partialTick);
                this.playing.aim(player, partialTick, pitch, yaw);
            }
            if (this.outgoing != null) {
                this.outgoingTime = this.outgoing.time(BearerPose.clock, partialTick);
                this.outgoing.aim(player, partialTick, pitch, yaw);
                // The crossfade runs over the same 2 ticks after which tickGestures retires the
                // outgoing gesture, so it reaches 1 exactly when that gesture goes away.
                this.crossfade = Ease.smootherstep(0.0F, 2.0F, BearerPose.clock - this.switchedAt + partialTick);
            } else {
                this.crossfade = 1.0F;
            }
        }

        /** Applies the running gestures, jolts and tremble to one channel's value {@code pre}. */
        private float finish(int c, float pre, float free, float yawShift) {
            float value = pre;
            if (this.playing != null) {
                float laid = laid(this.playing, this.playingTime, c, pre, free, yawShift);
                value = this.outgoing != null && this.crossfade < 1.0F
                    ? Mth.lerp(this.crossfade, laid(this.outgoing, this.outgoingTime, c, pre, free, yawShift), laid) : laid;
            }
            // Jolts and tremble are added after the gestures, and both are scaled by how free the
            // channel is. A held arm therefore does not shake.
            return value + (this.jolts.sample(c, this.frameTick) + TREMBLE[c]) * free;
        }

        private float laid(Playing gesture, float t, int c, float pre, float free, float yawShift) {
            GestureTrack track = gesture.track;
            boolean moves = track.lane(c) >= 0, trembles = track.shakes(c);
            if (!moves && !trembles) return pre;
            // The weight is the product of the track weight, the mask, the arm's freedom and the
            // inverse of the duck. Any factor of 0 leaves the channel as the layers posed it.
            float w = gesture.weight(c, t) * masked(c, gesture.priority) * free * (1.0F - this.duckAmount);
            if (w <= 0.0F) return pre;
            float value = moves ? Mth.lerp(w, pre, gesture.value(c, t, yawShift)) : pre;
            // The shake is scaled by the same weight, so it fades together with the gesture.
            return trembles ? value + track.shake(c, t, id) * w : value;
        }

        /** The running gesture's effective weight on a channel. */
        private float gestureWeight(int channel) {
            return this.playing != null && this.playing.track.lane(channel) >= 0
                ? this.playing.weight(channel, this.playingTime)
                  * masked(channel, this.playing.priority) * (1.0F - this.duckAmount) : 0.0F;
        }

        /** Whether gestures, a duck or the jolt springs are still moving the body. */
        private boolean busy() {
            // The body stays busy for the 4 ease-out ticks after a duck ends, matching the fade in
            // frame().
            if (this.playing != null || this.outgoing != null
                || BearerPose.clock <= this.duckUntil + 4.0F) return true;
            for (int i = 0; i < CHANNELS; i++) {
                if (Math.abs(this.jolts.value(i)) > 0.002F || Math.abs(this.jolts.velocity(i)) > 0.02F) return true;
            }
            return false;
        }

        /** Advances jolts and the mask, fires the track's kicks, and retires finished gestures. */
        private void tickGestures(Player player) {
            // The jolt springs are driven toward an all-zero target, so each kick dies away on its
            // own.
            this.jolts.tick(NOTHING);
            mask(player);
            // The outgoing gesture is retired once its 2-tick crossfade is over.
            if (this.outgoing != null && BearerPose.clock - this.switchedAt >= 2.0F) {
                this.outgoing = null;
            }
            if (this.playing == null) {
                playWaiting(player);
                if (this.playing == null) return;
            }
            float t = this.playing.time(BearerPose.clock, 0.0F);
            GestureTrack track = this.playing.track;
            // A kick fires on the first tick whose time passes its tick. The window is (kicked,
            // t], so skipped frames cannot fire a kick twice or miss it. Kicks use the tick mask,
            // not the interpolated one.
            for (int i = 0; i < track.kickCount(); i++) {
                GestureTrack.Kick kick = track.kick(i);
                // Each kick fires once, on the tick its time is passed.
                if (kick.tick() > this.playing.kicked && kick.tick() <= t) {
                    int c = kick.channel();
                    float m = this.mask[c]
                        * (this.playing.priority < CAST && c >= ringArm && c < ringArm + 3 ? 1.0F - this.planted : 1.0F);
                    this.jolts.kick(c, kick.rate() * m);
                }
            }
            this.playing.kicked = Math.max(this.playing.kicked, t);
            // A finished gesture is cleared and any waiting request starts on the same tick, so
            // the hand is never left empty for a tick in between.
            if (this.playing.over(t)) {
                this.playing = null;
                this.outgoing = null;
                playWaiting(player);
            }
        }

        private void playWaiting(Player player) {
            Waiting w = this.waiting;
            if (w == null) return;
            this.waiting = null;
            // Play it late by how long it waited, unless it has waited past half its length.
            float late = w.lag() + (BearerPose.clock - w.askedAt());
            // Time spent waiting adds to the lag. With a 20-tick track and no lag, a request that
            // waited 6 ticks starts 6 ticks in, because a lag above 4 skips straight there. A
            // request that waited 12 ticks reaches half the length and is dropped.
            if (late < 0.5F * w.track().length()) play(player, w.track(), w.id(), w.priority(), late, w.aimer());
        }

        /** Recomputes how free each channel is: asleep, carried (flight, swimming, gliding,
         * riding) and walking each take channels away from gestures. */
        private void mask(Player player) {
            System.arraycopy(this.mask, 0, this.maskBefore, 0, CHANNELS);
            this.planted_before = this.planted;
            float awake = player.isSleeping() ? 0.0F : 1.0F;
            FlightPose flight = FlightPose.of(player);
            float carried = Math.max(flight != null ? flight.blend(1.0F) : 0.0F, player.getSwimAmount(1.0F));
            // Elytra flight and riding count as fully carried, whatever the flight blend or swim
            // amount say.
            if (player.isFallFlying() || player.isPassenger()) carried = 1.0F;
            float free = awake * (1.0F - carried);
            boolean walking = this.onGround && Math.sqrt(this.dx * this.dx + this.dz * this.dz) > WALK_SPEED;
            float sway = free * (walking ? WALKING_SWAY : 1.0F);
            for (int c = 0; c < CHANNELS; c++) {
                float target;
                // Torso bends follow sway, which falls to 0.4 of free while walking. Bank, axis
                // and the torso turn follow free. Legs are fully held while walking. The head and
                // arms follow only whether the player is awake.
                if (c == LEAN || c == DROP || c == BEND || c == TWIST) target = sway;
                else if (c == BANK || c == AXIS || c == TORSO) target = free;
                else if (c >= RIGHT_LEG && c < TORSO) target = walking ? 0f : free;
                else target = awake;
                // Each tick covers 35% of the remaining gap, so a rise from 0 toward 1 reads 0.35,
                // then 0.5775, and so on.
                this.mask[c] = this.maskSet ? this.mask[c] + (target - this.mask[c]) * MASK_RATE : target;
            }
            float plantedTarget = Landings.heroic(player) ? 1f : 0f;
            this.planted = this.maskSet ? this.planted + (plantedTarget - this.planted) * MASK_RATE : plantedTarget;
            // On the first tick the mask snaps to its targets and copies them into the previous
            // values, so rendering does not ease in from all zeros.
            if (!this.maskSet) {
                System.arraycopy(this.mask, 0, this.maskBefore, 0, CHANNELS);
                this.planted_before = this.planted;
                this.maskSet = true;
            }
        }

        /** Measures the player's motion over the last tick. */
        private void move(Player player) {
            this.wasOnGround = this.onGround;
            this.onGround = player.onGround();
            // 3600 below is TELEPORT squared. A step longer than 60 blocks counts as no motion.
            double dx = player.getX() - player.xo;
            double dy = player.getY() - player.yo;
            double dz = player.getZ() - player.zo;
            // A step this large is a teleport, not motion.
            if (dx * dx + dy * dy + dz * dz > 3600.0D) dx = dy = dz = 0.0D;
            // The fall and drift speeds are written only while airborne, so after landing they
            // hold the values from the last airborne tick.
            if (!this.onGround) {
                this.fallSpeed = (float)Math.max(0.0D, -dy);
                this.driftSpeed = (float)Math.sqrt(dx * dx + dz * dz);
            }
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            float yaw = player.yBodyRot * Mth.DEG_TO_RAD;
            float sin = Mth.sin(yaw);
            float cos = Mth.cos(yaw);
            // The body's facing is (-sin yaw, cos yaw), so forward is the step along it and right
            // is the step across it.
            this.forward = (float)(-dx * sin + dz * cos);
            this.right = (float)-(dx * cos + dz * sin);
            this.up = (float)dy;
            this.speed = Mth.lerp(0.35F, this.speed, (float)Math.sqrt(dx * dx + dy * dy + dz * dz));
            this.airTicks = this.onGround ? 0 : this.airTicks + 1;
            this.groundTicks = this.onGround ? this.groundTicks + 1 : 0;
        }
    }

    /** Which channels blend from the game's own angles rather than from rest. */
    private static final boolean[] OWN = new boolean[CHANNELS];
    /** The rest pose; the chest pivot height is its only non-zero entry. */
    private static final float[] REST = new float[CHANNELS];

    static {
        OWN[BEND] = true;
        OWN[TORSO] = true;
        for (int limb : new int[]{RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG}) {
            for (int axis = 0; axis < 3; axis++) OWN[limb + axis] = true;
        }
        REST[PIVOT] = CHEST;
    }
    /** Every stance, in order of answer. */
    private static final List<Layer> LAYERS = List.of(
        FlightPose.LAYER, RideStance.LAYER, Landings.LAYER, Launches.LAYER, Calling.LAYER, RingGestures.LAYER, GripStance.LAYER);
    private static final Int2ObjectMap<Body> BODIES = new Int2ObjectOpenHashMap<>();
    private static final PoseBlend BLEND = new PoseBlend(CHANNELS);
    private static final float[] TARGET = new float[CHANNELS];
    private static final float[] COVER = new float[CHANNELS];
    /** What the layers add this frame on top of the sprung pose. */
    private static final float[] ADD = new float[CHANNELS];
    private static final float[] TREMBLE = new float[CHANNELS];
    /** All-zero target for the jolt springs. */
    private static final float[] NOTHING = new float[CHANNELS];
    private static final float[] MOVED = new float[9];
    private static final float[] SPINE = new float[9];
    /** {@code x/z scale, y scale, yaw} of the fold. */
    private static final float[] FOLD = new float[3];
    /** Which players were present this tick. */
    private static final IntSet SEEN = new IntOpenHashSet();
    private static final Quaternionf TURN = new Quaternionf();
    @Nullable private static Player renderingPlayer;
    private static float renderPartialTick;
    private static long clock;

    /** The entity whose torso was last moved by {@link #poseModel}, or {@code -1}. */
    private static int torsoEntityId = -1;
    private static final float[] TORSO_DELTA = new float[5];

    /** Share of the torso bend a draped item does not follow. */
    private static final float CAPE_DRAPE = 0.25F;

    /** How many ticks a recorded arm pose stays valid for {@link #getDrawnArm}. */
    private static final int DRAWN_ARM_MAX_AGE = 2;

    /** Client tick counter, advanced only while a world is loaded and not paused. */
    public static long clock() { return clock; }

    @Nullable
    public static Body of(Player player) { return BODIES.get(player.getId()); }

    public static Body body(Player player) {
        Body body = BODIES.get(player.getId());
        if (body == null) BODIES.put(player.getId(), body = new Body(player));
        return body;
    }

    /** Aims at a world point from the player's interpolated eye. */
    public static void aimAt(Player player, float partialTick, Vec3 target, GestureTrack.Aim out) {
        aimAt(player, partialTick, target.x, target.y, target.z, out);
    }

    public static void aimAt(Player player, float partialTick,
                      double tx, double ty, double tz, GestureTrack.Aim out) {
        double px = Mth.lerp(partialTick, player.xo, player.getX());
        double py = Mth.lerp(partialTick, player.yo, player.getY()) + player.getEyeHeight();
        double pz = Mth.lerp(partialTick, player.zo, player.getZ());
        aim(tx - px, ty - py, tz - pz,
            Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot), out);
    }

    /** Yaw relative to the body and pitch, in radians, toward a direction. */
    public static void aim(double dx, double dy, double dz, float bodyYaw, GestureTrack.Aim out) {
        // atan2 gives degrees from +X, and subtracting 90 converts that to the game's yaw, where 0
        // faces +Z. A direction of (0, 0, 1) gives 0.
        float yaw = (float)(Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        out.yaw = Mth.wrapDegrees(yaw - bodyYaw) * Mth.DEG_TO_RAD;
        // Upward targets give a negative pitch, matching the game's view pitch.
        out.pitch = (float)-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz));
    }

    /** View pitch in radians. */
    public static float lookPitch(Player player, float partialTick) {
        return player.getViewXRot(partialTick) * Mth.DEG_TO_RAD;
    }

    /** Head yaw relative to the body, wrapped, in radians. */
    public static float lookYaw(Player player, float partialTick) {
        // The yaw is wrapped to [-180, 180) degrees before conversion, so a body turned across the
        // seam does not yield a full-circle offset.
        return Mth.wrapDegrees(Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot)
            - Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot)) * Mth.DEG_TO_RAD;
    }

    @SubscribeEvent
    static void onClientTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && !mc.isPaused()) {
            // The clock advances before the Post handler ticks the bodies, so every body tick sees
            // the new clock. Pausing freezes it.
            clock++;
        }
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        if (mc.isPaused()) return;
        SEEN.clear();
        for (Player player : mc.level.players()) {
            Body body = BODIES.get(player.getId());
            if (body == null) {
                // Bodies are created only for players some layer wants. Existing ones keep ticking
                // until they have been idle for IDLE_KEEP_TICKS.
                if (!wanted(player)) continue;
                BODIES.put(player.getId(), body = new Body(player));
            }
            SEEN.add(player.getId());
            tick(player, body);
            body.idle = !wanted(player) && !hasActivePose(body) ? body.idle + 1 : 0;
        }

        // Drop bodies of players who are gone or have been idle long enough.
        var it = BODIES.int2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            if (!SEEN.contains(entry.getIntKey()) || entry.getValue().idle >= IDLE_KEEP_TICKS) {
                // Layers let go of their per-player state before the body is removed.
                for (Layer layer : LAYERS) layer.forget(entry.getIntKey());
                it.remove();
            }
        }
    }

    private static boolean hasActivePose(Body body) {
        if (body.busy()) return true;
        for (int i = 0; i < CHANNELS; i++) {
            // Owned channels are not compared with REST, because their rest is the game's own
            // angle.
            if (body.cover.value(i) > 0.002F || Math.abs(body.pose.value(i) - REST[i]) > 0.002F && !OWN[i]) return true;
        }
        return false;
    }

    private static boolean wanted(Player player) {
        for (Layer layer : LAYERS) if (layer.wants(player)) return true;
        return false;
    }

    private static void tick(Player player, Body body) {
        body.move(player);
        // The default tunings are restored every tick before the layers run, so a tuneSprings call
        // from a layer's pose lasts only that tick.
        body.settle();

        BLEND.clear();
        for (Layer layer : LAYERS) layer.pose(player, body, BLEND);

        for (int i = 0; i < CHANNELS; i++) {
            // Owned channels blend from the game's angle. Other channels fill any uncovered share
            // with the rest pose, so with no coverage the pivot target is CHEST, 1.05.
            TARGET[i] = OWN[i] ? BLEND.value(i, body.own[i]) : BLEND.laid(i) + (1.0F - BLEND.coverage(i)) * REST[i];
            COVER[i] = BLEND.coverage(i);
        }

        body.pose.tick(TARGET);
        body.cover.tick(COVER);

        body.tickGestures(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        renderingPlayer = event.getEntity();
        renderPartialTick = event.getPartialTick();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        renderingPlayer = null;
    }

    @SubscribeEvent
    static void onRenderHand(RenderHandEvent event) {
        // Hand rendering is not a posed player, so the arms drawn in first person stay untouched.
        renderingPlayer = null;
    }

    /** Applies the body's lean, bank, drop and twist (and any fold) to the player's pose stack. */
    public static void rotateBody(Player player, PoseStack poseStack, float partialTick) {
        Body body = BODIES.get(player.getId());
        if (body == null) return;
        body.frame(player, partialTick);
        addFlourish(player, body, partialTick);
        float lean = body.finish(LEAN, body.drawn(LEAN, partialTick) + ADD[LEAN], 1.0F, 0.0F);
        float bank = body.finish(BANK, body.drawn(BANK, partialTick) + ADD[BANK], 1.0F, 0.0F)
            + FlightPose.rolled(player, partialTick);
        float axis = body.finish(AXIS, body.drawn(AXIS, partialTick), 1.0F, 0.0F);
        float drop = body.finish(DROP, body.drawn(DROP, partialTick) + ADD[DROP], 1.0F, 0.0F);
        float twist = body.finish(TWIST, body.drawn(TWIST, partialTick) + ADD[TWIST], 1.0F, 0.0F);
        float pivot = body.drawn(PIVOT, partialTick);
        boolean folds = PackPasses.folds(RingRenderer.inWorldPass(), IrisCompat.renderingShadows()) && fold(player, body, partialTick);
        body.drawnTurns[0] = lean;
        body.drawnTurns[1] = bank;
        body.drawnTurns[2] = axis;
        body.drawnTurns[3] = drop;
        body.drawnTurns[4] = twist;
        body.drawnTurns[5] = pivot;
        float scale = player.getScale();
        // The axis is not part of this test, so an axis value alone turns nothing. The drawn turns
        // above are recorded either way.
        if (Math.abs(lean) + Math.abs(bank) + Math.abs(drop) + Math.abs(twist) >= 1.0e-5F) {
            // Rotate about the pivot, lowered by the drop.
            poseStack.translate(0.0F, pivot - drop, 0.0F);
            // The stack is lifted to the chest pivot lowered by the drop, turned, and lowered by
            // the full pivot. With scale 1, pivot 1.05 and drop 0.1, the model's 1.05 height ends
            // up at 0.95 in the parent, and the turn happens about that point.
            poseStack.mulPose(BodyFrame.turn(twist, bank, axis, lean, TURN));
            poseStack.translate(0.0F, -pivot, 0.0F);
        }
        if (folds) {
            poseStack.translate(0.0F, FOLD_PIVOT_Y * scale, 0.0F);
            if (FOLD[2] != 0.0F) poseStack.mulPose(Axis.YP.rotation(FOLD[2]));
            // The floor of 1e-3 keeps the scale matrix invertible when a layer folds the body
            // flat. X and Z share one factor.
            poseStack.scale(Math.max(FOLD[0], 1.0e-3F), Math.max(FOLD[1], 1.0e-3F),
                            Math.max(FOLD[0], 1.0e-3F));
            poseStack.translate(0.0F, -FOLD_PIVOT_Y * scale, 0.0F);
        }
    }

    private static void addFlourish(Player player, Body body, float partialTick) {
        Arrays.fill(ADD, 0.0F);
        Arrays.fill(TREMBLE, 0.0F);
        for (Layer layer : LAYERS) {
            layer.addFlourish(player, body, partialTick, ADD);
            layer.tremble(player, body, partialTick, TREMBLE);
        }
    }

    /** Resets the fold and lets every layer write to it; true if any layer folds. */
    private static boolean fold(Player player, Body body, float partialTick) {
        FOLD[1] = 1.0F;
        FOLD[0] = 1.0F;
        FOLD[2] = 0.0F;
        boolean folds = false;
        for (Layer layer : LAYERS) folds |= layer.fold(player, body, partialTick, FOLD);
        return folds;
    }

    public static int torsoEntityId() { return torsoEntityId; }

    public static float[] torsoDelta() { return TORSO_DELTA; }

    /** Moves things attached to the torso along with the last torso adjustment of this entity. */
    public static void followTorso(PoseStack poseStack, Entity entity, boolean drapes) {
        if (torsoEntityId != entity.getId()) return;
        float[] d = TORSO_DELTA;
        // The offset is stored in model units, sixteen to a block. The turn is applied before the
        // bend, and a draped item follows only 75% of the bend.
        poseStack.translate(d[0] / 16.0F, d[1] / 16.0F, d[2] / 16.0F);
        if (d[4] != 0.0F) poseStack.mulPose(Axis.YP.rotation(d[4]));
        if (d[3] != 0.0F) poseStack.mulPose(Axis.XP.rotation(d[3] * (drapes ? 1.0F - CAPE_DRAPE : 1.0F)));
    }

    /** Whether this entity is the player currently rendered and has a body or carries a lantern. */
    public static boolean poses(LivingEntity entity) {
        return entity == renderingPlayer && entity instanceof Player player
            && (BODIES.containsKey(player.getId()) || CarriedLantern.carrying(player));
    }

    /** Whether the body is currently posing the player at all. */
    public static boolean posing(Player player, float partialTick) {
        Body body = BODIES.get(player.getId());
        if (body == null) return false;
        if (body.busy()) return true;
        for (int i = 0; i < CHANNELS; i++) if (body.covered(i, partialTick) > POSING) return true;
        return false;
    }

    /** Poses the model of the player being rendered: limbs, torso and head. */
    public static void poseModel(HumanoidModel<?> model, LivingEntity entity) {
        // The torso entity is reset on every call, so followTorso never applies a stale delta to
        // another entity.
        torsoEntityId = -1;
        if (entity != renderingPlayer || !(entity instanceof Player player)) return;

        CarriedLanternRenderer.poseArm(model, player);

        Body body = BODIES.get(entity.getId());
        if (body == null) return;
        float pt = renderPartialTick;

        // The game's own angles, captured before any are overwritten.
        body.own[BEND] = model.body.xRot;
        // This must happen before the limb, torso and head code below overwrite these model parts.
        body.own[TORSO] = model.body.yRot;
        own(body, RIGHT_ARM, model.rightArm);
        own(body, LEFT_ARM, model.leftArm);
        own(body, RIGHT_LEG, model.rightLeg);
        own(body, LEFT_LEG, model.leftLeg);
        body.drawn = true;
        body.frame(player, pt);
        addFlourish(player, body, pt);

        float freeRight = free(player, HumanoidArm.RIGHT, model.rightArmPose);
        float freeLeft = free(player, HumanoidArm.LEFT, model.leftArmPose);

        float turn = turn(model, body, pt);
        // The arms' bearing is offset against the torso turn, since torso() later adds that turn
        // to the arm yaw.
        limb(body, RIGHT_ARM, model.rightArm, pt, freeRight, -turn);
        limb(body, LEFT_ARM, model.leftArm, pt, freeLeft, -turn);
        limb(body, RIGHT_LEG, model.rightLeg, pt, 1.0F, 0.0F);
        limb(body, LEFT_LEG, model.leftLeg, pt, 1.0F, 0.0F);

        if (torso(model, body, pt, turn)) torsoEntityId = player.getId();

        float lean = body.finish(LEAN, body.drawn(LEAN, pt) + ADD[LEAN], 1.0F, 0.0F);
        float twist = body.finish(TWIST, body.drawn(TWIST, pt) + ADD[TWIST], 1.0F, 0.0F);
        float nod = body.finish(HEAD_X, body.drawn(HEAD_X, pt) + ADD[HEAD_X], 1.0F, 0.0F);
        model.head.xRot = headPitch(model.head.xRot, lean, nod, FlightPose.soarAmount(player, pt));
        // The head yaw bearing is shifted against the twist, so an aimed head stays on target
        // while the body twists.
        model.head.yRot += body.finish(HEAD_Y, body.drawn(HEAD_Y, pt) + ADD[HEAD_Y], 1.0F, -twist);
        model.head.zRot += body.drawn(HEAD_Z, pt) + ADD[HEAD_Z];
        model.hat.copyFrom(model.head);

        recordDrawn(body.drawnArms, 0, model.rightArm);
        recordDrawn(body.drawnArms, 6, model.leftArm);
        // getDrawnArm trusts these values only within DRAWN_ARM_MAX_AGE ticks of this clock.
        body.armsDrawnAt = clock;
    }

    private static void recordDrawn(float[] arms, int at, ModelPart part) {
        arms[at] = part.x;
        arms[at + 1] = part.y;
        arms[at + 2] = part.z;
        arms[at + 3] = part.xRot;
        arms[at + 4] = part.yRot;
        arms[at + 5] = part.zRot;
    }

    /**
     * The player's arm as last drawn (position and rotation) and the body turns it was drawn
     * through. If the arm was not drawn recently, a hanging arm at the body's rest angles is
     * reported instead. False only when the player has no body.
     */
    public static boolean getDrawnArm(Player player, HumanoidArm arm, float[] out, float[] turns) {
        Body body = BODIES.get(player.getId());
        if (body == null) return false;
        int at = arm == HumanoidArm.RIGHT ? 0 : 6;
        // The out array takes 6 floats of position and rotation, and turns takes 6:
        // lean, bank, axis, drop, twist and pivot.
        if (clock - body.armsDrawnAt <= DRAWN_ARM_MAX_AGE) {
            System.arraycopy(body.drawnArms, at, out, 0, 6);
            System.arraycopy(body.drawnTurns, 0, turns, 0, 6);
            return true;
        }
        Hands.hanging(arm, player.isCrouching(), out);
        int limb = arm == HumanoidArm.RIGHT ? RIGHT_ARM : LEFT_ARM;
        for (int axis = 0; axis < 3; axis++) out[3 + axis] = body.rest(limb + axis);
        turns[0] = body.pose.value(LEAN);
        turns[1] = body.pose.value(BANK);
        turns[2] = body.pose.value(AXIS);
        turns[3] = body.pose.value(DROP);
        turns[4] = body.pose.value(TWIST);
        turns[5] = body.pose.value(PIVOT);
        return true;
    }

    private static void own(Body body, int limb, ModelPart part) {
        body.own[limb + X] = part.xRot;
        body.own[limb + Y] = part.yRot;
        body.own[limb + Z] = part.zRot;
    }

    /** Blends and finishes the three rotation channels of one limb. */
    private static void limb(Body body, int limb, ModelPart part, float pt, float free, float yawShift) {
        for (int axis = 0; axis < 3; axis++) {
            int c = limb + axis;
            float covered = body.covered(c, pt) * free;
            float game = axis == X ? part.xRot
                       : axis == Y ? part.yRot
                       : part.zRot;
            // An uncovered channel with no flourish keeps the game's value exactly, so the
            // equality check below can skip the write.
            float pre = covered <= 0.0F && ADD[c] == 0.0F
                  ? game : Mth.lerp(covered, game, body.drawn(c, pt)) + ADD[c] * free;
            float value = body.finish(c, pre, free, yawShift);
            if (value == game) continue;
            if (axis == X) part.xRot = value;
            else if (axis == Y) part.yRot = value;
            else part.zRot = value;
        }
    }

    /** The torso turn this frame, softly limited to ±0.6 rad when it differs from the game's. */
    private static float turn(HumanoidModel<?> model, Body body, float pt) {
        float own = model.body.yRot;
        float covered = body.covered(TORSO, pt);
        float pre = covered <= 0.0F ? own : Mth.lerp(covered, own, body.drawn(TORSO, pt) + ADD[TORSO]);
        float turn = body.finish(TORSO, pre, 1.0F, 0.0F);
        // A turn that matches the game's is returned unclamped, leaving vanilla poses untouched.
        return turn == own ? own : within(turn, -MAX_TORSO_TURN, MAX_TORSO_TURN);
    }

    /**
     * Bends and turns the torso, moving head and arms with it, and records the change in
     * {@link #TORSO_DELTA}. False when the torso stays as the game posed it.
     */
    private static boolean torso(HumanoidModel<?> model, Body body, float pt, float turn) {
        float ownBend = model.body.xRot;
        float ownTurn = model.body.yRot;

        float covered = body.covered(BEND, pt);
        float pre = covered <= 0.0F ? ownBend : Mth.lerp(covered, ownBend, body.drawn(BEND, pt) + ADD[BEND]);
        float bend = body.finish(BEND, pre, 1.0F, 0.0F);

        // Below 1e-4 of change on both bend and turn, the torso counts as the game's own and
        // nothing is recorded.
        if (Math.abs(bend - ownBend) < 1.0e-4F && Math.abs(turn - ownTurn) < 1.0e-4F) return false;
        Spine.moved(ownBend, ownTurn, bend, turn, MOVED, SPINE);
        // TORSO_DELTA holds the body offset in model units (0-2), the bend change (3) and the turn
        // change (4).
        TORSO_DELTA[0] = MOVED[0];
        TORSO_DELTA[1] = MOVED[1];
        TORSO_DELTA[2] = MOVED[2];
        TORSO_DELTA[3] = bend - ownBend;
        TORSO_DELTA[4] = turn - ownTurn;
        model.body.xRot = bend;
        model.body.yRot = turn;
        model.body.x += MOVED[0];
        model.body.y += MOVED[1];
        model.body.z += MOVED[2];
        model.head.x += MOVED[0];
        model.head.y += MOVED[1];
        model.head.z += MOVED[2];
        model.rightArm.x += MOVED[3];
        model.rightArm.y += MOVED[4];
        model.rightArm.z += MOVED[5];
        model.leftArm.x += MOVED[6];
        model.leftArm.y += MOVED[7];
        model.leftArm.z += MOVED[8];
        model.rightArm.yRot += turn - ownTurn;
        model.leftArm.yRot += turn - ownTurn;
        return true;
    }

    /** How free an arm is for gestures: held actions own it, a swing frees it gradually. */
    private static float free(Player player, HumanoidArm arm, HumanoidModel.ArmPose pose) {
        // Two-handed poses other than EMPTY and ITEM hold the arm completely.
        if (pose != HumanoidModel.ArmPose.EMPTY && pose != HumanoidModel.ArmPose.ITEM && pose.isTwoHanded()) return 0.0F;
        if (pose == HumanoidModel.ArmPose.BLOCK || pose == HumanoidModel.ArmPose.SPYGLASS
            || pose == HumanoidModel.ArmPose.TOOT_HORN || pose == HumanoidModel.ArmPose.BRUSH
            || pose == HumanoidModel.ArmPose.THROW_SPEAR) return 0.0F;

        if (player.swinging) {
            HumanoidArm swinging = player.swingingArm == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
            // A swing frees the arm as 1 - sin(pi * progress). It reads 1 at the start and end of
            // the swing and 0 at the midpoint. At a quarter of the swing it reads 1 - 0.707 ≈
            // 0.29.
            if (swinging == arm) return 1.0F - Mth.sin(Mth.PI * Mth.clamp(player.getAttackAnim(renderPartialTick), 0.0F, 1.0F));
        }

        return 1.0F;
    }

    /** The head pitch after lean and nod, softly limited; soaring lowers the upper limit. */
    public static float headPitch(float own, float lean, float nod, float soar) {
        // The lean tips the head forward, so it is subtracted to keep the view level. The upper
        // bound moves by up to 0.3 while soaring.
        return within(own - lean + nod, -1.15F - 0.3F * soar, 0.9F);
    }

    /** Soft clamp: values within 0.3 of either bound are eased toward it with tanh. */
    public static float within(float value, float min, float max) {
        // Only the last 0.3 before each bound is softened, so values between min + 0.3 and max -
        // 0.3 pass unchanged. Because tanh stays below 1, the result never reaches a bound. With
        // max 0.6 the knee is at 0.3, and an input of 0.6 comes out as 0.3 + 0.3 * tanh(1) ≈
        // 0.528. The upper branch is checked first, which decides the result when the range is
        // narrower than 0.6.
        if (value > max - 0.3F) return max - 0.3F + 0.3F * (float)Math.tanh((value - (max - 0.3F)) / 0.3F);
        if (value < min + 0.3F) return min + 0.3F - 0.3F * (float)Math.tanh((min + 0.3F - value) / 0.3F);
        return value;
    }

    /** The strongest hold on the legs: their cover or the running gesture's weight. */
    public static float getLegHoldWeight(LivingEntity entity, float partialTick) {
        Body body = BODIES.get(entity.getId());
        if (body == null) return 0.0F;
        float held = Math.max(body.covered(RIGHT_LEG, partialTick), body.covered(LEFT_LEG, partialTick));
        // The gesture weight uses the gesture time captured by the last frame() call for this
        // body.
        return Math.max(held, Math.max(body.gestureWeight(RIGHT_LEG), body.gestureWeight(LEFT_LEG)));
    }

    /** Stable per-entity value in [-1, 1) from a mixed hash of the id. */
    public static float hash(int id) {
        // Multiply and xor-shift steps spread neighbouring entity ids across the whole int range,
        // so players with consecutive ids get unrelated values. The result is the same for an id
        // in every session.
        int h = id * 0x9E3779B9;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        // The top 24 bits give 0 to 16777215. Dividing by 2^23 maps that to [0, 2), and
        // subtracting 1 gives [-1, 1). For example, 0 gives -1 and 16777215 gives about
        // 0.99999988, so 1 is never reached.
        return (h >>> 8) / 8388608.0F - 1.0F;
    }

    /** Whether the player wears a ring; false if the attachment is absent. */
    public static boolean isRingWorn(Player player) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        return state != null && state.isWorn();
    }

    /** Forgets every body and tells the layers to do the same. */
    public static void clear() {
        // Each layer forgets every player before the map is emptied, matching the per-body removal
        // in onClientTick.
        for (var it = BODIES.int2ObjectEntrySet().iterator(); it.hasNext();) {
            var entry = it.next();
            for (Layer layer : LAYERS) layer.forget(entry.getIntKey());
        }
        BODIES.clear();
        renderingPlayer = null;
    }
}
