package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Passes every vertex on with its alpha scaled by a fixed fade; everything else goes through
 * untouched.
 */
public final class FadingConsumer implements VertexConsumer {
    private final VertexConsumer delegate;
    private final float fade;

    /** {@code fade} is clamped to 0..1, so a fade can only lower alpha. */
    public FadingConsumer(VertexConsumer delegate, float fade) {
        this.delegate = delegate;
        this.fade = Math.clamp(fade, 0.0F, 1.0F);
    }

    /** An alpha of 0 to 255 scaled by the fade and rounded: 200 at 0.5 gives 100. */
    private int faded(int alpha) {
        return Math.round(alpha * fade);
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                          float normalX, float normalY, float normalZ) {
        // Only the top byte changes; the colour channels keep their bits.
        int argb = faded(color >>> 24) << 24 | color & 0xFFFFFF;
        delegate.addVertex(x, y, z, argb, u, v, overlay, light, normalX, normalY, normalZ);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        delegate.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        delegate.setColor(red, green, blue, faded(alpha));
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        delegate.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        delegate.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        delegate.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
        delegate.setNormal(normalX, normalY, normalZ);
        return this;
    }
}
