// Stand-in for Minecraft's VertexSorting: orders primitive centres by a distance key.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0f, 0f, 0f);
    VertexSorting ORTHOGRAPHIC_Z = byDistance(v -> -v.z());

    static VertexSorting byDistance(float x, float y, float z) {
        return byDistance(v -> v.distanceSquared(x, y, z));
    }

    static VertexSorting byDistance(DistanceFunction f) {
        return centres -> {
            Integer[] order = new Integer[centres.length];
            float[] keys = new float[centres.length];
            for (int i = 0; i < centres.length; i++) {
                order[i] = i;
                keys[i] = f.apply(centres[i]);
            }
            java.util.Arrays.sort(order, (a, b) -> Float.compare(keys[b], keys[a]));
            int[] out = new int[order.length];
            for (int i = 0; i < out.length; i++) out[i] = order[i];
            return out;
        };
    }

    int[] sort(Vector3f[] centres);

    interface DistanceFunction {
        float apply(Vector3f v);
    }
}
