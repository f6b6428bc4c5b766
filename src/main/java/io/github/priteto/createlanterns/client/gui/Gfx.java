package io.github.priteto.createlanterns.client.gui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.github.priteto.createlanterns.client.render.GLShaders;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * GUI geometry painter: rounded boxes, outlines, lines, discs, arcs, sectors and soft glows drawn
 * as shapes evaluated in the {@link GLShaders#guiShape()} shader, plus tone-tinted sprites, bars
 * and snapped text drawn in the same pose space as vanilla GUI quads.
 */
public final class Gfx {

    public static final float TAU = Mth.TWO_PI;

    // Shape kind discriminants passed to the shape shader.
    private static final float BOX = 0;
    /**
     * Passed as the first Style component, so kept as float.
     */
    private static final float ARC = 1;
    private static final float SECTOR = 2;

    /**
     * Static helpers only; never instantiated.
     */
    private Gfx() {}

    // ===================================== snapping =========================================

    /** One device pixel expressed in GUI units. */
    public static float px() {
        // At GUI scale 3, one device pixel is 1/3 of a GUI unit.
        return (float) (1 / Minecraft.getInstance().getWindow().getGuiScale());
    }

    /** Snaps a GUI-unit coordinate to the device pixel grid. */
    public static float snap(float v) {
        double s = Minecraft.getInstance().getWindow().getGuiScale();
        // At scale 3, 1.2 becomes round(3.6) / 3, about 1.333.
        return (float) (Math.round(v * s) / s);
    }

    // ================================ shape quads ===========================================

    /** Solid rounded rectangle. */
    public static void box(GuiGraphics g, float x, float y, float w, float h, float corner, int argb) {
        shape(g, x + w / 2, y + h / 2, w / 2, h / 2,
                0, BOX, w / 2, h / 2, corner, 0, 0, 0, 0, argb, false);
    }

    /** Rounded-rectangle outline of the given stroke width. */
    public static void boxStroke(GuiGraphics g, float x, float y, float w, float h, float corner, float line, int argb) {
        shape(g, x + w / 2, y + h / 2, w / 2, h / 2,
                0, BOX, w / 2, h / 2, corner, 0, 0, 0, line, argb, false);
    }

    /** Soft rounded glow hugging the rect, fading across {@code blurPx} — additive. */
    public static void boxGlow(GuiGraphics g, float x, float y, float w, float h, float corner, float blurPx, int argb) {
        shape(g, x + w / 2, y + h / 2, w / 2, h / 2,
                0, BOX, w / 2, h / 2, corner, 0, 0, blurPx, 0, argb, true);
    }

    /** Rounded-cap segment of {@code width} between two points, optionally additive. */
    public static void line(GuiGraphics g, float x0, float y0, float x1, float y1, float width, float blurPx, int argb, boolean additive) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = Mth.sqrt(dx * dx + dy * dy);
        // The box's half length adds half the width so the rounded caps (corner = width / 2) reach
        // exactly to each endpoint. For (0,0) to (10,0) at width 4: len 10, hx 7, a 14 by 4 box
        // with corner 2, and a quad half-extent of 9 on both axes.
        float hx = len / 2 + width / 2;
        // The quad itself is not rotated, so it must cover the segment at any angle.
        shape(g, (x0 + x1) / 2, (y0 + y1) / 2, hx + width / 2, hx + width / 2,
                (float) Math.atan2(dy, dx), BOX, hx, width / 2, width / 2, 0, 0, blurPx, 0, argb, additive);
    }

    /** Filled disc. */
    public static void circle(GuiGraphics g, float cx, float cy, float r, int argb) {
        // A box whose corner radius equals its half-size is a disc.
        shape(g, cx, cy, r, r, 0, BOX, r, r, r, 0, 0, 0, 0, argb, false);
    }

    /** Soft radial bloom around a centre (additive). */
    public static void glow(GuiGraphics g, float cx, float cy, float r, float blurPx, int argb) {
        shape(g, cx, cy, r, r, 0, BOX, r, r, r, 0, 0, blurPx, 0, argb, true);
    }

    /** Soft-edged disc, fading over {@code blurPx}, not additive. */
    public static void softCircle(GuiGraphics g, float cx, float cy, float r, float blurPx, int argb) {
        shape(g, cx, cy, r, r, 0, BOX, r, r, r, 0, 0, blurPx, 0, argb, false);
    }

    /** Full annulus between two radii. */
    public static void ring(GuiGraphics g, float cx, float cy, float r0, float r1, int argb) {
        // A sweep of exactly TAU makes the half sweep PI, a closed ring.
        arc(g, cx, cy, r0, r1, 0, TAU, argb);
    }

    /** Solid annular sector from angle {@code a0} to {@code a1} (radians). */
    public static void arc(GuiGraphics g, float cx, float cy, float r0, float r1, float a0, float a1, int argb) {
        arcShape(g, cx, cy, r0, r1, a0, a1, 0, argb, false);
    }

    /** Soft-edged annular sector, fading over {@code blurPx}, additive. */
    public static void arcGlow(GuiGraphics g, float cx, float cy, float r0, float r1, float a0, float a1, float blurPx, int argb) {
        arcShape(g, cx, cy, r0, r1, a0, a1, blurPx, argb, true);
    }

    /** Soft-edged annular sector, fading over {@code blurPx}, not additive. */
    public static void arcShade(GuiGraphics g, float cx, float cy, float r0, float r1, float a0, float a1, float blurPx, int argb) {
        arcShape(g, cx, cy, r0, r1, a0, a1, blurPx, argb, false);
    }

    private static void arcShape(GuiGraphics g, float cx, float cy, float r0, float r1, float a0, float a1, float blurPx, int argb, boolean additive) {
        // A reversed or empty sweep, or a zero or negative thickness, draws nothing.
        if (a1 <= a0 || r1 <= r0) return;
        // Half sweep is capped at PI, so any sweep of a full turn or more draws a complete ring.
        float half = Math.min((a1 - a0) / 2, Mth.PI);
        float rm = (r0 + r1) / 2;
        // For r0 10 and r1 14, rm is 12 and span is 2, so the band lies at 12 ± 2.
        float span = (r1 - r0) / 2;
        // Shape: mean radius, half thickness, half sweep; rotated to the sweep's middle angle.
        shape(g, cx, cy, r1, r1, (a0 + a1) / 2, ARC, rm, span, half, 0, 0, blurPx, 0, argb, additive);
    }

    /** Filled swept sector between two radii, with a gap and rounded corners. */
    public static void sector(GuiGraphics g, float cx, float cy, float r0, float r1, float a0, float a1, float gap, float corner, int argb) {
        sectorShape(g, cx, cy, r0, r1, a0, a1, gap, corner, 0, 0, argb, false);
    }

    /** Swept sector outline of stroke width {@code line}. */
    public static void sectorStroke(GuiGraphics g, float cx, float cy, float r0, float r1, float a0, float a1, float gap, float corner, float line, int argb) {
        sectorShape(g, cx, cy, r0, r1, a0, a1, gap, corner, 0, line, argb, false);
    }

    /** Corner-rounded swept sector that fades over {@code blurPx}, additive. */
    public static void sectorGlow(GuiGraphics g, float cx, float cy, float r0, float r1, float a0, float a1, float gap, float corner, float blurPx, int argb) {
        sectorShape(g, cx, cy, r0, r1, a0, a1, gap, corner, blurPx, 0, argb, true);
    }

    private static void sectorShape(GuiGraphics g, float cx, float cy, float r0, float r1, float a0, float a1, float gap, float corner, float blurPx, float line, int argb, boolean additive) {
        // Same rules as arcShape: a reversed or empty sweep, or an inverted radius pair, draws
        // nothing.
        if (a1 <= a0 || r1 <= r0) return;
        float half = Math.min((a1 - a0) / 2, Mth.PI); // a full circle's wedge is the whole disc
        // Shape: inner radius, outer radius, half sweep, half gap; Style carries corner, feather and stroke.
        shape(g, cx, cy, r1, r1, (a0 + a1) / 2, SECTOR, r0, r1, half, gap / 2, corner, blurPx, line, argb, additive);
    }

    private static void shape(GuiGraphics g, float cx, float cy, float halfW, float halfH, float dir,
                              float mode, float s0, float s1, float s2, float s3, float off, float blurPx, float line, int argb, boolean additive) {
        // A fully transparent colour returns before the flush, so it leaves the batched vanilla
        // draws untouched.
        if ((argb >>> 24) == 0) return;
        ShaderInstance shader = GLShaders.guiShape();
        // If the shader is not loaded, the shape is silently skipped.
        if (shader == null) return;

        g.flush(); // keep the painter order of vanilla sprites/text around this quad
        // Uniforms are written before setShader and the draw, and they stay on the shared shader
        // instance until the next shape overwrites them.
        shader.safeGetUniform("Shape").set(s0, s1, s2, s3);
        shader.safeGetUniform("Style").set(mode, off, blurPx, line);
        RenderSystem.setShader(() -> shader);

        // The quad pads by the fade band plus two device pixels of antialias headroom, with uv
        // equal to the local position, rotated by the shape's direction.
        begin(additive);
        // For blurPx 3 at GUI scale 2, px() is 0.5, so the pad is 4 GUI units on every side.
        float pad = blurPx + 2 * px();
        float he = halfW + pad;
        float ve = halfH + pad;
        // Only the uv is rotated. The quad's positions stay axis-aligned in GUI space, so the
        // extents must already cover the rotated shape.
        float cos = Mth.cos(dir);
        float sin = Mth.sin(dir);
        Matrix4f m = g.pose().last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        vertex(bb, m, cx, cy, -he, -ve, cos, sin, argb);
        vertex(bb, m, cx, cy, -he, ve, cos, sin, argb);
        vertex(bb, m, cx, cy, he, ve, cos, sin, argb);
        vertex(bb, m, cx, cy, he, -ve, cos, sin, argb);
        // Each shape is its own immediate draw call, so the order of calls is the painting order.
        BufferUploader.drawWithShader(bb.buildOrThrow());
        end();
    }

    private static void vertex(BufferBuilder bb, Matrix4f m, float cx, float cy,
                               float lx, float ly, float cos, float sin, int argb) {
        float px = lx;
        float py = -ly;  // uv is y-down GUI space, the shader's frame is y-up
        // The position is the unrotated offset from the centre. The uv is that offset, y-flipped
        // and rotated by dir, so the shader evaluates the shape in its own frame.
        bb.addVertex(m, cx + lx, cy + ly, 0)
                .setUv(px * cos - py * sin, px * sin + py * cos)
                .setColor(argb);
    }

    /**
     * Additive mode adds the source colour weighted by its alpha to what is already drawn, so
     * glows only ever brighten.
     */
    private static void begin(boolean additive) {
        RenderSystem.enableBlend();
        if (additive) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        // Depth writes are off so these flat quads never hide later GUI draws through the depth
        // buffer.
        RenderSystem.depthMask(false);
    }

    /**
     * This always leaves blending disabled and the default blend function set, whatever the state
     * was before begin.
     */
    private static void end() {
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    // ================================ themed icons ==========================================

    /** A GUI-atlas sprite tinted to the given tones. */
    public static void icon(GuiGraphics g, ResourceLocation id, float x, float y, int scale, LanternTheme.Tones tones, float alpha) {
        // At or below about one 8-bit alpha step, the draw is skipped.
        if (alpha <= 0.004f) return;
        icon(g, Minecraft.getInstance().getGuiSprites().getSprite(id), x, y, scale, tones, alpha);
    }

    /** A block-atlas sprite tinted to the given tones. */
    public static void itemIcon(GuiGraphics g, ResourceLocation id, float x, float y, int scale, LanternTheme.Tones tones, float alpha) {
        if (alpha <= 0.004f) return;
        icon(g, Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(id), x, y, scale, tones, alpha);
    }

    /** Paints one atlas sprite tinted with {@code tones} at the given {@code alpha}, centred in a
     *  16px cell scaled by {@code scale}. */
    private static void icon(GuiGraphics g, TextureAtlasSprite sprite, float x, float y, int scale, LanternTheme.Tones tones, float alpha) {
        ShaderInstance shader = GLShaders.guiIcon();
        if (shader == null) return;

        g.flush(); // keep the painter order of the vanilla icons/text around this quad
        tone(shader, "Tone0", tones.outline());
        tone(shader, "Tone1", tones.dark());
        tone(shader, "Tone2", tones.mid());
        tone(shader, "Tone3", tones.light());
        tone(shader, "Tone4", tones.highlight());
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, sprite.atlasLocation());

        begin(false);
        // Scales below 1 are treated as 1.
        int s = Math.max(1, scale);
        float w = sprite.contents().width() * s;
        float h = sprite.contents().height() * s;
        // For a 12px sprite at scale 2, w is 24 and the offset is (32 - 24) / 2 = 4.
        float ox = snap(x + (16 * s - w) / 2);   // centre the frame in the 16px cell
        float oy = snap(y + (16 * s - h) / 2);
        // The vertex RGB is white and only alpha is carried, so the colour comes from the Tone
        // uniforms.
        int a = Math.round(Math.clamp(alpha, 0f, 1f) * 255) << 24;
        Matrix4f m = g.pose().last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        bb.addVertex(m, ox, oy, 0).setUv(sprite.getU0(), sprite.getV0()).setColor(a | 0xffffff);
        bb.addVertex(m, ox, oy + h, 0).setUv(sprite.getU0(), sprite.getV1()).setColor(a | 0xffffff);
        bb.addVertex(m, ox + w, oy + h, 0).setUv(sprite.getU1(), sprite.getV1()).setColor(a | 0xffffff);
        bb.addVertex(m, ox + w, oy, 0).setUv(sprite.getU1(), sprite.getV0()).setColor(a | 0xffffff);
        BufferUploader.drawWithShader(bb.buildOrThrow());
        end();
    }

    /** A tone-tinted GUI bar sprite clipped to the filled {@code fraction} of its width, faded by
     *  {@code alpha}. */
    public static void bar(GuiGraphics g, ResourceLocation id, float x, float y, int w, int h,
                           float fraction, LanternTheme.Tones tones, float alpha) {
        // A fraction at or below 0 snaps to width 0 and returns early.
        float width = snap(w * Math.clamp(fraction, 0f, 1f));
        if (alpha <= 0.004f || width <= 0) return;
        ShaderInstance shader = GLShaders.guiIcon();
        if (shader == null) return;

        g.flush();
        TextureAtlasSprite sprite = Minecraft.getInstance().getGuiSprites().getSprite(id);
        tone(shader, "Tone0", tones.outline());
        tone(shader, "Tone1", tones.dark());
        tone(shader, "Tone2", tones.mid());
        tone(shader, "Tone3", tones.light());
        tone(shader, "Tone4", tones.highlight());
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, sprite.atlasLocation());

        begin(false);
        float ox = snap(x);
        float oy = snap(y);
        // The u range ends at width / w of the sprite, so the filled run shows the left part of
        // the sprite at its own scale. For w 100 and fraction 0.5, it is cut halfway across.
        float umax = sprite.getU(width / w);  // the clipped run in texture space, never stretched
        int a = Math.round(Math.clamp(alpha, 0f, 1f) * 255) << 24;
        Matrix4f m = g.pose().last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        bb.addVertex(m, ox, oy, 0).setUv(sprite.getU0(), sprite.getV0()).setColor(a | 0xffffff);
        bb.addVertex(m, ox, oy + h, 0).setUv(sprite.getU0(), sprite.getV1()).setColor(a | 0xffffff);
        bb.addVertex(m, ox + width, oy + h, 0).setUv(umax, sprite.getV1()).setColor(a | 0xffffff);
        bb.addVertex(m, ox + width, oy, 0).setUv(umax, sprite.getV0()).setColor(a | 0xffffff);
        BufferUploader.drawWithShader(bb.buildOrThrow());
        end();
    }

    /** Like {@link #bar}, but only the run from {@code from} onward is drawn: between the
     *  fractions {@code from} and {@code to} the alpha ramps up from 0 to {@code alpha}, and
     *  beyond {@code to} the run is drawn at full {@code alpha}. */
    public static void barFadingIn(GuiGraphics g, ResourceLocation id, float x, float y, int w, int h,
                                   float fraction, LanternTheme.Tones tones, float alpha,
                                   float from, float to) {
        float width = snap(w * Math.clamp(fraction, 0f, 1f));
        float split = w * Math.clamp(from, 0f, 1f);
        float ramp = Math.max(split, w * Math.clamp(to, 0f, 1f));
        // ramp is never left of split. A fill that does not pass split draws nothing, and width is
        // snapped while split and ramp are not.
        if (alpha <= 0.004f || width <= split) return;
        ShaderInstance shader = GLShaders.guiIcon();
        if (shader == null) return;

        g.flush();
        TextureAtlasSprite sprite = Minecraft.getInstance().getGuiSprites().getSprite(id);
        tone(shader, "Tone0", tones.outline());
        tone(shader, "Tone1", tones.dark());
        tone(shader, "Tone2", tones.mid());
        tone(shader, "Tone3", tones.light());
        tone(shader, "Tone4", tones.highlight());
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, sprite.atlasLocation());

        begin(false);
        float ox = snap(x);
        float oy = snap(y);
        Matrix4f m = g.pose().last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // The fading run first, then the run past the ramp at full alpha.
        float arrived = Math.min(width, ramp);
        // target is the fraction of the ramp reached at the drawn edge. When from and to clamp to
        // the same point, ramp equals split and the ramp is a hard step. For w 100, from 0.2, to
        // 0.6, fraction 0.4: split 20, ramp 60, arrived 40, and target 0.5 fades from 0 to half
        // alpha.
        float target = ramp > split ? (arrived - split) / (ramp - split) : 1f;
        if (arrived > split) {
            // Both slices go into one buffer and share a single draw call.
            quadSlice(bb, m, sprite, ox, oy, w, h, split, arrived, 0f, alpha * target);
        }
        if (width > ramp) {
            quadSlice(bb, m, sprite, ox, oy, w, h, ramp, width, alpha, alpha);
        }
        BufferUploader.drawWithShader(bb.buildOrThrow());
        end();
    }

    /** A tone-tinted piece of a GUI bar sprite over {@code [from, to)} GUI px, sampled starting at
     *  sprite-x {@code u0}, at the given {@code alpha}. */
    public static void barPiece(GuiGraphics g, ResourceLocation id, float x, float y, int w, int h,
                                float from, float to, float u0, LanternTheme.Tones tones, float alpha) {
        if (alpha <= 0.004f || to - from <= 0.0001f) return;
        ShaderInstance shader = GLShaders.guiIcon();
        if (shader == null) return;

        g.flush();
        TextureAtlasSprite sprite = Minecraft.getInstance().getGuiSprites().getSprite(id);
        tone(shader, "Tone0", tones.outline());
        tone(shader, "Tone1", tones.dark());
        tone(shader, "Tone2", tones.mid());
        tone(shader, "Tone3", tones.light());
        tone(shader, "Tone4", tones.highlight());
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, sprite.atlasLocation());

        begin(false);
        float ox = snap(x);
        float oy = snap(y);
        // The texture run is as long as the screen run (to - from), so the piece is never
        // stretched. For w 100, u0 30, from 10, to 30: screen 10..30 samples sprite 0.3 to 0.5.
        float uA = sprite.getU(u0 / w);
        float uB = sprite.getU((u0 + to - from) / w);
        int a = Math.round(Math.clamp(alpha, 0f, 1f) * 255) << 24;
        Matrix4f m = g.pose().last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        bb.addVertex(m, ox + from, oy, 0).setUv(uA, sprite.getV0()).setColor(a | 0xffffff);
        bb.addVertex(m, ox + from, oy + h, 0).setUv(uA, sprite.getV1()).setColor(a | 0xffffff);
        bb.addVertex(m, ox + to, oy + h, 0).setUv(uB, sprite.getV1()).setColor(a | 0xffffff);
        bb.addVertex(m, ox + to, oy, 0).setUv(uB, sprite.getV0()).setColor(a | 0xffffff);
        BufferUploader.drawWithShader(bb.buildOrThrow());
        end();
    }

    /** A vertex-tinted GUI sprite from x-offset {@code from} to its right edge, its colour
     *  interpolated from {@code argbFrom} on the left to {@code argbTo} on the right. */
    public static void spriteAcross(GuiGraphics g, ResourceLocation id, float x, float y, int w, int h, int from, int argbFrom, int argbTo) {
        // When both ends are below alpha 2, nothing is drawn.
        if (((argbFrom >>> 24) & 0xff) < 2 && ((argbTo >>> 24) & 0xff) < 2) return;
        g.flush(); // the plain position/texture/colour shader needs no Tone uniforms
        TextureAtlasSprite sprite = Minecraft.getInstance().getGuiSprites().getSprite(id);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, sprite.atlasLocation());

        begin(false);
        float ox = snap(x);
        float oy = snap(y);
        // The left edge samples the sprite at from / w, so the piece is clipped rather than stretched.
        float uLeft = sprite.getU((float) from / w);
        Matrix4f m = g.pose().last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        bb.addVertex(m, ox + from, oy, 0).setUv(uLeft, sprite.getV0()).setColor(argbFrom);
        bb.addVertex(m, ox + from, oy + h, 0).setUv(uLeft, sprite.getV1()).setColor(argbFrom);
        bb.addVertex(m, ox + w, oy + h, 0).setUv(sprite.getU1(), sprite.getV1()).setColor(argbTo);
        bb.addVertex(m, ox + w, oy, 0).setUv(sprite.getU1(), sprite.getV0()).setColor(argbTo);
        BufferUploader.drawWithShader(bb.buildOrThrow());
        end();
    }

    /** One quad of the sprite over {@code [a, b)} with alpha interpolated {@code alphaA} to
     *  {@code alphaB}. */
    private static void quadSlice(BufferBuilder bb, Matrix4f m, TextureAtlasSprite sprite,
                                  float ox, float oy, int w, int h, float a, float b,
                                  float alphaA, float alphaB) {
        float uA = sprite.getU(a / w);
        float uB = sprite.getU(b / w);
        int cA = Math.round(Math.clamp(alphaA, 0f, 1f) * 255) << 24;
        int cB = Math.round(Math.clamp(alphaB, 0f, 1f) * 255) << 24;
        bb.addVertex(m, ox + a, oy, 0).setUv(uA, sprite.getV0()).setColor(cA | 0xffffff);
        bb.addVertex(m, ox + a, oy + h, 0).setUv(uA, sprite.getV1()).setColor(cA | 0xffffff);
        bb.addVertex(m, ox + b, oy + h, 0).setUv(uB, sprite.getV1()).setColor(cB | 0xffffff);
        bb.addVertex(m, ox + b, oy, 0).setUv(uB, sprite.getV0()).setColor(cB | 0xffffff);
    }

    /**
     * Unpacks ARGB into an RGBA vector in 0..1. For example, 0x80ff0000 becomes (1, 0, 0, about
     * 0.5).
     */
    private static void tone(ShaderInstance shader, String uniform, int argb) {
        shader.safeGetUniform(uniform).set(
                ((argb >> 16) & 0xff) / 255f,
                ((argb >> 8) & 0xff) / 255f,
                (argb & 0xff) / 255f,
                (argb >>> 24) / 255f);
    }

    // ================================= text =================================================

    /** Left-aligned single-line text at {@code x,y} (snapped to the device grid), with an
     *  optional shadow. */
    public static void text(GuiGraphics g, Font font, Component text, float x, float y, int argb, boolean shadow) {
        text(g, font, text.getVisualOrderText(), x, y, argb, shadow);
    }

    public static void text(GuiGraphics g, Font font, FormattedCharSequence text, float x, float y, int argb, boolean shadow) {
        if (((argb >>> 24) & 0xff) < 5) return; // nearly invisible: skip the whole draw
        g.pose().pushPose();
        g.pose().translate(snap(x), snap(y), 0); // never blur a glyph across two pixels
        g.drawString(font, text, 0, 0, argb, shadow);
        g.pose().popPose();
    }

    /** Horizontally centred on a column. */
    public static void textCentered(GuiGraphics g, Font font, Component text, float cx, float y, int argb, boolean shadow) {
        // Flooring half the width keeps the start offset a whole GUI unit. A width of 25 shifts
        // left by 12.
        text(g, font, text, cx - Mth.floor(font.width(text) / 2f), y, argb, shadow);
    }

    /** Right-aligned to a column. */
    public static void textRight(GuiGraphics g, Font font, Component text, float right, float y, int argb, boolean shadow) {
        text(g, font, text, right - font.width(text), y, argb, shadow);
    }

    /** Double-scale text centred on {@code cx}. */
    public static void textLarge(GuiGraphics g, Font font, Component text, float cx, float y, int argb, boolean shadow) {
        textLarge(g, font, text.getVisualOrderText(), cx, y, argb, shadow);
    }

    /** Double-scale text centred on {@code cx}; the doubled width makes the unscaled width the
     *  half-width offset. */
    public static void textLarge(GuiGraphics g, Font font, FormattedCharSequence text, float cx, float y, int argb, boolean shadow) {
        if (((argb >>> 24) & 0xff) < 5) return;
        g.pose().pushPose();
        // Snapping happens before the 2x scale, so the origin lands on a device pixel. The glyphs
        // at double size then follow from it.
        g.pose().translate(snap(cx - font.width(text)), snap(y), 0);
        g.pose().scale(2, 2, 1);
        g.drawString(font, text, 0, 0, argb, shadow);
        g.pose().popPose();
    }

    // ================================= colour ===============================================

    /** Scales alpha by {@code factor} (0..1), keeping RGB. */
    public static int fade(int argb, float factor) {
        // An alpha of 0x80 with factor 0.5 becomes 64. The factor is clamped, so a fade never
        // raises alpha.
        int a = Math.round((argb >>> 24) * Math.clamp(factor, 0f, 1f));
        return a << 24 | (argb & 0xffffff);
    }

    /** Per-channel lerp between two ARGB colours. */
    public static int blend(int from, int to, float k) {
        // With k clamped, every channel stays in 0..255. Blending 0 to 255 at 0.5 rounds 127.5 up
        // to 128.
        float c = Math.clamp(k, 0f, 1f);
        int a = Math.round(((from >>> 24) & 0xff) + (((to >>> 24) & 0xff) - ((from >>> 24) & 0xff)) * c);
        int r = Math.round(((from >> 16) & 0xff) + (((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * c);
        int gg = Math.round(((from >> 8) & 0xff) + (((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * c);
        int b = Math.round((from & 0xff) + ((to & 0xff) - (from & 0xff)) * c);
        return a << 24 | r << 16 | gg << 8 | b;
    }
}
