package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.world.phys.Vec3;

/**
 * Pixel-art drawers for crystal prisms and shield panels, painting through {@link PixelFaces}.
 */
public final class PixelMarks {

    private PixelMarks() {}

    /**
     * Draws one prism: the bottom centre's world position, radius, body and tip heights, lean
     * with its bearing, the spin, the hard-light colour and the alpha.
     */
    public interface Prisms {
        void prism(Vec3 base, float radius, float height, float tip, float lean, float towardYaw,
                float spin, int rgb, int alpha);
    }

    /** The incoming alpha that maps to a fully opaque crystal. */
    private static final float CRYSTAL_ALPHA = 158.1f;

    /** The incoming alpha that, with {@link #SHIELD_SHOWN}, maps to a fully opaque shield. */
    private static final float SHIELD_ALPHA = 0.26f;

    /** The shield's shown opacity. */
    private static final float SHIELD_SHOWN = 0.8f;

    /** How far a full flare pushes the body colour toward white. */
    private static final float FLARED = 0.25f;

    /** True white. */
    private static final int WHITE = 0xFFFFFF;

    /** Draws one shield panel. */
    public interface Panels {
        /**
         * One quad from four corners, rimmed on all edges.
         *
         * @param flare above zero, the body colour is pushed toward white
         */
        void panel(Vec3 bl, Vec3 br, Vec3 tr, Vec3 tl, int rgb, float flare, float alpha, float seed);
    }

    /** Crystal prisms, each drawn plain and then grown with glow. */
    public static Prisms crystal(VertexConsumer consumer) {
        return (base, radius, height, tip, lean, towardYaw, spin, rgb, alpha) -> {
            Spectrum light = GLRegistries.byHardLight(rgb);
            // 158.1 maps to full opacity, so 79 gives about 0.5. The seed is the fraction of the
            // spin, so crystals spun differently shade differently.
            PixelFaces.Pen pen = PixelFaces.Pen.of(consumer, light, alpha / CRYSTAL_ALPHA).seeded(spin);
            // The plain pass comes first, then the same pen is grown by a texel with glow.
            PixelFaces.prism(pen, base, radius, height, tip, lean, towardYaw, spin, false);
            PixelFaces.prism(pen, base, radius, height, tip, lean, towardYaw, spin, true);
        };
    }

    /**
     * Shield panels, each drawn as one rimmed quad in its spectrum's colours and seeded per panel.
     */
    public static Panels shield(VertexConsumer consumer) {
        return (bl, br, tr, tl, rgb, flare, alpha, seed) -> {
            Spectrum light = GLRegistries.byHardLight(rgb);
            PixelFaces.Pen pen = PixelFaces.Pen.of(consumer, light,
                    Math.min(1f, alpha * SHIELD_SHOWN / SHIELD_ALPHA)).seeded(seed);
            // A flared, non-dark body is mixed toward white by the flare.
            if (flare > 0 && !light.dark()) {
                // The rim colour stays as it is; at flare 1 the mix weight is 0.25.
                pen = pen.coloured(Spectrum.Palette.mix(pen.primary(), WHITE, FLARED * flare), pen.hot());
            }
            PixelFaces.quad(pen, bl, br, tr, tl, PixelFaces.EDGES, false);
        };
    }
}
