// Stand-in for Minecraft's VertexConsumer: the vertex-builder interface; whole vertices and matrix helpers feed the piecewise methods.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                           float normalX, float normalY, float normalZ) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(overlay);
        setLight(light);
        setNormal(normalX, normalY, normalZ);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255f), (int) (green * 255f), (int) (blue * 255f), (int) (alpha * 255f));
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer setWhiteAlpha(int alpha) {
        return setColor(255, 255, 255, alpha);
    }

    default VertexConsumer setLight(int packed) {
        return setUv2(packed & 0xFFFF, packed >> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(int packed) {
        return setUv1(packed & 0xFFFF, packed >> 16 & 0xFFFF);
    }

    default VertexConsumer addVertex(Vector3f pos) {
        return addVertex(pos.x(), pos.y(), pos.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f pos) {
        return addVertex(pose, pos.x(), pos.y(), pos.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertex(Matrix4f matrix, float x, float y, float z) {
        Vector3f v = matrix.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x(), v.y(), v.z());
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(n.x(), n.y(), n.z());
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
                             int light, int overlay) {
        putBulkData(pose, quad, new float[]{1f, 1f, 1f, 1f}, red, green, blue, alpha, new int[]{light, light, light, light}, overlay, false);
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green, float blue,
                             float alpha, int[] lights, int overlay, boolean readExistingColor) {
        // readExistingColor is ignored here, so vertex colour comes only from the colour arguments
        // and brightness; Minecraft can also multiply in the colour stored in the quad. The lights
        // array is passed through unchanged, without combining it with any lighting baked into the
        // quad.
        int[] data = quad.getVertices();
        int stride = data.length / 4;
        Vector3f n = new Vector3f(quad.getDirection() == null ? 0 : quad.getDirection().getStepX(),
                quad.getDirection() == null ? 1 : quad.getDirection().getStepY(),
                quad.getDirection() == null ? 0 : quad.getDirection().getStepZ());
        Vector3f normal = pose.transformNormal(n.x, n.y, n.z, new Vector3f());
        for (int i = 0; i < 4 && stride >= 6; i++) {
            int o = i * stride;
            float x = Float.intBitsToFloat(data[o]);
            float y = Float.intBitsToFloat(data[o + 1]);
            float z = Float.intBitsToFloat(data[o + 2]);
            float u = Float.intBitsToFloat(data[o + 4]);
            float v = Float.intBitsToFloat(data[o + 5]);
            Vector3f p = pose.pose().transformPosition(x, y, z, new Vector3f());
            float b = brightness[i];
            int color = ((int) (alpha * 255f) & 255) << 24 | ((int) (red * b * 255f) & 255) << 16
                    | ((int) (green * b * 255f) & 255) << 8 | ((int) (blue * b * 255f) & 255);
            addVertex(p.x, p.y, p.z, color, u, v, overlay, lights[i], normal.x, normal.y, normal.z);
        }
    }
}
