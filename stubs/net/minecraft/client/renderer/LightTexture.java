// Stand-in for Minecraft's LightTexture: packs and unpacks block/sky light levels; the lightmap texture itself does nothing.
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
    public static final int FULL_BRIGHT = 15728880;
    public static final int FULL_SKY = 15728640;
    public static final int FULL_BLOCK = 240;

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return (packed & 0xFFFF) >> 4;
    }

    public static int sky(int packed) {
        return packed >> 20 & 0xFFFF;
    }

    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() {
    }

    @Override
    public void close() {
    }
}
