package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.github.priteto.createlanterns.construct.HardLightItem;
import io.github.priteto.createlanterns.construct.HardLightItems;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The look of hard-light items: buffers that redraw an item's geometry as a hologram, as a
 * translucent tint, or as a glow when hands are drawn under a shader pack.
 */
public final class HardLightItemLooks {
    /** Base alpha of the translucent tint. */
    private static final int TINT_ALPHA = 170;

    /** Base alpha of the glow on held items. */
    private static final float HELD_ALPHA = 0.6f;

    /** The highest alpha the held glow reaches. */
    private static final float HELD_MAX_ALPHA = 0.65f;

    /** How far the held glow's colour is dimmed. */
    private static final float HELD_BRIGHTNESS = 0.6f;

    /** The ways an item is drawn: as a hologram, tinted translucent, or glowing. */
    private enum Way {
        HOLOGRAM, TINTED, GLOWING
    }

    private HardLightItemLooks() {}

    /**
     * The buffers a stack draws through.
     *
     * @return the hard-light buffers, or the original ones when the stack is not hard light.
     */
    public static MultiBufferSource buffers(ItemStack stack, MultiBufferSource original) {
        HardLightItem item = HardLightItems.light(stack);
        if (item == null) return original;
        return buffers(item, original);
    }

    /**
     * The buffers a hard-light item draws through, in the band of its colour.
     */
    public static MultiBufferSource buffers(HardLightItem item, MultiBufferSource original) {
        // The band is found from the item's colour. The item's own colour also feeds the hologram
        // path below.
        Spectrum band = GLRegistries.byHardLight(item.color());
        // Without tinting the item is drawn as a hologram in its own colour.
        if (!tints()) return hologram(band, item.color(), original);
        // Hands drawn under a shader pack glow in a dimmed colour; elsewhere the item is tinted.
        if (IrisCompat.drawingHands()) {
            // Example: a hard-light colour of 0xFF8040 dimmed by 0.6 gives 0x994D26.
            return new Lit(original, band, dimmed(band.hardLight(), HELD_BRIGHTNESS),
                Way.GLOWING, heldAlpha(band));
        }
        return new Lit(
            original, band, band.hardLight(), Way.TINTED, tintAlpha(band));
    }

    /**
     * Whether items are tinted rather than drawn as holograms in the current pass.
     */
    private static boolean tints() {
        // The answer depends on the pack, the pass and shadow rendering at the moment of the call,
        // so buffers made for one pass carry that pass's way with them.
        return PackPasses.tintsItems(IrisCompat.shaderPackInUse(), RingRenderer.inWorldPass(), IrisCompat.renderingShadows());
    }

    /**
     * The buffers a construct is drawn through: a hologram in the band's hard-light colour, or a
     * translucent tint when items are tinted.
     */
    public static MultiBufferSource construct(Spectrum band, MultiBufferSource original) {
        if (!tints()) return hologram(band, band.hardLight(), original);
        return new Lit(original, band, band.hardLight(), Way.TINTED, tintAlpha(band));
    }

    /**
     * Buffers that draw everything as a hologram in the given colour.
     */
    public static MultiBufferSource hologram(Spectrum band, int color, MultiBufferSource original) {
        // The hologram path never reads the alpha; 255 only fills the slot.
        return new Lit(original, band, color, Way.HOLOGRAM, 255);
    }

    /** True when these buffers are already hard-light buffers. */
    public static boolean lit(MultiBufferSource buffers) {
        return buffers instanceof Lit;
    }

    /** The render types an item's geometry in the given render type is drawn in; empty when the type has no usable texture. */
    public static List<RenderType> drawnAs(HardLightItem item, RenderType type) {
        ResourceLocation texture = textureOf(type);
        if (texture == null) return List.of();
        Spectrum band = GLRegistries.byHardLight(item.color());
        // These choices must stay in step with the ways Lit.getBuffer draws, or the listed types
        // won't match what is drawn.
        if (!tints())
            return List.of(GLRenderTypes.hologram(texture, band, item.color(), false));
        // Held under a shader pack: the glow and its depth pass.
        if (IrisCompat.drawingHands())
            return List.of(
                GLRenderTypes.packGlow(texture),
                GLRenderTypes.packGlowDepth(texture));
        return List.of(RenderType.entityTranslucent(texture));
    }

    /**
     * Buffers that redraw each textured quad type in the chosen way and discard everything else.
     */
    private record Lit(MultiBufferSource original, Spectrum band, int color, Way way, int alpha)
        implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Non-quad types, glints and types with no texture are discarded instead of passed
            // through, so no solid copy of the item is drawn.
            ResourceLocation texture = textureOf(type);
            if (texture == null) {
                return DiscardingConsumer.INSTANCE;
            }
            return switch (way) {
                case HOLOGRAM -> original.getBuffer(GLRenderTypes.hologram(texture, band, color, false));
                // The source type's format goes along because the vertices arrive in that layout,
                // not the translucent type's.
                case TINTED -> new TintingConsumer(original.getBuffer(RenderType.entityTranslucent(texture)), color, alpha, type.format());
                case GLOWING -> new TintingConsumer(GLRenderTypes.packGlowWithDepth(original, texture), color, alpha, type.format());
            };
        }
    }

    /** The tint's alpha: the base alpha scaled by opacity and the pulse, at most full. */
    private static int tintAlpha(Spectrum band) {
        Spectrum.Look look = HardLightLooks.look(band);
        // The pulse is capped at 1, so it can only dim the tint. Example: opacity 1 and pulse 1.3
        // give 170; opacity 2 and pulse 1 give 340, capped to 255.
        return Math.round(Math.min(255, TINT_ALPHA * HardLightLooks.opacity(look)
            * Math.min(1, pulse(look))));
    }

    /** The held glow's alpha, capped at {@link #HELD_MAX_ALPHA}. */
    private static int heldAlpha(Spectrum band) {
        Spectrum.Look look = HardLightLooks.look(band);
        // The lerp maps the pulse to 0.5 + 0.5 × pulse. A pulse of 1.3 gives 1.15, and 0.6 × 1.15
        // = 0.69 is capped to 0.65.
        return PackPasses.glowAlpha(Math.min(HELD_MAX_ALPHA,
            HELD_ALPHA * HardLightLooks.opacity(look)
            // Only half of the pulse's swing reaches the held glow.
            * Mth.lerp(0.5f, 1, pulse(look))), 1);
    }

    private static float pulse(Spectrum.Look look) {
        return HardLightLooks.pulse(look, HardLightLooks.seconds(), HardLightLooks.calm());
    }

    /** An rgb colour with each channel scaled by {@code by}. */
    private static int dimmed(int rgb, float by) {
        // Each channel is rounded on its own and stays in 0–255 for a factor in [0,1].
        int red = Math.round((rgb >> 16 & 0xFF) * by);
        int green = Math.round((rgb >> 8 & 0xFF) * by);
        int blue = Math.round((rgb & 0xFF) * by);
        return red << 16 | green << 8 | blue;
    }

    /** The texture of a quad render type that is not a glint, or null. */
    private static ResourceLocation textureOf(RenderType type) {
        // Only quad geometry is redrawn; other modes and glint layers get no texture and are
        // dropped.
        return type.mode() == VertexFormat.Mode.QUADS && !RenderTypeTextures.glint(type)
            ? RenderTypeTextures.of(type) : null;
    }
}
