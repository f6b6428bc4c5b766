package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Tints every vertex to one colour and alpha, and hands it on as a whole vertex.
 *
 * <p>The vertices arrive in the layout of the render type they were written for, which may lack
 * parts the wrapped buffer needs. Vertices built piece by piece are gathered until every part of
 * that layout has come, then passed on whole, with what the layout lacks filled in: no overlay,
 * full brightness and a normal pointing up.
 */
public final class TintingConsumer implements VertexConsumer {
    private static final int POSITION = 1;
    private static final int COLOR = 1 << 1;
    private static final int UV0 = 1 << 2;
    private static final int UV1 = 1 << 3;
    private static final int UV2 = 1 << 4;
    private static final int NORMAL = 1 << 5;

    private final VertexConsumer delegate;
    /** The tint's channels, 0 to 255 each. */
    private final int red, green, blue, alpha;
    /** The parts a vertex of the source layout carries, as the bits above. */
    private final int carried;

    /** The vertex being gathered, and which of its parts have come; 0 when none is open. */
    private int got;
    private float x, y, z, u, v, normalX, normalY, normalZ;
    private int color, overlay, light;

    /**
     * @param rgb    the tint, {@code 0xRRGGBB}
     * @param alpha  the tint's alpha, 0 to 255
     * @param format the layout the vertices arrive in
     */
    public TintingConsumer(VertexConsumer delegate, int rgb, int alpha, VertexFormat format) {
        this.delegate = delegate;
        this.red = rgb >> 16 & 0xFF;
        this.green = rgb >> 8 & 0xFF;
        this.blue = rgb & 0xFF;
        this.alpha = Math.clamp(alpha, 0, 255);
        int parts = POSITION;
        if (format.contains(VertexFormatElement.COLOR)) parts |= COLOR;
        if (format.contains(VertexFormatElement.UV0)) parts |= UV0;
        if (format.contains(VertexFormatElement.UV1)) parts |= UV1;
        if (format.contains(VertexFormatElement.UV2)) parts |= UV2;
        if (format.contains(VertexFormatElement.NORMAL)) parts |= NORMAL;
        this.carried = parts;
    }

    /**
     * The vertex colour multiplied by the tint, channel by channel. White becomes the tint itself;
     * a vertex at half alpha comes out at half the tint's alpha.
     */
    private int tinted(int argb) {
        int a = (argb >>> 24) * alpha / 255;
        int r = (argb >> 16 & 0xFF) * red / 255;
        int g = (argb >> 8 & 0xFF) * green / 255;
        int b = (argb & 0xFF) * blue / 255;
        return a << 24 | r << 16 | g << 8 | b;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                          float normalX, float normalY, float normalZ) {
        // A whole vertex closes any gathered one first, so the order of vertices is kept.
        flush();
        delegate.addVertex(x, y, z, tinted(color), u, v, overlay, light, normalX, normalY, normalZ);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // A new position starts a new vertex; one still missing parts goes out with the defaults.
        flush();
        this.x = x;
        this.y = y;
        this.z = z;
        this.color = 0xFFFFFFFF;
        this.u = 0.0F;
        this.v = 0.0F;
        this.overlay = OverlayTexture.NO_OVERLAY;
        this.light = LightTexture.FULL_BRIGHT;
        this.normalX = 0.0F;
        this.normalY = 1.0F;
        this.normalZ = 0.0F;
        return got(POSITION);
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (got == 0) return this; // no vertex open
        this.color = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
        return got(COLOR);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (got == 0) return this;
        this.u = u;
        this.v = v;
        return got(UV0);
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        if (got == 0) return this;
        this.overlay = (u & 0xFFFF) | (v & 0xFFFF) << 16;
        return got(UV1);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        if (got == 0) return this;
        this.light = (u & 0xFFFF) | (v & 0xFFFF) << 16;
        return got(UV2);
    }

    @Override
    public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
        if (got == 0) return this;
        this.normalX = normalX;
        this.normalY = normalY;
        this.normalZ = normalZ;
        return got(NORMAL);
    }

    /** Marks a part as come, and passes the vertex on once the layout's parts are all there. */
    private VertexConsumer got(int part) {
        got |= part;
        if ((got & carried) == carried) flush();
        return this;
    }

    private void flush() {
        if (got == 0) return;
        got = 0;
        delegate.addVertex(x, y, z, tinted(color), u, v, overlay, light, normalX, normalY, normalZ);
    }
}
