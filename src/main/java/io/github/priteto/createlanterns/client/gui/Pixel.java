/*
 * Draws GUI pixel art recoloured by a five-tone palette, plus plain fills, 1-px shapes, text,
 * tooltips and full-screen edge effects. Each Art names a GUI-atlas sprite, its natural pixel
 * size, a nine-slice border and its grey cut points. The sprite, region, regionSliced and icon
 * methods turn an Art into a list of PixelShapes pieces and pass it to draw. draw loads the tones
 * and cuts into the guiIcon shader and emits one quad per piece. The methods that change GL state
 * (draw, tinted, edgeShade, edgeGlow) flush GuiGraphics first and reset the state afterwards, so
 * they can be mixed with ordinary GuiGraphics calls. The shader's Cuts uniform is shared: draw
 * sets it for each art and then puts the even cuts back.
 */
package io.github.priteto.createlanterns.client.gui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.github.priteto.createlanterns.client.render.GLShaders;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/** The pixel-art drawing helpers; colours come in as arguments, geometry from {@link PixelShapes}. */
public final class Pixel {

    /** One art's luminance cut points: where each of its five regions starts, darkest first. */
    public record Greys(int dark, int mid, int light, int highlight) {

        /** The four cuts spread evenly over the grey range. */
        public static final Greys EVEN = new Greys(32, 96, 160, 224);

        /** The region's number for a measured grey: 0 outline, then 1-4 dark to highlight. */
        public int tone(int grey) {

            // Each comparison is strict, so a grey equal to a cut falls in the upper region. With
            // EVEN, grey 100 is not below 32 or 96 but is below 160, giving region 2, while grey
            // 96 also gives 2.
            return grey < this.dark ? 0 : grey < this.mid ? 1 : grey < this.light ? 2 : grey < this.highlight ? 3 : 4;
        }

        /** The four cuts shifted down half a grey and normalised to 0..1, as shader thresholds. */
        public float[] cuts() {

            // The cuts must ascend for every region to get a non-empty range; the order matches
            // dark, mid, light, highlight.
            return new float[] { cut(this.dark), cut(this.mid), cut(this.light), cut(this.highlight) };
        }

        private static float cut(int start) {

            // The half-grey shift puts the threshold between grey start-1 and start. For start 32
            // this gives 31.5/255, about 0.1235, so a texel of grey 32 (32/255) lands above it and
            // one of grey 31 lands below it.
            return (start - 0.5F) / 255.0F;
        }
    }

    /** A piece of pixel art: its sprite, that sprite's size, its nine-slice border and its greys. */
    public record Art(
            ResourceLocation id,
            int width,
            int height,
            int border,
            Greys greys) {
    }

    /**
     * Cut points used only by the arts below; each set ascends, as tone() and cuts() expect.
     */
    private static final Greys SLOT_GREYS = new Greys(15, 61, 121, 171);
    private static final Greys POPUP_GREYS = new Greys(17, 41, 67, 160);
    private static final Greys BOX_GREYS = new Greys(17, 59, 160, 224);
    private static final Greys OFFHAND_GREYS = new Greys(16, 64, 112, 138);
    private static final Greys GRAIN_GREYS = new Greys(32, 109, 160, 224);
    private static final Greys GRAIN_HOVERED_GREYS = new Greys(32, 115, 160, 224);

    /**
     * The width and height must match the sprite's real pixel size, because draw divides piece UVs
     * by them to find positions inside the sprite.
     */
    public static final Art SLOT = art("gamemode_switcher/slot", 26, 26, 3, SLOT_GREYS);
    public static final Art SELECTION = art("gamemode_switcher/selection", 26, 26, 3, Greys.EVEN);
    public static final Art OFFHAND = art("hud/hotbar_offhand_right", 29, 24, 0, OFFHAND_GREYS);
    public static final Art POPUP = art("popup/background", 236, 34, 6, POPUP_GREYS);
    public static final Art TOAST = art("toast/advancement", 160, 32, 4, BOX_GREYS);

    public static final Art BUTTON = art("widget/button", 200, 20, 3, Greys.EVEN);
    public static final Art BUTTON_HOVERED = art("widget/button_highlighted", 200, 20, 3, Greys.EVEN);
    /**
     * Same texture as BUTTON, but with its own cuts, so the same greys fall into different tone
     * bands.
     */
    public static final Art BUTTON_GRAIN = art("widget/button", 200, 20, 3, GRAIN_GREYS);
    public static final Art BUTTON_GRAIN_HOVERED = art("widget/button_highlighted", 200, 20, 3, GRAIN_HOVERED_GREYS);
    public static final Art BUTTON_DISABLED = art("widget/button_disabled", 200, 20, 1, Greys.EVEN);
    public static final Art FIELD = art("widget/text_field", 200, 20, 1, Greys.EVEN);
    public static final Art FIELD_FOCUSED = art("widget/text_field_highlighted", 200, 20, 1, Greys.EVEN);

    /** Every art piece. */
    public static final List<Art> ALL = List.of(
            SLOT, SELECTION, OFFHAND, POPUP, TOAST, BUTTON, BUTTON_HOVERED, BUTTON_GRAIN, BUTTON_GRAIN_HOVERED,
            BUTTON_DISABLED, FIELD, FIELD_FOCUSED);

    /** The offhand slot frame's fixed place inside the offhand art. */
    public static final int OFFHAND_FRAME_X = 7;
    public static final int OFFHAND_FRAME_Y = 1;
    public static final int OFFHAND_FRAME = 22;

    /**
     * A full texture path, not a GUI-atlas sprite id, so it is drawn with blit rather than through
     * draw.
     */
    public static final ResourceLocation VIGNETTE = ResourceLocation.withDefaultNamespace(
            "textures/misc/vignette.png");

    /**
     * Neutral thresholds that the Cuts uniform is left at between draws.
     */
    private static final float[] EVEN_CUTS = { 0.125F, 0.375F, 0.625F, 0.875F };

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private Pixel() {

    }

    /**
     * Every art id is placed in the default namespace, so each Art refers to a vanilla GUI sprite
     * path.
     */
    private static Art art(String path, int width, int height, int border, Greys greys) {

        return new Art(ResourceLocation.withDefaultNamespace(path), width, height, border, greys);
    }

    /** Draw a piece of pixel art at its natural size. */
    public static void sprite(
            GuiGraphics g,
            Art art,
            int x,
            int y,
            LanternTheme.Tones tones,
            float alpha) {

        // The natural size is passed as the target size, so nineSlice is asked to reproduce the
        // sprite unscaled.
        sprite(g, art, x, y, art.width(), art.height(), tones, alpha);
    }

    /** Draw a piece of pixel art nine-sliced to {@code width}×{@code height}. */
    public static void sprite(
            GuiGraphics g,
            Art art,
            int x,
            int y,
            int width,
            int height,
            LanternTheme.Tones tones,
            float alpha) {

        // nineSlice returns pieces in local coordinates with u/v in art pixels; draw adds x and y
        // and normalises u/v by the art's size.
        draw(g, art, x, y, PixelShapes.nineSlice(art.width(), art.height(), art.border(), width, height), tones,
                alpha);
    }

    /** Draw a width×height region starting at (u, v) inside the art. */
    public static void region(
            GuiGraphics g,
            Art art,
            int u,
            int v,
            int width,
            int height,
            int x,
            int y,
            LanternTheme.Tones tones,
            float alpha) {

        // An empty or negative region is dropped here, before any GL state is touched.
        if (width <= 0 || height <= 0) {

            return;
        }

        // One piece at the local origin that samples the art 1:1, starting at (u, v).
        draw(g, art, x, y, List.of(new PixelShapes.Piece(0, 0, width, height, u, v)), tones, alpha);
    }

    /**
     * Draw a regionWidth×regionHeight block starting at (u, v) inside the art, nine-sliced with
     * {@code border}-thick edges to width×height.
     */
    public static void regionSliced(
            GuiGraphics g,
            Art art,
            int u,
            int v,
            int regionWidth,
            int regionHeight,
            int border,
            int x,
            int y,
            int width,
            int height,
            LanternTheme.Tones tones,
            float alpha) {

        // nineSlice treats the region as if it were a whole sprite, so its u/v start at 0.
        List<PixelShapes.Piece> pieces = new ArrayList<>();

        for (PixelShapes.Piece piece : PixelShapes.nineSlice(regionWidth, regionHeight, border, width, height)) {

            // Adding u and v moves each sample into the region, while draw still normalises by the
            // whole art's size. For a region at u=10, a piece at u=3 samples art pixel 13.
            pieces.add(new PixelShapes.Piece(piece.x(), piece.y(), piece.width(), piece.height(), piece.u() + u,
                    piece.v() + v));
        }

        draw(g, art, x, y, pieces, tones, alpha);
    }

    /** Draw a GUI sprite at its natural size, recoloured by the tones. */
    public static void icon(
            GuiGraphics g,
            ResourceLocation id,
            int x,
            int y,
            LanternTheme.Tones tones,
            float alpha) {

        // The sprite's real size is read from the atlas so the synthetic Art below normalises UVs
        // correctly.
        TextureAtlasSprite sprite = Minecraft.getInstance().getGuiSprites().getSprite(id);
        int width = sprite.contents().width();
        int height = sprite.contents().height();

        // The synthetic Art has border 0 and the even cuts, so any icon is split into tone bands
        // at the even thresholds.
        draw(g, new Art(id, width, height, 0, Greys.EVEN), x, y,
                List.of(new PixelShapes.Piece(0, 0, width, height, 0, 0)), tones, alpha);
    }

    /** Draw an icon sprite centred on a point. */
    public static void iconCentred(
            GuiGraphics g,
            ResourceLocation id,
            int cx,
            int cy,
            LanternTheme.Tones tones,
            float alpha) {

        TextureAtlasSprite sprite = Minecraft.getInstance().getGuiSprites().getSprite(id);
        // Integer halving rounds down, so an odd sprite sits one pixel right of true centre. A
        // 15-px icon at cx=100 starts at 93, which leaves 7 px on each side of column 100.
        icon(g, id, cx - sprite.contents().width() / 2, cy - sprite.contents().height() / 2, tones, alpha);
    }

    private static void draw(
            GuiGraphics g,
            Art art,
            int x,
            int y,
            List<PixelShapes.Piece> pieces,
            LanternTheme.Tones tones,
            float alpha) {

        // Near-invisible or empty draws return before any flush or GL change, so there is nothing
        // to restore. A non-empty list also ensures the buffer gets vertices, because buildOrThrow
        // below needs at least one.
        if (alpha <= 0.004F || pieces.isEmpty()) {

            return;
        }

        ShaderInstance shader = GLShaders.guiIcon();

        // If the shader is null, nothing is drawn and no state has been changed yet.
        if (shader == null) {

            return;
        }

        // The atlas sprite maps 0..1 positions within the sprite to atlas coordinates through getU
        // and getV.
        TextureAtlasSprite sprite = Minecraft.getInstance().getGuiSprites().getSprite(art.id());

        // Flush pending GuiGraphics draws before switching to the custom shader.
        g.flush();

        // Each grey band of the art maps to one of the five tones.
        tone(shader, "Tone0", tones.outline());
        tone(shader, "Tone1", tones.dark());
        tone(shader, "Tone2", tones.mid());
        tone(shader, "Tone3", tones.light());
        tone(shader, "Tone4", tones.highlight());
        // The cuts decide which grey band, and so which tone uniform, each texel of this art
        // takes.
        cuts(shader, art.greys().cuts());
        RenderSystem.setShader(() -> shader);
        // Texture unit 0 is bound to the whole atlas; the UVs below pick out this sprite within
        // it.
        RenderSystem.setShaderTexture(0, sprite.atlasLocation());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // no depth writes while drawing the pieces
        RenderSystem.depthMask(false);

        // The vertex colour carries only opacity, with RGB kept white, because the colours come
        // from the tone uniforms. For example, alpha 0.5 rounds 127.5 to 128, giving 0x80FFFFFF.
        int colour = Math.round(Math.clamp(alpha, 0.0F, 1.0F) * 255.0F) << 24 | 0xFFFFFF;
        // Using the current pose makes the GuiGraphics matrix stack's translations and scales
        // apply to these quads.
        Matrix4f pose = g.pose().last().pose();
        // All pieces go into one buffer and are drawn in a single call.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

        for (PixelShapes.Piece piece : pieces) {

            // UVs are fractions of the art size, mapped into the atlas. With width 200, a piece at
            // u=197 and 3 wide spans 0.985 to 1.0 of the sprite.
            float u0 = sprite.getU((float) piece.u() / art.width());
            float u1 = sprite.getU((float) (piece.u() + piece.width()) / art.width());
            float v0 = sprite.getV((float) piece.v() / art.height());
            float v1 = sprite.getV((float) (piece.v() + piece.height()) / art.height());
            float left = x + piece.x();
            float top = y + piece.y();
            float right = left + piece.width();
            float bottom = top + piece.height();

            // The four corners are emitted in order around the quad: top-left, bottom-left,
            // bottom-right, top-right.
            buffer.addVertex(pose, left, top, 0.0F).setUv(u0, v0).setColor(colour);
            buffer.addVertex(pose, left, bottom, 0.0F).setUv(u0, v1).setColor(colour);
            buffer.addVertex(pose, right, bottom, 0.0F).setUv(u1, v1).setColor(colour);
            buffer.addVertex(pose, right, top, 0.0F).setUv(u1, v0).setColor(colour);
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());

        // Restores depth writes and blending after the draw; defaultBlendFunc was set earlier, so
        // the blend function needs no reset here.
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();

        // reset the cuts to neutral for the shader's next user
        cuts(shader, EVEN_CUTS);
    }

    private static void tone(
            ShaderInstance shader,
            String uniform,
            int argb) {

        // Unpacks ARGB into an RGBA vec4 in 0..1. For example, 0x80FF0000 becomes (1, 0, 0, about
        // 0.502).
        shader.safeGetUniform(uniform).set(
                (argb >> 16 & 0xFF) / 255.0F,
                (argb >> 8 & 0xFF) / 255.0F,
                (argb & 0xFF) / 255.0F,
                (argb >>> 24 & 0xFF) / 255.0F);
    }

    private static void cuts(
            ShaderInstance shader,
            float[] cuts) {

        // Only the first four entries are read, so the array must hold at least four.
        shader.safeGetUniform("Cuts").set(cuts[0], cuts[1], cuts[2], cuts[3]);
    }

    /** Draw a sprite stretched to a rect, tinted by an ARGB colour. */
    public static void tinted(
            GuiGraphics g,
            ResourceLocation id,
            int x,
            int y,
            int width,
            int height,
            int argb) {

        // Alpha is taken from the top byte and then used as the fourth setColor channel.
        float alpha = (argb >>> 24 & 0xFF) / 255.0F;

        if (alpha <= 0.004F || width <= 0 || height <= 0) {

            return;
        }

        // The flush lets earlier batched draws render before the colour changes, so they are not
        // tinted.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.setColor(
                (argb >> 16 & 0xFF) / 255.0F,
                (argb >> 8 & 0xFF) / 255.0F,
                (argb & 0xFF) / 255.0F,
                alpha);
        // blitSprite stretches the sprite to the rect, and setColor multiplies every texel by the
        // ARGB colour.
        g.blitSprite(id, x, y, width, height);
        // Resetting to opaque white keeps the tint from leaking into later draws.
        g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    /** Solid fill, skipped when empty or fully transparent. */
    public static void box(
            GuiGraphics g,
            int x,
            int y,
            int width,
            int height,
            int argb) {

        // Zero alpha is tested on the top byte alone; for any other colour, fill gets exclusive
        // right and bottom edges x+width and y+height.
        if (width <= 0 || height <= 0 || (argb >>> 24) == 0) {

            return;
        }

        g.fill(x, y, x + width, y + height, argb);
    }

    /** 1-px frame, built from boxes. */
    public static void frame(
            GuiGraphics g,
            int x,
            int y,
            int width,
            int height,
            int argb) {

        if (width <= 0 || height <= 0 || (argb >>> 24) == 0) {

            return;
        }

        // Thin frames fall through box's guard. A 10×1 frame draws only the top row, because both
        // side boxes get height -1 and are skipped. A 10×2 frame gets top and bottom rows, with
        // zero-height sides.
        g.drawManaged(() -> {
            box(g, x, y, width, 1, argb);

            if (height > 1) {

                box(g, x, y + height - 1, width, 1, argb);
            }

            box(g, x, y + 1, 1, height - 2, argb);

            if (width > 1) {

                box(g, x + width - 1, y + 1, 1, height - 2, argb);
            }
        });
    }

    /** Fill 1-px-tall runs, offset by (x, y). */
    public static void runs(
            GuiGraphics g,
            int x,
            int y,
            List<PixelShapes.Run> runs,
            int argb) {

        if ((argb >>> 24) == 0 || runs.isEmpty()) {

            return;
        }

        g.drawManaged(() -> {
            for (PixelShapes.Run run : runs) {

                // Each run is one pixel tall and covers length pixels from its start, shifted by
                // (x, y).
                g.fill(x + run.x(), y + run.y(), x + run.x() + run.length(), y + run.y() + 1, argb);
            }
        });
    }

    /** Draw a line between two points in absolute coordinates. */
    public static void line(
            GuiGraphics g,
            int x0,
            int y0,
            int x1,
            int y1,
            int argb) {

        // The offset is zero because the line's runs already hold absolute coordinates.
        runs(g, 0, 0, PixelShapes.line(x0, y0, x1, y1), argb);
    }

    /**
     * This method and the shape methods after it offset PixelShapes' runs by (x, y) and fill them
     * through runs.
     */
    public static void disc(
            GuiGraphics g,
            int x,
            int y,
            int diameter,
            int argb) {

        runs(g, x, y, PixelShapes.disc(diameter), argb);
    }

    public static void circle(
            GuiGraphics g,
            int x,
            int y,
            int diameter,
            int argb) {

        runs(g, x, y, PixelShapes.circle(diameter), argb);
    }

    public static void ring(
            GuiGraphics g,
            int x,
            int y,
            int diameter,
            int thickness,
            int argb) {

        runs(g, x, y, PixelShapes.ring(diameter, thickness), argb);
    }

    public static void arc(
            GuiGraphics g,
            int x,
            int y,
            int diameter,
            int thickness,
            double from,
            double to,
            int argb) {

        runs(g, x, y, PixelShapes.arc(diameter, thickness, from, to), argb);
    }

    public static void chevron(
            GuiGraphics g,
            int x,
            int y,
            int size,
            PixelShapes.Facing facing,
            int argb) {

        runs(g, x, y, PixelShapes.chevron(size, facing), argb);
    }

    public static void arrowhead(
            GuiGraphics g,
            int x,
            int y,
            int size,
            PixelShapes.Facing facing,
            int argb) {

        runs(g, x, y, PixelShapes.arrowhead(size, facing), argb);
    }

    /** A text shadow colour: each colour channel quartered, alpha kept. */
    public static int shadowOf(
            int argb) {

        // Masking with 0xFCFCFC clears each channel's two low bits, so the shift by 2 cannot carry
        // bits into the channel below. White 0xFFFFFFFF becomes 0xFF3F3F3F.
        return argb & 0xFF000000 | (argb & 0xFCFCFC) >> 2;
    }

    /** Draw text with its shadow; near-transparent text is skipped. */
    public static void text(
            GuiGraphics g,
            Font font,
            Component text,
            int x,
            int y,
            int argb) {

        text(g, font, text.getVisualOrderText(), x, y, argb);
    }

    public static void text(
            GuiGraphics g,
            Font font,
            String text,
            int x,
            int y,
            int argb) {

        // Text with an alpha byte below 5 is skipped before drawString is called.
        if ((argb >>> 24 & 0xFF) < 5) {

            return; // nearly invisible: skip
        }

        g.drawString(font, text, x, y, argb, true);
    }

    public static void text(
            GuiGraphics g,
            Font font,
            FormattedCharSequence text,
            int x,
            int y,
            int argb) {

        if ((argb >>> 24 & 0xFF) < 5) {

            return;
        }

        g.drawString(font, text, x, y, argb, true);
    }

    public static void textCentred(
            GuiGraphics g,
            Font font,
            Component text,
            int cx,
            int y,
            int argb) {

        // Centres by subtracting half the width, rounded down. Text 41 px wide at cx=100 starts at
        // x=80.
        text(g, font, text, cx - font.width(text) / 2, y, argb);
    }

    public static void textCentred(
            GuiGraphics g,
            Font font,
            FormattedCharSequence text,
            int cx,
            int y,
            int argb) {

        text(g, font, text, cx - font.width(text) / 2, y, argb);
    }

    /**
     * Draw text without shadow inside a 1-px black outline, both at the given alpha.
     */
    public static void outlined(
            GuiGraphics g,
            Font font,
            String text,
            int x,
            int y,
            int rgb,
            float alpha) {

        if (alpha <= 0.02F) {

            return;
        }

        // Black at the requested alpha, used for the four offset copies that form the outline.
        int black = Spectrum.Palette.argb(0, alpha);

        // The four copies offset by one pixel in each direction are drawn first, and the coloured
        // text last, so it sits on top of them.
        g.drawManaged(() -> {

            g.drawString(font, text, x + 1, y, black, false);
            g.drawString(font, text, x - 1, y, black, false);
            g.drawString(font, text, x, y + 1, black, false);
            g.drawString(font, text, x, y - 1, black, false);
            g.drawString(font, text, x, y, Spectrum.Palette.argb(rgb, alpha), false);
        });
    }

    /** Draw the vanilla tooltip background in the given colours; skipped when all are transparent. */
    public static void tooltip(
            GuiGraphics g,
            int x,
            int y,
            int width,
            int height,
            int fill,
            int borderTop,
            int borderBottom) {

        // OR-ing the colours and taking the top byte is non-zero if any one of them has alpha. A
        // transparent fill with a 0x40-alpha border still draws.
        if (((fill | borderTop | borderBottom) >>> 24) == 0) {

            return;
        }

        // Passing fill for both background colours gives a flat fill; the 0 is the z level.
        TooltipRenderUtil.renderTooltipBackground(g, x, y, width, height, 0, fill, fill, borderTop, borderBottom);
    }

    public static void tooltip(
            GuiGraphics g,
            int x,
            int y,
            int width,
            int height,
            LanternTheme theme,
            float alpha) {

        Spectrum.Palette palette = theme.palette();

        // The fill keeps 0.94 of the requested alpha and both borders keep 0.60.
        tooltip(g, x, y, width, height,
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.abyss(), 0x000000, 0.30F), 0.94F * alpha),
                Spectrum.Palette.argb(palette.secondary(), 0.60F * alpha),
                Spectrum.Palette.argb(palette.shadow(), 0.60F * alpha));
    }

    /**
     * Darken the screen's edges toward {@code rgb} through the vignette art, scaled by {@code strength} (0..1).
     */
    public static void edgeShade(GuiGraphics g, int rgb, float strength) {

        // Strength is clamped to 0..1, and values at or below 0.003 draw nothing before any state
        // changes.
        float k = Math.clamp(strength, 0.0F, 1.0F);

        if (k <= 0.003F) {
            return;
        }

        g.flush();
        RenderSystem.enableBlend();
        // With depth testing and depth writes off, the overlay covers everything already drawn;
        // screenDone turns both back on.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        // dst * (1 - src colour), where the source colour is k * (1 - rgb): a multiply toward rgb.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // Each channel's source value is k times (1 - channel) times the texel. With rgb black and
        // k 0.5, every channel is multiplied by 1 - 0.5×texel; a channel at 255 in rgb is left
        // unchanged.
        g.setColor(
                k * (1.0F - (rgb >> 16 & 0xFF) / 255.0F),
                k * (1.0F - (rgb >> 8 & 0xFF) / 255.0F),
                k * (1.0F - (rgb & 0xFF) / 255.0F),
                1.0F);
        // Draws the whole vignette texture once, stretched over the GUI-scaled screen at z -90.
        g.blit(VIGNETTE, 0, 0, -90, 0.0F, 0.0F, g.guiWidth(), g.guiHeight(), g.guiWidth(), g.guiHeight());
        // Puts colour, depth and blend back to defaults for the following draws.
        screenDone(g);
    }

    /**
     * Add a coloured glow at the screen's edges: the same vignette art, blended additively with alpha
     * {@code strength}. The counterpart of {@link #edgeShade}.
     */
    public static void edgeGlow(GuiGraphics g, int rgb, float strength) {

        float k = Math.clamp(strength, 0.0F, 1.0F);

        if (k <= 0.003F) {
            return;
        }

        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        // Additive blending, destination plus source × alpha, so k scales how much of rgb is
        // added.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        g.setColor(
                (rgb >> 16 & 0xFF) / 255.0F,
                (rgb >> 8 & 0xFF) / 255.0F,
                (rgb & 0xFF) / 255.0F,
                k);
        g.blit(VIGNETTE, 0, 0, -90, 0.0F, 0.0F, g.guiWidth(), g.guiHeight(), g.guiWidth(), g.guiHeight());
        screenDone(g);
    }

    private static void screenDone(GuiGraphics g) {

        // Both edge methods rely on this reset: white colour, depth writes and testing on, default
        // blend function, blending off.
        g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }
}
