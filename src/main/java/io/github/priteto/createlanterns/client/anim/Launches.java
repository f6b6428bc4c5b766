package io.github.priteto.createlanterns.client.anim;

import io.github.priteto.createlanterns.client.flight.FlightPose;
import io.github.priteto.createlanterns.util.PoseBlend;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The pose a bearer strikes on a launch: a throw with the main arm, or a short brace when the launch
 * comes while falling or just after leaving a ride.
 *
 * <p>Keyed by entity id and applied through {@link BearerPose} as a layer.
 */
public final class Launches {
    public static final BearerPose.Layer LAYER = new BearerPose.Layer() {
        @Override public boolean wants(Player player) {
            return LAUNCHES.containsKey(player.getId());
        }

        @Override public void pose(Player player, BearerPose.Body body, PoseBlend blend) {
            Launches.pose(player, body, blend);
        }

        @Override public void forget(int entityId) {
            LAUNCHES.remove(entityId);
        }
    };

    // Ticks at full weight, then ticks fading out.
    private static final int LAUNCH_HOLD = 9;
    private static final int LAUNCH_FADE = 10;
    private static final int CATCH_HOLD = 5;
    private static final int CATCH_FADE = 9;
    private static final int GATHER_TICKS = 2;       // ticks before a throw starts to release

    private static final Int2ObjectMap<Launch> LAUNCHES = new Int2ObjectOpenHashMap<>();

    private Launches() {}

    private static final class Launch {
        final boolean caught;
        final int serial;
        int age;

        Launch(boolean caught, int serial) {
            this.caught = caught;
            this.serial = serial;
        }
    }

    // Counts launches so each one gets its own serial.
    private static int launchCount;

    /**
     * Where this player is in their launch, or null. {@code serial} identifies the launch; {@code since}
     * is ticks plus partial tick since it began.
     */
    @Nullable
    public static Moment moment(Player player, float partialTick) {
        Launch launch = LAUNCHES.get(player.getId());
        // Before the first pose call age is 0, so since runs from -1 to 0 until the layer has
        // drawn once. After that it counts from 0.
        return launch == null ? null : new Moment(launch.serial, launch.caught, (launch.age - 1) + partialTick);
    }

    public record Moment(int serial, boolean caught, float since) {}

    public static void onLaunch(Player player) {
        FlightPose flight = FlightPose.of(player);
        // Caught when falling, or when just off a ride and not standing on a deck.
        boolean caught = (flight != null && flight.fall(1f) > 0.3f) || (RideStance.hasRiddenRecently(player) && !RideStance.isAboardDeck(player));
        // A new launch replaces any earlier one for the same player and restarts it at age 0 under
        // a fresh serial.
        LAUNCHES.put(player.getId(), new Launch(caught, ++launchCount));
        // A caught launch jolts the body.
        BearerPose.Body body = BearerPose.of(player);
        if (body != null && caught) {
            body.kick(2, -7f);
        }
    }

    /**
     * Shared by every player and every call. The highest channel written is 22.
     */
    private static final float[] POSE = new float[23];

    private static void pose(Player player, BearerPose.Body body, PoseBlend blend) {
        Launch launch = LAUNCHES.get(player.getId());
        if (launch == null) return;
        // Post-increment: this call draws with the old age, and each pose call advances the launch
        // by one.
        int age = launch.age++;
        int hold = launch.caught ? CATCH_HOLD : LAUNCH_HOLD;
        int fade = launch.caught ? CATCH_FADE : LAUNCH_FADE;
        // Thrown launches draw ages 0..18 (9 + 10) and caught ones ages 0..13 (5 + 9). The record
        // is then dropped here rather than in forget.
        if (age >= hold + fade) {
            LAUNCHES.remove(player.getId());
            return;
        }
        // Example for a throw at age 14: w = 1 - (14 - 9) / 10 = 0.5.
        float w = age < hold ? 1f : 1f - (age - hold) / (float) fade;

        // The ring arm is the main arm; 10 and 13 start the right and left arm's x, y, z channels.
        HumanoidArm ringArm = player.getMainArm();
        int ring = ringArm == HumanoidArm.RIGHT ? 10 : 13;
        int other = ring == 10 ? 13 : 10;
        // Mirrors the z channel so "out" points away from the body on either side.
        float ringOut = ring == 10 ? 1f : -1f;
        float otherOut = -ringOut;

        // Cleared so channels set by the other branch or another player read 0.
        Arrays.fill(POSE, 0f);

        if (launch.caught) {
            // Caught: a short brace with both arms.
            POSE[8] = -0.15f;
            POSE[ring + 0] = 0.15f; POSE[ring + 2] = 0.42f * ringOut;
            POSE[other + 0] = 0.12f; POSE[other + 2] = 0.45f * otherOut;
            POSE[16] = 0.10f;
            POSE[19] = -0.04f;
            blend.over(POSE, 2, 5, w);
            blend.over(POSE, 8, 9, w);
            blend.over(POSE, 10, 22,        w);
            // Spring tuning applies only at ages 0..2.
            if (age <= GATHER_TICKS) body.tuneSprings(10, 22, 260f, 0.6f);
            return;
        }

        // Thrown: the ring arm swings from its wind-up into the throw as the release eases in.
        float release = Mth.clamp((age - GATHER_TICKS) / 3f, 0f, 1f);
        // Release stays 0 through age 2 and reaches 1 at age 5. Midway at 0.5 the smoothstep gives
        // 0.5 * 0.5 * (3 - 1) = 0.5.
        release *= release * (3f - 2f * release); // smoothstep
        POSE[8]       = Mth.lerp(release,  0.25f, -0.40f);
        POSE[7]      = Mth.lerp(release,  0.40f, -0.08f);
        POSE[ring + 0]      = Mth.lerp(release,  0.35f, -2.95f);
        POSE[ring + 2]      = Mth.lerp(release,  0.20f,  0.12f) * ringOut;
        POSE[other + 0]            = Mth.lerp(release,  0.40f,  0.22f);
        POSE[other + 2]            = 0.10f * otherOut;
        POSE[16]          = Mth.lerp(release, -0.80f,  0.10f);
        POSE[19] = Mth.lerp(release, -0.75f,  0.06f);
        POSE[18]      = 0.02f;
        POSE[21]      = -0.02f;

        blend.over(POSE, 2, 5, w);
        blend.over(7, POSE[7], w);
        blend.over(POSE, 8, 9, w);
        blend.over(POSE, 10, 22,        w);
        // Tuned at ages 2..5. The upper bound is CATCH_HOLD even on a throw.
        if (age >= GATHER_TICKS && age <= CATCH_HOLD) body.tuneSprings(10, 22, 240f, 0.65f);
    }
}
