package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

/**
 * Writes boxes as quads.
 */
public final class Cuboid {
    private Cuboid() {
    }

    /**
     * The six faces of the box from {@code x0,y0,z0} to {@code x1,y1,z1}, for the hard-light
     * render types: position, then texture, then colour, each face spanning the texture from 0 to
     * 1 so the shader can find its edges. The hard-light types draw both sides, so the winding
     * does not matter.
     */
    public static void hardlight(VertexConsumer consumer, Matrix4f pose,
                                 float x0, float y0, float z0, float x1, float y1, float z1, int argb) {
        // Down and up.
        face(consumer, pose, argb, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        face(consumer, pose, argb, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
        // North and south.
        face(consumer, pose, argb, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
        face(consumer, pose, argb, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        // West and east.
        face(consumer, pose, argb, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        face(consumer, pose, argb, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
    }

    /** One quad through four corners in order, textured 0,1 / 1,1 / 1,0 / 0,0. */
    private static void face(VertexConsumer consumer, Matrix4f pose, int argb,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        consumer.addVertex(pose, ax, ay, az).setUv(0.0F, 1.0F).setColor(argb);
        consumer.addVertex(pose, bx, by, bz).setUv(1.0F, 1.0F).setColor(argb);
        consumer.addVertex(pose, cx, cy, cz).setUv(1.0F, 0.0F).setColor(argb);
        consumer.addVertex(pose, dx, dy, dz).setUv(0.0F, 0.0F).setColor(argb);
    }
}
