package io.github.priteto.createlanterns.client.anim;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Maps model-space pixel positions into body and world space through the cached turn and facing
 * rotations.
 */
public final class BodyFrame {
    public static final float PIXEL = 0.0625f;
    // The scale Minecraft gives every model piece before it touches any vertex.
    public static final float PLAYER_SCALE = 0.9375f;
    /**
     * Model y grows downward, so this offset flips it: y = 12 px gives (0.75 - 1.501) * -0.9375,
     * about 0.704 blocks.
     */
    public static final float MODEL_Y_OFFSET = 1.501f;
    /**
     * 12 px * PIXEL * PLAYER_SCALE = 0.75 * 0.9375 = 0.703125.
     */
    public static final float LEG = 0.703125f;
    public static final float SHOULDER_X = -5.0f;
    public static final float SHOULDER_Y = 2.0f;
    public static final float HIP_X = -1.9f;
    public static final float HIP_Y = 12.0f;

    public float yaw;
    public float scale = 1;
    public float pivot = 1.05f; // which point of the body stays fixed
    public float drop;
    public float twist;              // spin about the body's own axis
    public float bank;               // ...about a horizontal body axis
    public float axis, lean;
    private final Quaternionf turn = new Quaternionf();
    private final Quaternionf facing = new Quaternionf();
    private final Vector3f scratch = new Vector3f();

    // Horizontal reach below which point() blends toward the previous yaw.
    static final float STRAIGHT = 0.25f;

    /**
     * The quaternions are rebuilt only here, so writing the public fields directly leaves turn and
     * facing stale.
     */
    public BodyFrame set(float yaw, float scale, float pivot, float drop, float twist, float bank, float axis, float lean) {
        this.yaw = yaw;
        this.scale = scale;
        this.pivot = pivot;
        this.drop = drop;
        this.twist = twist;
        this.bank = bank;
        this.axis = axis;
        this.lean = lean;
        BodyFrame.turn(twist, bank, axis, lean, this.turn);
        // yaw is in degrees; yaw 0 gives a half turn about Y.
        this.facing.rotationY((float) Math.PI - yaw * ((float) Math.PI / 180));
        return this;
    }

    /**
     * Each rotateAxis multiplies on the right, so a vector is leaned first, then banked, then
     * twisted. A zero bank or lean is skipped because it changes nothing.
     */
    public static Quaternionf turn(float twist, float bank, float axis, float lean, Quaternionf out) {
        out.rotationAxis(twist, 0, -1, 0);
        if (bank != 0) {
            out.rotateAxis(bank, 0, -net.minecraft.util.Mth.sin(axis), -net.minecraft.util.Mth.cos(axis));
        }
        if (lean != 0) {
            out.rotateX(-lean);
        }
        return out;
    }

    public Quaternionf turn() {
        return this.turn;
    }

    public static Vector3f toUnturnedBody(Vector3fc model, Vector3f out) {
        return out.set(
            -model.x() * PIXEL * PLAYER_SCALE,
            -(model.y() * PIXEL - MODEL_Y_OFFSET) * PLAYER_SCALE,
            model.z() * PIXEL * PLAYER_SCALE
        );
    }

    public Vector3f body(Vector3fc model, Vector3f out) {
        toUnturnedBody(model, out);
        out.y -= this.pivot;        // every turn rotates ABOUT the pivot, not the hip
        this.turn.transform(out);
        // Adds back the pivot lowered by drop; with no turn and zero drop the net shift is zero.
        out.y += this.pivot - this.drop;
        return out;
    }

    public Vector3f world(Vector3fc model, Vector3f out) {
        this.body(model, out);
        return this.facing.transform(out).mul(this.scale);
    }

    public Vector3f bodyToWorld(Vector3fc body, Vector3f out) {
        return this.facing.transform(out.set(body)).mul(this.scale);
    }

    /**
     * Undoes the facing rotation but not the scale.
     */
    public Vector3f worldToBody(Vector3fc world, Vector3f out) {
        return this.facing.transformInverse(out.set(world));
    }

    // Rotates a world-space direction back through facing and turn into model axes.
    public Vector3f toModel(Vector3fc world, Vector3f out) {
        this.worldToBody(world, out);
        this.turn.transformInverse(out);
        // Matches the x and y negation of toUnturnedBody, without the pixel scale or offset, so
        // this suits directions.
        return out.set(-out.x, -out.y, out.z);
    }

    // The forward rotation of toModel: model axes through turn and facing into world.
    public Vector3f toWorld(Vector3fc model, Vector3f out) {
        out.set(-model.x(), -model.y(), model.z());
        this.turn.transform(out);
        return this.facing.transform(out);
    }

    public Vector3f bodyToModel(Vector3fc body, Vector3f out) {
        this.turn.transformInverse(out.set(body));
        return out.set(-out.x, -out.y, out.z);
    }

    // Shoulder position in model pixels, moved along with a spine bent by bend
    // relative to its own bend.
    public static Vector3f shoulder(boolean right, float bend, Vector3f out) {
        return shoulder(right, bend, 0, SHOULDER_Y, out);
    }

    /**
     * With own = 0 and bend = b: y = shoulderY + 10(1 - cos b), z = -10 sin b. For b = π/2 that
     * gives y = 12, z = -10. When bend equals own the result is (±5, shoulderY, 0).
     */
    public static Vector3f shoulder(boolean right, float bend, float own, float shoulderY, Vector3f out) {
        float sin = net.minecraft.util.Mth.sin(bend);
        float cos = net.minecraft.util.Mth.cos(bend);
        float ownSin = net.minecraft.util.Mth.sin(own);
        float ownCos = net.minecraft.util.Mth.cos(own);
        float neckY = 12.0f * (ownCos - cos);
        float neckZ = 12.0f * (ownSin - sin);
        return out.set(
            right ? SHOULDER_X : -SHOULDER_X,
            shoulderY + neckY + 2.0f * (cos - ownCos),
            neckZ + 2.0f * (sin - ownSin)
        );
    }

    public static Vector3f hip(boolean right, Vector3f out) {
        // right takes the negative x.
        return out.set(right ? HIP_X : -HIP_X, HIP_Y, 0);
    }

    // Where a part's +Y axis points after its Z, Y and X rotations.
    public static Vector3f tip(float xRot, float yRot, float zRot) {
        return new Quaternionf().rotationZYX(zRot, yRot, xRot).transform(new Vector3f(0, 1, 0));
    }

    // Recovers the X and Z rotations of tip() for a given Y rotation.
    public static Vector2f angles(Vector3fc tip, float yRot) {
        float cos = net.minecraft.util.Mth.cos(yRot);
        // Near yRot = ±90° the cosine is about zero and x cannot be recovered from z, so it is
        // taken as 0. The clamp keeps asin in its domain despite rounding.
        float sinX = Math.abs(cos) < 1.0e-4f ? 0 : net.minecraft.util.Mth.clamp(tip.z() / cos, -1, 1);
        float x = (float) Math.asin(sinX);
        Vector3f turned = new Quaternionf().rotationZYX(0, yRot, x).transform(new Vector3f(0, 1, 0));
        // Signed angle from turned to tip in the XY plane, computed as atan2 of the cross product
        // over the dot product.
        float z = (float) Math.atan2(turned.x * tip.y() - turned.y * tip.x(), turned.x * tip.x() + turned.y * tip.y());
        return new Vector2f(x, z);
    }

    // Turns a direction into arm angles. Straight up or down has no yaw, so near
    // the pole the previous yaw (lastY) is kept and blended out as reach grows.
    public static Vector2f point(Vector3fc dir, float lastY, Vector2f out) {
        // reach is derived from dy alone, so dir is expected to be unit length. dy = 1 gives x =
        // 0, dy = 0 gives -π/2, and dy = -1 gives -π.
        float dy = net.minecraft.util.Mth.clamp(dir.y(), -1, 1);
        float x = -(float) Math.acos(dy);
        float reach = (float) Math.sqrt(Math.max(0, 1 - dy * dy));
        // With no horizontal reach the yaw is undefined, so it is set to 0.
        float y = reach > 1.0e-6f ? (float) Math.atan2(-dir.x(), -dir.z()) : 0;
        // A NaN or infinite lastY means there is no previous yaw, and the raw yaw is used.
        if (Float.isFinite(lastY)) {
            // Brings y within ±180° of lastY so the lerp takes the short way: lastY = 3.0 and y =
            // -3.0 become y ≈ 3.28.
            y = lastY + net.minecraft.util.Mth.wrapDegrees((y - lastY) * (180 / (float) Math.PI))
                * ((float) Math.PI / 180);
            // k reaches 1 at reach 0.25, about 14.5° from vertical, and then eases smoothly.
            float k = net.minecraft.util.Mth.clamp(reach / STRAIGHT, 0, 1);
            k = k * k * (3 - 2 * k);
            y = net.minecraft.util.Mth.lerp(k, lastY, y);
        }
        return out.set(x, y);
    }

}
