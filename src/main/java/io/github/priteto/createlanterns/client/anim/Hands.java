package io.github.priteto.createlanterns.client.anim;

import io.github.priteto.createlanterns.client.render.RingRenderer;
import io.github.priteto.createlanterns.registry.GLAttachments;

import java.util.Arrays;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * World-space points on a player's arms: the casting hand and the ring's gem,
 * following the drawn arm pose when there is one.
 */
public final class Hands {
    /**
     * Its sign is flipped for the left hand, mirroring the point across the arm.
     */
    static final float HAND_ACROSS = -1f;  // hand point across the arm, model px
    static final float HAND_DOWN = 10f;     // hand point down the arm, model px
    static final float MODEL_SCALE = 0.9375f;
    static final float MODEL_RAISED = 1.501f;

    /**
     * Scaled by the player's scale before being subtracted.
     */
    private static final double CROUCH_LOWER_AMOUNT = 0.125;

    // shoulder offsets of the hanging arm, in model px
    private static final float SHOULDER_OUT = 5f;
    private static final float SHOULDER_DOWN = 2f;
    private static final float CROUCHED_SHOULDER_DOWN = 5.2f;

    /**
     * These are shared scratch buffers, so the methods here are not reentrant and are meant for
     * one thread. Results are copied out into a new Vec3.
     */
    private static final float[] ARM = new float[6];
    private static final float[] TURNS = new float[6];
    private static final Matrix4f MATRIX = new Matrix4f();
    private static final Vector3f POINT = new Vector3f();
    private static final Vector3f GEM = new Vector3f();

    private Hands() {}

    /** Point of the given hand. */
    public static Vec3 hand(Player player, HumanoidArm side, float partialTick) {
        // The across offset is mirrored so both hands take the same point.
        return point(player, side, side == HumanoidArm.RIGHT ? HAND_ACROSS : -HAND_ACROSS,
                HAND_DOWN, 0f, partialTick);
    }

    /** Point of the ring's gem on the main hand. */
    public static Vec3 ring(Player player, float partialTick) {
        boolean leftHanded = player.getMainArm() == HumanoidArm.LEFT;
        boolean slim = player instanceof AbstractClientPlayer client
                && client.getSkin().model() == PlayerSkin.Model.SLIM;
        float lift = RingRenderer
                .lift(player, player.getExistingDataOrNull(GLAttachments.RING), leftHanded, partialTick);
        Vector3f gem = RingRenderer
                .signet(slim, leftHanded, 0, lift, GEM);
        // signet's offset is scaled by 16 into model px, because place divides by 16.
        return point(player, player.getMainArm(), gem.x() * 16f, gem.y() * 16f, gem.z() * 16f, partialTick);
    }

    /** World point of an arm-local offset (model px), using the drawn arm pose or
     *  the hanging pose. */
    public static Vec3 point(Player player, HumanoidArm side, float objectX, float objectY,
            float objectZ, float partialTick) {
        boolean crouching = player.isCrouching();
        // With no drawn arm, use the hanging arm, no body turns, and a pivot of 1.05, the same
        // default place uses.
        if (!BearerPose.getDrawnArm(player, side, ARM, TURNS)) {
            hanging(side, crouching, ARM);
            Arrays.fill(TURNS, 0f);
            TURNS[5] = 1.05f;
        }
        float scale = player.getScale();
        // rotLerp interpolates the body yaw across its wrap-around.
        place(Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot), scale, TURNS, ARM,
                objectX, objectY, objectZ, POINT);

        // interpolated position, lowered while crouching
        return new Vec3(Mth.lerp(partialTick, player.xo, player.getX()) + POINT.x,
                Mth.lerp(partialTick, player.yo, player.getY()) + POINT.y
                        - (crouching ? CROUCH_LOWER_AMOUNT * scale : 0.0),
                Mth.lerp(partialTick, player.zo, player.getZ()) + POINT.z);
    }

    /** Hanging arm pose: shoulder offset in model px, no rotation. */
    static void hanging(HumanoidArm side, boolean crouched, float[] out) {
        // The right shoulder sits at negative x in model space.
        out[0] = side == HumanoidArm.RIGHT ? -SHOULDER_OUT : SHOULDER_OUT;
        out[1] = crouched ? CROUCHED_SHOULDER_DOWN : SHOULDER_DOWN;
        out[2] = 0f;
        // Indices 3 to 5 are the arm's rotations, so the hanging arm is unrotated.
        out[5] = 0f; out[4] = 0f; out[3] = 0f;
    }

    /** Transforms an arm-local point (model px) to a world offset through the body
     *  turn, the body turns ({@code torso}: lean, bank, bank axis, drop, twist,
     *  pivot height) and the arm pose. */
    static Vector3f place(float yBodyRot, float scale, float[] torso, float[] arm,
            float px, float py, float pz, Vector3f out) {
        // identity resets the shared matrix from the last call.
        Matrix4f stack = MATRIX.identity();
        stack.scale(scale);
        // Turns the model to face the body yaw; a yaw of 0 gives a 180° turn.
        stack.rotateY((180f - yBodyRot) * Mth.DEG_TO_RAD);
        float lean = torso[0];
        float bank = torso[1];
        float axis = torso[2];
        float drop = torso[3];
        float twist = torso[4];
        float pivot = torso.length > 5 ? torso[5] : 1.05f;
        // body turns about the pivot, skipped when negligible
        if (Math.abs(lean) + Math.abs(bank) + Math.abs(drop) + Math.abs(twist) >= 1e-05f) {
            // Moving up to pivot - drop and later down by pivot leaves the body turned about the
            // pivot and lowered by drop * scale.
            stack.translate(0f, pivot - drop, 0f);
            if (twist != 0f) {
                stack.rotateY(-twist);
            }
            // The axis (0, -sin, -cos) always has unit length, so it can be passed to rotate as it
            // is.
            stack.rotate(bank, 0f, -Mth.sin(axis), -Mth.cos(axis));
            stack.rotateX(-lean);
            stack.translate(0f, -pivot, 0f);
        }
        // into model space
        stack.scale(-MODEL_SCALE, -MODEL_SCALE, MODEL_SCALE);
        stack.translate(0f, -MODEL_RAISED, 0f);
        // arm pose
        stack.translate(arm[0] / 16f, arm[1] / 16f, arm[2] / 16f);
        // The angles arm[3], arm[4] and arm[5] are about x, y and z.
        stack.rotateZYX(arm[5], arm[4], arm[3]);
        return stack.transformPosition(px / 16f, py / 16f, pz / 16f, out);
    }

}
