// Stand-in for Minecraft's VertexMultiConsumer: sends each vertex call to several consumers.
package com.mojang.blaze3d.vertex;

public class VertexMultiConsumer {
    public static VertexConsumer create() {
        return create(new VertexConsumer[0]);
    }

    public static VertexConsumer create(VertexConsumer first) {
        return first;
    }

    /**
     * The same consumer may be passed twice in this stub, and it then receives every call twice;
     * Minecraft's VertexMultiConsumer rejects duplicate delegates with an
     * IllegalArgumentException.
     */
    public static VertexConsumer create(VertexConsumer first, VertexConsumer second) {
        return create(new VertexConsumer[]{first, second});
    }

    public static VertexConsumer create(VertexConsumer... all) {
        return new Multiple(all.clone());
    }

    private record Multiple(VertexConsumer[] all) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            for (VertexConsumer c : all) c.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            for (VertexConsumer c : all) c.setColor(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            for (VertexConsumer c : all) c.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            for (VertexConsumer c : all) c.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            for (VertexConsumer c : all) c.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            for (VertexConsumer c : all) c.setNormal(x, y, z);
            return this;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                              float nx, float ny, float nz) {
            for (VertexConsumer c : all) c.addVertex(x, y, z, color, u, v, overlay, light, nx, ny, nz);
        }
    }
}
