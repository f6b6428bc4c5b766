// Stand-in for Minecraft's BlockFaceUV: a face's UV rectangle (0..16) and its rotation, read per corner.
package net.minecraft.client.renderer.block.model;

import org.jetbrains.annotations.Nullable;

public class BlockFaceUV {
    @Nullable
    public float[] uvs;
    public final int rotation;

    public BlockFaceUV(@Nullable float[] uvs, int rotation) {
        this.uvs = uvs;
        this.rotation = rotation;
    }

    public float getU(int vertex) {
        int i = shifted(vertex);
        return uvs[i != 0 && i != 1 ? 2 : 0];
    }

    public float getV(int vertex) {
        int i = shifted(vertex);
        return uvs[i != 0 && i != 3 ? 3 : 1];
    }

    private int shifted(int vertex) {
        return (vertex + rotation / 90) % 4;
    }

    public void setMissingUv(float[] uvs) {
        if (this.uvs == null) this.uvs = uvs;
    }
}
