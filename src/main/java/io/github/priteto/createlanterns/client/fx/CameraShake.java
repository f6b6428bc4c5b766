package io.github.priteto.createlanterns.client.fx;

import io.github.priteto.createlanterns.client.view.BodyView;
import io.github.priteto.createlanterns.client.view.ViewRig;

import net.minecraft.world.phys.Vec3;

/**
 * Camera shake for effects. Delegates to {@link ViewRig#shake}.
 */
public final class CameraShake {
    private CameraShake() {}

    /** Shakes the camera with the given strength for the given number of ticks. */
    public static void shake(float amplitude, int ticks) {
        // Amplitude and ticks are passed on unchanged.
        ViewRig.shake(amplitude, ticks);
    }

    /**
     * Shakes the camera unless {@link BodyView#isOwnImpact} counts {@code at}, within {@code range}, as the
     * viewer's own impact.
     */
    public static void shakeFrom(Vec3 at, double range, float amplitude, int ticks) {
        // An own impact skips the shake entirely rather than weakening it.
        if (BodyView.isOwnImpact(at, range)) return;
        shake(amplitude, ticks);
    }
}
