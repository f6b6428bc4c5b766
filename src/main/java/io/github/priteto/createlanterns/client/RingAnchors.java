package io.github.priteto.createlanterns.client;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.priteto.createlanterns.client.anim.BearerPose;
import io.github.priteto.createlanterns.client.anim.Hands;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.ring.RingState;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Where each worn Power Ring is, so effects can spawn from it.
 *
 * <ul>
 * <li>For the local player in first person, a view-space position sampled
 *     while the hand is drawn (or a resting estimate), mapped into world
 *     space through the camera.</li>
 * <li>For everyone else, the world-space position captured when the ring was
 *     last drawn, if that was within the last couple of frames.</li>
 * <li>Otherwise the {@link Hands} pose when the bearer has a
 *     {@link BearerPose}, or a positional {@linkplain #estimate estimate}.</li>
 * </ul>
 *
 * <p>Client-only and never saved. Stale entries are swept periodically;
 * {@link #clear} drops everything.</p>
 */
public final class RingAnchors {
    /**
     * A capture stores where the ring was and the frame it was taken in. Lookups ignore anything
     * more than two frames old.
     */
    private record Captured(Vec3 position, long frame) {
    }

    /**
     * Keyed by entity id. capture fills it while rendering, and position reads it.
     */
    private static final Int2ObjectMap<Captured> CAPTURED = new Int2ObjectOpenHashMap<>();
    /** The second ring's captured positions, kept apart from {@link #CAPTURED}. */
    private static final Int2ObjectMap<Captured> SECOND = new Int2ObjectOpenHashMap<>();

    /** Resting view-space position of the first-person ring, used until a sample arrives. */
    private static final Vector3f FIRST_PERSON_ESTIMATE = new Vector3f(0.74f, -0.340f, -0.94f);
    /** The last sampled view-space position of the first-person ring. */
    private static final Vector3f FIRST_PERSON = new Vector3f(FIRST_PERSON_ESTIMATE);

    /**
     * How long the first-person ring eases between the estimate and the
     * sampled position when the hand starts or stops being drawn.
     */
    private static final float GLIDE_SECONDS = 0.18F;
    private static final Vector3f GLIDE_FROM = new Vector3f(FIRST_PERSON_ESTIMATE);
    /**
     * Runs from 0 to 1. At 1 the ease is finished and the target is shown as is.
     */
    private static float glide = 1;
    private static boolean handDrawn;

    /** The frame the first-person ring was last sampled. */
    private static long firstPersonFrame = Long.MIN_VALUE;
    /**
     * Advanced only by nextFrame. Every staleness check measures against this counter, not game
     * ticks.
     */
    private static long frame;
    /** Wall clock, so the glide keeps its speed with the framerate. */
    private static long lastFrameNanos = Util.getNanos();

    /**
     * Starts at the focal length for a 70 degree field of view, 1 / tan(35°) ≈ 1.428. It is kept
     * until a usable projection is read.
     */
    private static float worldFocal = 1 / (float) Math.tan(Math.toRadians(70.0) / 2);

    private RingAnchors() {
    }

    /** Once per frame: advance the clock and the glide. */
    public static void nextFrame() {
        long now = Util.getNanos();
        // Clamped to 0.1 s so a long stall moves the glide at most 0.1 / 0.18 ≈ 0.56 of the way
        // instead of finishing it in one step.
        float seconds = Math.min(0.1F, (now - lastFrameNanos) / 1.0e9F);
        lastFrameNanos = now;

        // The hand counts as drawn if it was sampled within the last two frames. With a sample at
        // frame 10, frames 11 and 12 still count as drawn and frame 13 does not.
        boolean drawn = frame - firstPersonFrame <= 2;
        if (drawn != handDrawn) {
            // Start the ease from wherever the ring is currently shown, so it never jumps.
            GLIDE_FROM.set(shownFirstPerson());
            glide = 0;
            handDrawn = drawn;
        }
        // At 60 fps each frame adds about 0.0167 / 0.18 ≈ 0.093, so an ease takes about 11 frames.
        glide = Math.min(1, glide + seconds / GLIDE_SECONDS);

        // The focal length of the current projection, kept only while it is sane.
        float focal = RenderSystem.getProjectionMatrix().m11();
        // Zero, negative, NaN or infinite values are rejected, and the last good focal length
        // stays in use.
        if (focal > 0.01F && Float.isFinite(focal)) {
            worldFocal = focal;
        }

        frame++;

        // Sweeps every 256 frames. Entries not refreshed for 600 frames are dropped.
        if ((frame & 0xFF) == 0) {
            CAPTURED.int2ObjectEntrySet().removeIf(e -> frame - e.getValue().frame() > 600);
            SECOND.int2ObjectEntrySet().removeIf(e -> frame - e.getValue().frame() > 600);
        }
    }

    /** Where the first-person ring is to be shown this frame, in view space. */
    private static Vector3f shownFirstPerson() {
        // A fresh copy, because firstPerson scales and rotates the result in place. Without the
        // copy that would corrupt FIRST_PERSON or the estimate.
        Vector3f target = new Vector3f(handDrawn ? FIRST_PERSON : FIRST_PERSON_ESTIMATE);
        if (glide >= 1) {
            return target;
        }
        // glide 0.5 gives k = 0.5, and glide 0.25 gives k = 0.15625. The curve starts and ends
        // slowly.
        float k = glide * glide * (3 - 2 * glide); // smoothstep
        return new Vector3f(GLIDE_FROM).lerp(target, k);
    }

    /** Captures where a ring currently is, in world space. */
    public static void capture(int entityId, Vec3 worldPosition) {
        CAPTURED.put(entityId, new Captured(worldPosition, frame));
    }

    /** Records where the first-person ring sits, in view space. */
    public static void captureFirstPerson(Vector3f viewPosition) {
        FIRST_PERSON.set(viewPosition);
        firstPersonFrame = frame;
    }

    /** Records where the second ring is, in world space. */
    public static void captureSecond(int entityId, Vec3 worldPosition) {
        SECOND.put(entityId, new Captured(worldPosition, frame));
    }

    /**
     * Where the second ring is. Uses the recent capture unless the player is
     * the local first-person camera; otherwise falls back to {@link #position}.
     */
    public static Vec3 second(Player player, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // This is the same first-person test as in position. In first person the second-ring
        // capture is bypassed.
        boolean firstPerson = player == mc.player
                && mc.getCameraEntity() == player
                && mc.options.getCameraType().isFirstPerson()
                && !mc.gameRenderer.getMainCamera().isDetached();
        Captured captured = SECOND.get(player.getId());
        if (!firstPerson && captured != null && frame - captured.frame() <= 2) {
            return captured.position();
        }
        return position(player, partialTick);
    }

    /**
     * Where the player's ring is, best guess:
     *
     * <ul>
     * <li><b>Local player in first person:</b> the sampled view-space pose.</li>
     * <li><b>Captured within the last two frames:</b> that position.</li>
     * <li><b>Bearer with a pose:</b> the {@link Hands} ring position.</li>
     * <li><b>Otherwise:</b> the positional {@link #estimate}.</li>
     * </ul>
     */
    public static Vec3 position(Player player, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (player == mc.player
                && mc.getCameraEntity() == player
                && mc.options.getCameraType().isFirstPerson()
                && !mc.gameRenderer.getMainCamera().isDetached()) {
            // In first person the view-space sample always wins over any world-space capture.
            return firstPerson(mc.gameRenderer.getMainCamera());
        }

        Captured captured = CAPTURED.get(player.getId());
        if (captured != null && frame - captured.frame() <= 2) {
            return captured.position();
        }

        if (BearerPose.of(player) != null) {
            return Hands.ring(player, partialTick);
        }

        return estimate(player, partialTick);
    }

    /** First person: the shown view-space position, mapped into world space. */
    private static Vec3 firstPerson(Camera camera) {
        Vector3f view = shownFirstPerson();
        // Rescale the sideways offsets from the 70 degree reference FOV to the
        // current focal length, then rotate by the camera.
        float k = (float) (1 / worldFocal / Math.tan(Math.toRadians(70.0) / 2));
        view.mul(k, k, 1);
        view.rotate(camera.rotation());
        return camera.getPosition().add(view.x(), view.y(), view.z());
    }

    /**
     * Where a player's ring should sit without a drawn model: offset from the
     * body by its yaw and main arm, rising forward as the ring charges and
     * dropping while crouching.
     */
    public static Vec3 estimate(Player player, float partialTick) {
        float yaw = Mth.lerp(partialTick, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;

        // The forward vector for Minecraft yaw is (−sin, cos). The (rx, rz) vector below is the
        // body's right side: at yaw 0 forward is +Z and right is −X.
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        double rx = -Mth.cos(yaw);
        double rz = -Mth.sin(yaw);

        // Flips the sideways offset onto the main arm: +1 for right-handed, −1 for left-handed.
        double side = player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        float raised = state != null && state.isWorn()
                ? RingVisuals.of(player).charge(partialTick)
                : 0;

        // At raised 0: forward 0.02, height 0.72, lateral 0.38. At raised 1: 0.62, 1.32, 0.30.
        // Half charged gives 0.32, 1.02, 0.34.
        double forward = Mth.lerp(raised, 0.02, 0.62);
        double height = Mth.lerp(raised, 0.72, 1.32);
        double lateral = Mth.lerp(raised, 0.38, 0.30);
        if (player.isCrouching()) {
            height -= 0.28;
        }

        Vec3 base = player.getPosition(partialTick);
        return base.add(fx * forward + rx * lateral * side,
                height,
                fz * forward + rz * lateral * side);
    }

    /**
     * Drops world captures only. The first-person sample and the glide state are kept.
     */
    public static void clear() {
        CAPTURED.clear();
        SECOND.clear();
    }
}
