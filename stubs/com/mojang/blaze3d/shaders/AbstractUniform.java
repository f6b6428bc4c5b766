// Stand-in for Minecraft's AbstractUniform: keeps the last values set on a shader uniform.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Minecraft's AbstractUniform ignores every set; here floats and ints go to separate arrays, so
 * set(2) leaves getFloat(0) as it was.
 */
public class AbstractUniform {
    protected final float[] floats = new float[16];
    protected final int[] ints = new int[4];

    public void set(float x) {
        floats[0] = x;
    }

    public void set(float x, float y) {
        floats[0] = x;
        floats[1] = y;
    }

    public void set(float x, float y, float z) {
        floats[0] = x;
        floats[1] = y;
        floats[2] = z;
    }

    public void set(float x, float y, float z, float w) {
        floats[0] = x;
        floats[1] = y;
        floats[2] = z;
        floats[3] = w;
    }

    public void set(int x) {
        ints[0] = x;
    }

    public void set(int x, int y) {
        ints[0] = x;
        ints[1] = y;
    }

    public void set(int x, int y, int z) {
        ints[0] = x;
        ints[1] = y;
        ints[2] = z;
    }

    public void set(int x, int y, int z, int w) {
        ints[0] = x;
        ints[1] = y;
        ints[2] = z;
        ints[3] = w;
    }

    public void set(float[] values) {
        System.arraycopy(values, 0, floats, 0, Math.min(values.length, floats.length));
    }

    public void set(Vector3f v) {
        set(v.x, v.y, v.z);
    }

    public void set(Vector4f v) {
        set(v.x, v.y, v.z, v.w);
    }

    public void set(Matrix4f m) {
        m.get(floats);
    }

    public void set(Matrix3f m) {
        m.get(floats);
    }

    public float getFloat(int index) {
        return floats[index];
    }

    public int getInt(int index) {
        return ints[index];
    }
}
