package io.github.priteto.createlanterns.client.anim;

import io.github.priteto.createlanterns.calling.RingSeeker;
import io.github.priteto.createlanterns.util.Ease;
import io.github.priteto.createlanterns.util.GestureTrack;
import io.github.priteto.createlanterns.util.PoseBlend;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Pose layer for a player who is being sought by a RingSeeker: the head follows
 * the seeker, the ring hand holds still while it is offered to, and the off hand
 * flinches when the seeker arrives.
 */
public final class Calling {

    /** Owns the bearer's body only while the seeker has something to say. */
    public static final BearerPose.Layer LAYER = new BearerPose.Layer() {
        // This stays active after the seeker is gone while the startle or leaving window is still
        // open.
        @Override
        public boolean wants(Player player) {
            Chosen chosen = CHOSEN.get(player.getId());
            return seeker(player) != null || (chosen != null && chosen.busy());
        }

        @Override
        public void pose(Player player, BearerPose.Body body, PoseBlend blend) {
            Calling.pose(player, body, blend);
        }

        @Override
        public void forget(int entityId) {
            CHOSEN.remove(entityId);
        }
    };

    /** Distance within which the head follows a seeking seeker. */
    static final double NOTICED = 12;
    /** His neck turns, it does not unscrew: cap on the followed yaw. */
    static final float MAX_FOLLOW_YAW = 1.22f;
    /** Highest the head looks up once the seeker is leaving or gone. */
    private static final float LEAVING_LOOK_UP = -0.9f;
    /**
     * Both windows are counted in BearerPose.clock() ticks.
     */
    private static final int LEAVING_TICKS = 50;
    private static final int STARTLED_TICKS = 8;

    /**
     * Keyed by the chosen player's id and rebuilt on each new clock tick.
     */
    private static final Int2ObjectMap<RingSeeker> SEEKERS = new Int2ObjectOpenHashMap<>();
    private static final it.unimi.dsi.fastutil.ints.Int2ObjectMap<Chosen> CHOSEN =
        new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();
    /**
     * Starts at MIN_VALUE so the first call always scans.
     */
    private static long foundAt = Long.MIN_VALUE;
    private static final GestureTrack.Aim AIM = new GestureTrack.Aim();
    /**
     * A quarter of MIN_VALUE, so now - NEVER stays a large positive gap, whereas now -
     * Long.MIN_VALUE would wrap negative for any positive now and read as recent.
     */
    private static final long NEVER = Long.MIN_VALUE / 4;

    private Calling() {
    }

    /**
     * Per-player memory across ticks: the last mode seen, when the seeker arrived and left, and
     * where it last stood.
     */
    private static final class Chosen {
        @Nullable
        RingSeeker.Mode mode;
        long arrivedAt = NEVER;
        /**
         * Kept after the seeker disappears so the head can keep facing where it was.
         */
        Vec3 last = Vec3.ZERO;
        long leftAt = NEVER;

        boolean busy() {
            long now = BearerPose.clock();
            return now - arrivedAt <= STARTLED_TICKS || now - leftAt <= LEAVING_TICKS;
        }
    }

    static @Nullable RingSeeker seeker(Player player) {
        find(player);
        return SEEKERS.get(player.getId());
    }

    /** Position of the seeker coming for this player, if any. */
    public static @Nullable Vec3 came(Player player) {
        RingSeeker seeker = seeker(player);
        return seeker == null ? null : seeker.position();
    }

    // Rescans the level once per clock tick; each chosen player keeps the nearest seeker.
    private static void find(Player player) {
        long now = BearerPose.clock();
        if (foundAt == now) {
            return;
        }
        foundAt = now;
        // One scan serves every player for this tick, since foundAt is shared.
        SEEKERS.clear();
        if (player.level() instanceof ClientLevel level) {
            for (Entity entity : level.entitiesForRendering()) {
                if (entity instanceof RingSeeker seeker
                        && !seeker.isRemoved() && seeker.chosenId() >= 0 && seeker.mode() != RingSeeker.Mode.WAITING) {
                    Entity chosen = level.getEntity(seeker.chosenId());
                    RingSeeker other = SEEKERS.get(seeker.chosenId());
                    // The stored seeker is kept unless the new one is strictly closer. Ties keep
                    // the first. If the chosen entity is not loaded, the later seeker wins.
                    if (chosen != null && other != null && !(seeker.distanceToSqr(chosen) < other.distanceToSqr(chosen))) {
                        continue;
                    }
                    SEEKERS.put(seeker.chosenId(), seeker);
                }
            }
        }
    }

    private static void pose(Player player, BearerPose.Body body, PoseBlend blend) {
        RingSeeker seeker = seeker(player);
        Chosen chosen = CHOSEN.computeIfAbsent(player.getId(), id -> new Chosen());
        long now = BearerPose.clock();
        // ring is the main arm's part index, and in flips the sideways sign for the other hand.
        int ring = player.getMainArm() == HumanoidArm.RIGHT ? 10 : 13;
        int other = ring == 10 ? 13 : 10;
        float in = other == 13 ? 1 : -1;
        RingSeeker.Mode mode = seeker == null ? null : seeker.mode();
        if (mode != chosen.mode) {
            // The startle fires only on a direct SEEKING to OFFERING change.
            if (mode == RingSeeker.Mode.OFFERING && chosen.mode == RingSeeker.Mode.SEEKING) {
                chosen.arrivedAt = now;
                body.jolt(2, -2.5f);
                body.jolt(5, 0.4f);
            }
            if (mode == RingSeeker.Mode.LEAVING) {
                chosen.leftAt = now;
            }
            chosen.mode = mode;
        }
        if (seeker != null) {
            chosen.last = seeker.position();
        }
        float followed = 0;
        if (mode == RingSeeker.Mode.SEEKING) {
            // mode is non-null here, so seeker is too. The ramp input 1 - distance / NOTICED is
            // 0.5 at 6 blocks.
            double distance = seeker.position().distanceTo(player.getEyePosition());
            followed = distance < NOTICED
                ? Ease.smoothstep(0, 1, (float) (1 - distance / NOTICED))
                : 0;
        } else if (mode == RingSeeker.Mode.OFFERING) {
            followed = 1;
            blend.over(ring + 0, -0.6f, 1);
        } else if (now - chosen.leftAt <= LEAVING_TICKS) {
            // The head lets go over the last ten ticks after the seeker leaves.
            followed = 1 - Ease.smoothstep(LEAVING_TICKS - 10, LEAVING_TICKS, now - chosen.leftAt);
        }
        if (followed > 0) {
            BearerPose.aimAt(player, 1, chosen.last, AIM);
            float pitch = AIM.pitch - BearerPose.lookPitch(player, 1);
            // Wrapped to ±π before clamping so the cap applies to the short way round.
            float yaw = net.minecraft.util.Mth.wrapDegrees((AIM.yaw - BearerPose.lookYaw(player, 1)) * (180 / (float) Math.PI)) * ((float) Math.PI / 180);
            if (mode == RingSeeker.Mode.LEAVING || seeker == null) {
                // Both values are absolute pitches, made relative to the current look pitch before
                // capping.
                pitch = Math.max(pitch, LEAVING_LOOK_UP - BearerPose.lookPitch(player, 1));
            }
            blend.over(8, pitch, followed);
            blend.over(9, net.minecraft.util.Mth.clamp(yaw, -MAX_FOLLOW_YAW, MAX_FOLLOW_YAW), followed);
        }
        // The off hand comes up briefly when the seeker arrives.
        if (now - chosen.arrivedAt <= STARTLED_TICKS) {
            // Full strength for the first 5 ticks, then fades out by tick 8.
            float up = 1 - Ease.smoothstep(STARTLED_TICKS - 3, STARTLED_TICKS, now - chosen.arrivedAt);
            blend.over(other + 0, -1.2f, up);
            blend.over(other + 1, 0.3f * in, up);
            blend.over(other + 2, 0, up);
        }
    }
}
