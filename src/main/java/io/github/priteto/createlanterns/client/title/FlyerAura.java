/*
 * Draws a soft glow behind title-screen geometry. Geometry sent through source() is recoloured to
 * one flat grey and batched into a full-resolution mask target. draw() then blurs that mask
 * horizontally and then vertically at half resolution, and blends the result onto the main target
 * with a colouring shader. The order is begin(), then drawing into source() with newness() setting
 * the grey level, then end() to flush the batch, then draw() for each box. The targets and vertex
 * buffer are static shared state: they are created lazily, follow the main target's size and are
 * dropped together by release().
 */
package io.github.priteto.createlanterns.client.title;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.github.priteto.createlanterns.client.render.DiscardingConsumer;
import io.github.priteto.createlanterns.client.render.GLRenderTypes;
import io.github.priteto.createlanterns.client.render.GLShaders;
import io.github.priteto.createlanterns.client.render.RenderTypeTextures;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

public final class FlyerAura {
    private static final float INNER_WHITE = 0.5f;
    private static final float RIM_SHARE = 0.8f;
    private static final Grey GREY = new Grey();

    /**
     * Glint layers and render types without a known texture go to a discarding consumer.
     * Everything else is drawn with its own texture into the mask render type. The single GREY
     * instance is repointed on every request, so it always writes to the buffer requested last.
     */
    private static final MultiBufferSource SOURCE = type -> {
        if (RenderTypeTextures.glint(type)) return DiscardingConsumer.INSTANCE;
        var texture = RenderTypeTextures.of(type);
        return texture == null
                ? DiscardingConsumer.INSTANCE
                : GREY.into(buffers().getBuffer(GLRenderTypes.titleAuraMask(texture)));
    };

    /**
     * mask is full resolution. across and down are half-resolution targets for the two blur
     * passes. bytes backs buffers.
     */
    @Nullable private static TextureTarget mask;
    @Nullable private static TextureTarget across;
    @Nullable private static TextureTarget down;
    @Nullable private static ByteBufferBuilder bytes;
    @Nullable private static MultiBufferSource.BufferSource buffers;

    private FlyerAura() {}

    @Nullable
    public static RenderTarget maskTarget() { return mask; }

    /**
     * Both shaders must be loaded before draw() can run.
     */
    static boolean ready() { return GLShaders.titleAuraBlur() != null && GLShaders.titleAura() != null; }

    static MultiBufferSource source() { return SOURCE; }

    /**
     * Sets the grey level used by the mask vertices submitted after this call.
     */
    static void newness(float share) { GREY.share(share); }

    /**
     * Clearing binds each target in turn, so the main target is bound again afterwards. The grey
     * share resets to full white for each new frame.
     */
    static void begin(RenderTarget main) {
        prepare(main.width, main.height);
        mask.clear(Minecraft.ON_OSX);
        across.clear(Minecraft.ON_OSX);
        down.clear(Minecraft.ON_OSX);
        main.bindWrite(true);
        GREY.share(1f);
    }

    /**
     * Flushes the batched mask geometry. It must run before draw() reads the mask.
     */
    static void end() { buffers().endBatch(); }

    static void draw(RenderTarget main, double guiScale, float[] box,
                     double anchorX, double anchorY, double sigma, double noise, double seconds,
                     FlyerPlan.Room room, Spectrum from, Spectrum to) {
        // Converts the GUI-space box into framebuffer pixels and flips y, because GL's origin is
        // bottom-left. For example, height 1080, guiScale 2, box[1]=100 and box[3]=150 give bottom
        // 780 and top 880.
        var left = (int) Math.floor(box[0] * guiScale);
        var right = (int) Math.ceil(box[2] * guiScale);
        var bottom = main.height - (int) Math.ceil(box[3] * guiScale);
        var top = main.height - (int) Math.floor(box[1] * guiScale);
        try {
            // The blur passes run at half resolution, so their scissor box is halved and padded by a texel.
            scissor(left / 2 - 1, bottom / 2 - 1, Math.ceilDiv(right, 2) + 1, Math.ceilDiv(top, 2) + 1);
            // The horizontal step of 2/width is one texel of the half-width target. The vertical
            // pass then steps one half-resolution texel.
            blur(mask, across, 2.0f / main.width, 0f, (float) sigma);
            blur(across, down, 0f, 1.0f / across.height, (float) sigma);

            // Composites onto the main target inside the unpadded full-resolution box.
            main.bindWrite(true);
            scissor(left, bottom, right, top);
            var shader = GLShaders.titleAura();
            shader.setSampler("BlurSampler", down.getColorTextureId());
            shader.safeGetUniform("ScreenSize").set(main.width, main.height);
            shader.safeGetUniform("GuiScale").set((float) guiScale);
            shader.safeGetUniform("Anchor").set((float) anchorX, (float) anchorY);
            // The noise scale is held at 1 or more.
            shader.safeGetUniform("NoiseScale").set((float) Math.max(1, noise));
            shader.safeGetUniform("Seconds").set((float) seconds);
            shader.safeGetUniform("Room").set(0f, (float) room.top(),
                    (float) room.width(), (float) room.bottom());
            shader.safeGetUniform("Fade").set((float) FlyerPlan.AURA_FADE);
            shader.safeGetUniform("Strength").set(1f);
            colours(shader, "From", from);
            colours(shader, "To", to);
            RenderSystem.enableBlend();
            // Colour blends by source alpha, while destination alpha gains the source alpha.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            quad(shader);
        } finally {
            // Scissor, blend function and binding are restored even if a uniform or draw call
            // throws.
            RenderSystem.disableScissor();
            RenderSystem.defaultBlendFunc();
            main.bindWrite(true);
        }
    }

    // Dark palettes keep their hot colour; the others are lifted halfway towards white.
    public static int inner(Spectrum spectrum) {
        var palette = spectrum.light();
        return dark(palette)
                ? palette.hot() : Spectrum.Palette.mix(palette.hot(), 0xffffff, INNER_WHITE);
    }

    public static int outer(Spectrum spectrum) { return spectrum.light().primary(); }

    // Dark lights take the secondary colour from their own palette rather than the light one.
    public static int rim(Spectrum spectrum) {
        var palette = spectrum.light();
        return Spectrum.Palette.mix(palette.primary(),
                spectrum.dark() ? spectrum.palette().secondary() : palette.secondary(), RIM_SHARE);
    }

    private static boolean dark(Spectrum.Palette palette) {
        return luma(palette.hot()) < luma(palette.primary());
    }

    /**
     * Rec. 601 luma on 0–255 channels. For example, 0x202020 gives 32 and 0x808080 gives 128.
     */
    private static float luma(int rgb) {
        return 0.299f * (rgb >> 16 & 0xff) + 0.587f * (rgb >> 8 & 0xff) + 0.114f * (rgb & 0xff);
    }

    /**
     * Sets three vec3 uniforms named from the prefix, such as FromInner, FromOuter and FromRim.
     */
    private static void colours(ShaderInstance shader, String which, Spectrum spectrum) {
        colour(shader, which + "Inner", inner(spectrum));
        colour(shader, which + "Outer", outer(spectrum));
        colour(shader, which + "Rim", rim(spectrum));
    }

    /**
     * Splits packed RGB into 0–1 floats. For example, 0xff8000 becomes (1.0, about 0.502, 0.0).
     */
    private static void colour(ShaderInstance shader, String name, int rgb) {
        shader.safeGetUniform(name).set((rgb >> 16 & 0xff) / 255f, (rgb >> 8 & 0xff) / 255f, (rgb & 0xff) / 255f);
    }

    /**
     * Clamps the corner to non-negative pixels and measures the size from the clamped corner. For
     * example, left -3 and right 10 give x 0 and width 10. An inverted box yields zero size.
     */
    private static void scissor(int left, int bottom, int right, int top) {
        RenderSystem.enableScissor(Math.max(0, left), Math.max(0, bottom),
                Math.max(0, right - Math.max(0, left)), Math.max(0, top - Math.max(0, bottom)));
    }

    private static void blur(RenderTarget from, RenderTarget to, float stepX, float stepY, float sigma) {
        var shader = GLShaders.titleAuraBlur();
        // Blending is off, so each pass overwrites its target instead of accumulating.
        to.bindWrite(true);
        shader.setSampler("DiffuseSampler", from.getColorTextureId());
        shader.safeGetUniform("Step").set(stepX, stepY);
        shader.safeGetUniform("Sigma").set(sigma);
        RenderSystem.disableBlend();
        quad(shader);
    }

    /**
     * Draws a single quad with corners (0,0) to (1,1) and matching UVs. Cull and the depth mask
     * are switched back on afterwards.
     */
    private static void quad(ShaderInstance shader) {
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> shader);
        var tessellator = Tesselator.getInstance();
        var builder = tessellator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        builder.addVertex(0f, 0f, 0f).setUv(0f, 0f);
        builder.addVertex(1f, 0f, 0f).setUv(1f, 0f);
        builder.addVertex(1f, 1f, 0f).setUv(1f, 1f);
        builder.addVertex(0f, 1f, 0f).setUv(0f, 1f);
        BufferUploader.drawWithShader(builder.buildOrThrow());
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    private static void prepare(int width, int height) {
        // Half sizes round up and never drop below 1. For example, a width of 1921 gives 961.
        var halfWidth = Math.max(1, Math.ceilDiv(width, 2));
        var halfHeight = Math.max(1, Math.ceilDiv(height, 2));
        if (mask == null || across == null || down == null) {
            mask = new TextureTarget(width, height, false, Minecraft.ON_OSX);
            across = new TextureTarget(halfWidth, halfHeight, false, Minecraft.ON_OSX);
            down = new TextureTarget(halfWidth, halfHeight, false, Minecraft.ON_OSX);
            for (var target : List.of(mask, across, down)) {
                target.setFilterMode(GL11.GL_LINEAR);
                target.setClearColor(0f, 0f, 0f, 0f);
            }
        } else if (mask.width != width || mask.height != height) {
            mask.resize(width, height, Minecraft.ON_OSX);
            across.resize(halfWidth, halfHeight, Minecraft.ON_OSX);
            down.resize(halfWidth, halfHeight, Minecraft.ON_OSX);
            // Resizing recreates the textures with nearest filtering, so linear is set again.
            for (var target : List.of(mask, across, down)) target.setFilterMode(GL11.GL_LINEAR);
        }
    }

    /**
     * Lazily creates a 64 KiB vertex buffer and an immediate buffer source over it.
     */
    private static MultiBufferSource.BufferSource buffers() {
        if (buffers == null) {
            bytes = new ByteBufferBuilder(65536);
            buffers = MultiBufferSource.immediate(bytes);
        }
        return buffers;
    }

    /**
     * Frees the GL targets and the vertex buffer, then rebinds the game's main target.
     */
    static void release() {
        try {
            RenderSystem.disableScissor();
            for (var target : new TextureTarget[] {mask, across, down}) {
                if (target != null) target.destroyBuffers();
            }
            if (bytes != null) bytes.close();
            Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        } finally {
            // The fields are cleared even when cleanup throws, so the next begin() reallocates
            // everything.
            mask = across = down = null;
            bytes = null;
            buffers = null;
        }
    }

    /**
     * Forwards vertices to the current delegate but replaces every colour with the shared opaque
     * grey.
     */
    private static final class Grey implements VertexConsumer {
        private VertexConsumer delegate = DiscardingConsumer.INSTANCE;
        private int grey = 255;

        Grey into(VertexConsumer delegate) {
            this.delegate = delegate;
            return this;
        }

        /**
         * For example, share 0.5 rounds to 128, and share 1.2 is clamped to 255.
         */
        void share(float share) { grey = Math.clamp(Math.round(share * 255f), 0, 255); }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // The incoming colour is ignored, so the mask carries only the grey level at full
            // alpha.
            delegate.setColor(grey, grey, grey, 255);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }
    }
}
