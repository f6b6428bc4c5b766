package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Takes vertices and draws nothing: the buffer handed out for geometry that must not show in a
 * pass.
 */
public final class DiscardingConsumer implements VertexConsumer {
    /** Holds no state, so one serves every caller. */
    public static final DiscardingConsumer INSTANCE = new DiscardingConsumer();

    private DiscardingConsumer() {
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                          float normalX, float normalY, float normalZ) {
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
        return this;
    }
}
