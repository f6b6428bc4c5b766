package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Carries the stress an entity shows through its overlay, the red of being hurt and the white
 * flash of one about to go off, into the vertex colour, for buffers whose shader draws no overlay
 * of its own.
 *
 * <p>Overlay coordinates go from 0 to 15: {@code u} is the white flash, and a {@code v} below 10
 * is the hurt red.
 */
public final class StressConsumer implements VertexConsumer {
    /** How far the hurt red goes toward red; the game's own overlay is about this strong. */
    private static final float HURT = 0.7F;
    /** Overlay {@code v} from which nothing is hurt. */
    private static final int UNHURT = 10;
    /** The highest overlay coordinate. */
    private static final float FULL = 15.0F;

    private final VertexConsumer delegate;
    /** Whether the overlay passed on is cleared, so a buffer that draws it does not show it twice. */
    private final boolean clears;

    /** The vertex being gathered, and whether one is open. */
    private boolean open;
    private float x, y, z, u, v, normalX, normalY, normalZ;
    private int color, overlay, light;

    public StressConsumer(VertexConsumer delegate, boolean clears) {
        this.delegate = delegate;
        this.clears = clears;
    }

    /** Whether the vertices written for {@code type} carry an overlay, and so may show stress. */
    public static boolean writesStress(RenderType type) {
        return type.format().contains(VertexFormatElement.UV1);
    }

    /** The colour with the overlay's flash and hurt laid over it. */
    static int stressed(int argb, int overlay) {
        int flashU = overlay & 0xFFFF;
        int hurtV = overlay >>> 16 & 0xFFFF;
        float r = (argb >> 16 & 0xFF) / 255.0F;
        float g = (argb >> 8 & 0xFF) / 255.0F;
        float b = (argb & 0xFF) / 255.0F;
        // The flash lifts every channel toward white: u 15 is all white, u 0 leaves the colour.
        float flash = Math.clamp(flashU / FULL, 0.0F, 1.0F);
        r += (1.0F - r) * flash;
        g += (1.0F - g) * flash;
        b += (1.0F - b) * flash;
        if (hurtV < UNHURT) {
            // Red stays, green and blue give way.
            g *= 1.0F - HURT;
            b *= 1.0F - HURT;
            r += (1.0F - r) * HURT;
        }
        return argb & 0xFF000000 | Math.round(r * 255.0F) << 16 | Math.round(g * 255.0F) << 8 | Math.round(b * 255.0F);
    }

    private int passed(int overlay) {
        return clears ? OverlayTexture.NO_OVERLAY : overlay;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                          float normalX, float normalY, float normalZ) {
        flush();
        delegate.addVertex(x, y, z, stressed(color, overlay), u, v, passed(overlay), light, normalX, normalY, normalZ);
    }

    /**
     * A vertex built piece by piece is held until its normal, the last part of every layout with an
     * overlay, or the next vertex, since its colour comes before its overlay.
     */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        flush();
        open = true;
        this.x = x;
        this.y = y;
        this.z = z;
        this.color = 0xFFFFFFFF;
        this.u = 0.0F;
        this.v = 0.0F;
        this.overlay = OverlayTexture.NO_OVERLAY;
        this.light = 0;
        this.normalX = 0.0F;
        this.normalY = 1.0F;
        this.normalZ = 0.0F;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        this.color = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        this.overlay = (u & 0xFFFF) | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        this.light = (u & 0xFFFF) | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
        this.normalX = normalX;
        this.normalY = normalY;
        this.normalZ = normalZ;
        flush();
        return this;
    }

    private void flush() {
        if (!open) return;
        open = false;
        delegate.addVertex(x, y, z, stressed(color, overlay), u, v, passed(overlay), light, normalX, normalY, normalZ);
    }
}
