/*
 * Defines the mod's custom render types by combining vanilla render-state shards with the mod's
 * own shaders, blend modes, output targets and layering. Hard light, FX and beam each have one
 * fixed bright type and one fixed dark type, and small selectors pick between them. Per-texture
 * types come from memoised factories, so asking again with the same texture returns the same
 * instance. Hologram types are also memoised, on a texture plus a packed long key, and their
 * output shard turns that key back into shader uniforms each time the type is set up. The pack
 * glow can be fed through one consumer that writes both a colour pass and a depth-only pass.
 */
package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;

import io.github.priteto.createlanterns.client.flight.FlightAura;
import io.github.priteto.createlanterns.client.title.FlyerAura;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4fStack;

/**
 * The mod's custom {@link RenderType}s: hard light, FX, beams, pixel light, auras, holograms and glows.
 */
public final class GLRenderTypes extends RenderType {

    /**
     * Private so the class is only a holder for static types. Extending RenderType gives
     * unqualified access to the inherited create method and the shard constants used below.
     */
    private GLRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                          boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, crumbling, sort, setup, clear);
    }

    /** The particle atlas the FX sprites come from. */
    public static final ResourceLocation FX_ATLAS = TextureAtlas.LOCATION_PARTICLES;

    /** The vanilla beacon-beam texture. */
    public static final ResourceLocation BEAM_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/beacon_beam.png");

    /**
     * The shard takes a supplier, so the GLShaders instance is looked up each time the state is
     * set up rather than when this class loads. A shader reload is therefore picked up without
     * rebuilding the types.
     */
    private static final ShaderStateShard HARDLIGHT_SHADER = new ShaderStateShard(GLShaders::hardlight);
    private static final ShaderStateShard FX_SHADER = new ShaderStateShard(GLShaders::fx);

    // Hard-light geometry: lightning blend, colour only, no cull.
    public static final RenderType HARDLIGHT = create("createlanterns_hardlight",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
            CompositeState.builder()
                    .setShaderState(HARDLIGHT_SHADER)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    // FX sprites from the particle atlas, lightning blend.
    public static final RenderType FX = create("createlanterns_fx",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 16384, false, false,
            CompositeState.builder()
                    .setShaderState(FX_SHADER)
                    .setTextureState(new TextureStateShard(FX_ATLAS, false, false))
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    // Beam column over the beacon-beam texture, lightning blend, no cull.
    public static final RenderType BEAM = create("createlanterns_beam",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 2048, false, false,
            CompositeState.builder()
                    .setShaderState(FX_SHADER)
                    .setTextureState(new TextureStateShard(BEAM_TEXTURE, false, false))
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    // Dark variants: the same recipes with translucent blending instead of lightning blending.
    public static final RenderType HARDLIGHT_DARK = create("createlanterns_hardlight_dark",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
            CompositeState.builder()
                    .setShaderState(HARDLIGHT_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));
    public static final RenderType FX_DARK = create("createlanterns_fx_dark",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 16384, false, false,
            CompositeState.builder()
                    .setShaderState(FX_SHADER)
                    .setTextureState(new TextureStateShard(FX_ATLAS, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));
    /**
     * Same recipe as FX_DARK but under its own name. That makes it a separate RenderType whose
     * quads batch and flush apart from the dark FX quads.
     */
    public static final RenderType FX_SMOKE = create("createlanterns_fx_smoke",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 16384, false, false,
            CompositeState.builder()
                    .setShaderState(FX_SHADER)
                    .setTextureState(new TextureStateShard(FX_ATLAS, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));
    public static final RenderType BEAM_DARK = create("createlanterns_beam_dark",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 2048, false, false,
            CompositeState.builder()
                    .setShaderState(FX_SHADER)
                    .setTextureState(new TextureStateShard(BEAM_TEXTURE, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    /**
     * With dark true this returns the translucent-blend variant, otherwise the lightning-blend
     * one; fx and beam below choose the same way.
     */
    public static RenderType hardlight(boolean dark) {
        return dark ? HARDLIGHT_DARK : HARDLIGHT;
    }
    public static RenderType fx(boolean dark) {
        return dark ? FX_DARK : FX;
    }
    public static RenderType beam(boolean dark) {
        return dark ? BEAM_DARK : BEAM;
    }

    // -------------------------------------------------------------------------------------------
    // Pixel light: block-atlas geometry drawn with the pixel-light shader, premultiplied blend,
    // with the swirl sprite's position handed to the shader through a texturing state.
    // -------------------------------------------------------------------------------------------

    private static final ShaderStateShard PIXEL_LIGHT_SHADER = new ShaderStateShard(GLShaders::pixelLight);

    // Premultiplied-alpha blend.
    private static final TransparencyStateShard PIXEL_BLEND = new TransparencyStateShard(
            "createlanterns_pixel_blend",
            () -> {
                // Source colour factor ONE means the shader output must already be multiplied by
                // its alpha. For example, colour 0.5 at alpha 0.5 over a destination of 1.0 gives
                // 0.5 + 1.0 × 0.5 = 1.0.
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                        GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            },
            () -> {
                // Restoring the default blend function on clear keeps the premultiplied factors
                // from leaking into whatever type draws next.
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });

    /** The vanilla nether-portal sprite, used as the swirl source. */
    public static final ResourceLocation PIXEL_SWIRL =
            ResourceLocation.withDefaultNamespace("block/nether_portal");


    // Passes the swirl sprite's atlas position to the pixel-light shader.
    private static void pixelSwirl() {
        // Runs as the texturing setup every time PIXEL_LIGHT is drawn. It returns early while the
        // shader is not loaded, so the uniform is simply left unset.
        ShaderInstance shader = GLShaders.pixelLight();
        if (shader == null) return;
        // The sprite is looked up in the block atlas on every setup, so its position stays correct
        // after the atlas is restitched. It is the same atlas that PIXEL_LIGHT binds as its
        // texture.
        TextureAtlasSprite swirl = Minecraft.getInstance().getModelManager()
                .getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(PIXEL_SWIRL);
        // getX and getY are the sprite's pixel corner inside the atlas. safeGetUniform avoids a
        // null when the shader does not declare SwirlOrigin.
        shader.safeGetUniform("SwirlOrigin").set(swirl.getX(), swirl.getY());
    }


    /**
     * Sort is true, so the buffered quads are ordered by distance before upload, which
     * premultiplied translucency needs. The 65536-byte buffer is the largest here because
     * NEW_ENTITY vertices are wide.
     */
    public static final RenderType PIXEL_LIGHT = create("createlanterns_pixel_light",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 65536, false, true,
            CompositeState.builder()
                    .setShaderState(PIXEL_LIGHT_SHADER)
                    .setTextureState(new TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, false))
                    .setTransparencyState(PIXEL_BLEND)
                    .setTexturingState(new TexturingStateShard("createlanterns_pixel_swirl",
                            GLRenderTypes::pixelSwirl, () -> {}))
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    // -------------------------------------------------------------------------------------------
    // Flight aura mask: outline-shader silhouettes drawn into FlightAura's mask target, depth
    // tested, pulled slightly forward so they win against coplanar layers.
    // -------------------------------------------------------------------------------------------

    private static final OutputStateShard AURA_MASK_TARGET = new OutputStateShard(
            "createlanterns_aura_mask",
            () -> FlightAura.maskTarget().bindWrite(false),
            () -> Minecraft.getInstance().getMainRenderTarget().bindWrite(false));

    /** Scales the model view slightly toward the camera so the layer draws over coplanar armour. */
    private static final LayeringStateShard OVER_ARMOUR = new LayeringStateShard(
            "createlanterns_over_armour",
            () -> {
                // Push and pop must pair up exactly: the clear step pops this same matrix, and an
                // unmatched push would shift every later draw.
                Matrix4fStack stack = RenderSystem.getModelViewStack();
                stack.pushMatrix();
                // Scaling about the view origin moves each vertex 0.06% closer to the camera. A
                // point 10 blocks away comes 0.006 blocks nearer, enough to pass the LEQUAL depth
                // test against armour drawn in the same plane.
                stack.scale(0.9994F, 0.9994F, 0.9994F);
                // The stack change only affects rendering once it is uploaded to the shader state
                // here.
                RenderSystem.applyModelViewMatrix();
            },
            () -> {
                RenderSystem.getModelViewStack().popMatrix();
                // Re-uploading after the pop puts the unscaled model view back before the next
                // type draws.
                RenderSystem.applyModelViewMatrix();
            });

    /**
     * Every texture gets its own type, cached for the life of the game, but all of them share one
     * name. The outline shader writes flat silhouettes into FlightAura's mask target, and clearing
     * the type rebinds the main target. The false argument to bindWrite leaves the viewport as it
     * is.
     */
    private static final Function<ResourceLocation, RenderType> AURA_MASK = Util.memoize(texture ->
            create("createlanterns_aura_mask",
                    DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
                    CompositeState.builder()
                            .setShaderState(RENDERTYPE_OUTLINE_SHADER)
                            .setTextureState(new TextureStateShard(texture, false, false))
                            .setCullState(NO_CULL)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .setOutputState(AURA_MASK_TARGET)
                            .setLayeringState(OVER_ARMOUR)
                            .createCompositeState(false)));

    /**
     * Repeated calls with an equal texture return the same instance, so their quads land in one
     * buffer.
     */
    public static RenderType auraMask(ResourceLocation texture) {
        return AURA_MASK.apply(texture);
    }

    // -------------------------------------------------------------------------------------------
    // Title flyers: silhouettes drawn into FlyerAura's mask target without depth testing.
    // -------------------------------------------------------------------------------------------

    private static final OutputStateShard TITLE_AURA_TARGET = new OutputStateShard(
            "createlanterns_title_aura",
            () -> FlyerAura.maskTarget().bindWrite(false),
            () -> Minecraft.getInstance().getMainRenderTarget().bindWrite(false));

    /**
     * Unlike the flight aura mask, this type has no depth test and no over-armour layering, so
     * every silhouette reaches FlyerAura's mask whatever lies in front of it.
     */
    private static final Function<ResourceLocation, RenderType> TITLE_AURA_MASK = Util.memoize(texture ->
            create("createlanterns_title_aura_mask",
                    DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
                    CompositeState.builder()
                            .setShaderState(RENDERTYPE_OUTLINE_SHADER)
                            .setTextureState(new TextureStateShard(texture, false, false))
                            .setCullState(NO_CULL)
                            .setDepthTestState(NO_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .setOutputState(TITLE_AURA_TARGET)
                            .createCompositeState(false)));

    /**
     * Memoised per texture in the same way as auraMask.
     */
    public static RenderType titleAuraMask(ResourceLocation texture) {
        return TITLE_AURA_MASK.apply(texture);
    }

    // -------------------------------------------------------------------------------------------
    // Holograms: colour, designing flag, flash level, dimness and band are packed into the
    // memoise key, and the output shard sets the matching shader uniforms.
    // -------------------------------------------------------------------------------------------

    private static final ShaderStateShard HOLOGRAM_SHADER = new ShaderStateShard(GLShaders::hologramEntity);

    /**
     * Key layout: bits 0–23 hold the RGB colour, bit 24 the designing flag, 25–28 the flash level,
     * 29–34 the dimness and 35–38 the band index. For example, colour 0x33CCFF with designing set
     * and flash level 8 packs as 0x33CCFF | 1<<24 | 8<<25.
     */
    private static final long DESIGNING = 1L << 24; // 24 bits of colour below it
    private static final int FLASH_SHIFT = 25;      // 4 flash bits
    /**
     * Flash is quantised to 0..15, the largest value 4 bits can hold.
     */
    private static final int FLASH_LEVELS = 15;
    private static final int DIM_SHIFT = 29;        // 6 dimness bits
    /**
     * Dimness is quantised to 0..63, the largest value 6 bits can hold.
     */
    private static final int DIM_LEVELS = 63;
    private static final int BAND_SHIFT = 35;       // 4 band bits
    /** Lowest hologram brightness: a lit hologram never goes fully dark. */
    private static final float MIN_BRIGHTNESS = 0.1F;
    /**
     * One type is cached per texture and key pair, and the hex key in the output shard's name
     * keeps each pair's state distinct. The output shard changes no target. Its setup only decodes
     * the key and sets the hologram uniforms, so each combination draws with its own values.
     */
    private static final BiFunction<ResourceLocation, Long, RenderType> HOLOGRAM =
            Util.memoize((texture, key) -> create("createlanterns_hologram",
                    DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
                    CompositeState.builder()
                            .setShaderState(HOLOGRAM_SHADER)
                            .setTextureState(new TextureStateShard(texture, false, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(COLOR_DEPTH_WRITE)
                            .setOutputState(new OutputStateShard("createlanterns_hologram_" + Long.toHexString(key),
                                    () -> {
                                        ShaderInstance shader = GLShaders.hologramEntity();
                                        // The low 24 bits give the colour and bit 24 gives the
                                        // designing flag, both passed on to HologramRenderer.
                                        boolean designing = (key & DESIGNING) != 0;
                                        HologramRenderer.useColor(shader, (int) (key & 0xFFFFFF), designing);
                                        // The 4 band bits index GLRegistries.BANDS. The designing
                                        // flag is passed as 1 or 0.
                                        HardLightLooks.apply(shader,
                                                GLRegistries.BANDS.get((int) (key >>> BAND_SHIFT & 0xF)).get(),
                                                designing ? 1 : 0, HardLightLooks.UP, false, false);
                                        if (shader != null) {
                                            // The 4 flash bits become 0..1, so a stored 15 gives
                                            // 1.0 and a stored 8 gives about 0.53.
                                            shader.safeGetUniform("HoloFlash")
                                                    .set((float) (key >>> FLASH_SHIFT & 0xF) / FLASH_LEVELS);
                                            // Dimness lowers the waver brightness, floored at MIN_BRIGHTNESS.
                                            float dim = (float) (key >>> DIM_SHIFT & 0x3F) / DIM_LEVELS;
                                            // The first component falls from 1.0 at dim 0 to 1 −
                                            // 0.9 × 1 = 0.1 at dim 63, which is MIN_BRIGHTNESS.
                                            // The other three components are fixed.
                                            shader.safeGetUniform("HoloWaver").set(
                                                    1f - (1f - MIN_BRIGHTNESS) * dim, 1f, 0f, -1f);
                                        }
                                    }, () -> {}))
                            .createCompositeState(false)));

    public static RenderType hologram(ResourceLocation texture, Spectrum band,
                                      int color, boolean designing) {
        // With flash 0 and brightness 1, both the flash level and the dimness pack as 0.
        return hologram(texture, band, color, designing, 0f, 1f);
    }

    /**
     * A hologram type with the flash and brightness quantized and folded into the key, so each
     * combination is one memoised render type.
     */
    public static RenderType hologram(ResourceLocation texture, Spectrum band,
                                      int color, boolean designing, float flash, float brightness) {
        // Flash is clamped to 0..1 and then rounded. For example, 0.5 × 15 = 7.5 rounds to 8.
        long level = Math.round(Math.clamp(flash, 0f, 1f) * FLASH_LEVELS);
        // Brightness is mapped so 1 gives dim 0 and MIN_BRIGHTNESS gives 63. For example, 0.55
        // gives 0.45 / 0.9 = 0.5, and 0.5 × 63 = 31.5 rounds to 32. Values above 1 or below 0.1
        // clamp to the ends.
        long dim = Math.round(Math.clamp((1f - brightness) / (1f - MIN_BRIGHTNESS), 0f, 1f) * DIM_LEVELS);
        long index = bandIndex(band);
        // Masking drops any alpha bits from the colour, and every distinct colour yields another
        // cached type.
        return HOLOGRAM.apply(texture,
                (color & 0xFFFFFFL) | (designing ? DESIGNING : 0L)
                        | (level << FLASH_SHIFT) | (dim << DIM_SHIFT) | (index << BAND_SHIFT));
    }

    /**
     * A linear search over BANDS, matching the supplied values by identity. An unregistered band
     * falls back to the position of GLRegistries.GREEN in that list.
     */
    private static int bandIndex(Spectrum band) {
        for (int i = 0; i < GLRegistries.BANDS.size(); i++) {
            if (GLRegistries.BANDS.get(i).get() == band) return i;
        }
        return GLRegistries.BANDS.indexOf(GLRegistries.GREEN);
    }

    // -------------------------------------------------------------------------------------------
    // Suit light: additive eyes-shader layer drawn over armour.
    // -------------------------------------------------------------------------------------------

    private static final Function<ResourceLocation, RenderType> SUIT_LIGHT = Util.memoize(texture ->
            create("createlanterns_suit_light",
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
                    CompositeState.builder()
                            .setShaderState(RENDERTYPE_EYES_SHADER)
                            .setTextureState(new TextureStateShard(texture, false, false))
                            .setTransparencyState(ADDITIVE_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setWriteMaskState(COLOR_WRITE)
                            .setLayeringState(OVER_ARMOUR)
                            .createCompositeState(false)));

    /**
     * Eyes shader with additive blending and the over-armour layering. Sort is true, so
     * overlapping quads upload in distance order.
     */
    public static RenderType suitLight(ResourceLocation texture) {
        return SUIT_LIGHT.apply(texture);
    }

    // Premultiplied-alpha blend for the emissive glows.
    private static final TransparencyStateShard PREMULTIPLIED = new TransparencyStateShard(
            "createlanterns_premultiplied",
            () -> {
                // The same premultiplied factors as PIXEL_BLEND, kept under a separate shard name
                // for the glow types.
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                        GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            },
            () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });

    /**
     * Emissive translucent entity shader with the overlay state enabled. The shader output is
     * blended as premultiplied alpha.
     */
    private static final Function<ResourceLocation, RenderType> SUIT_GLOW = Util.memoize(texture ->
            create("createlanterns_suit_glow",
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
                    CompositeState.builder()
                            .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                            .setTextureState(new TextureStateShard(texture, false, false))
                            .setTransparencyState(PREMULTIPLIED)
                            .setCullState(NO_CULL)
                            .setWriteMaskState(COLOR_WRITE)
                            .setOverlayState(OVERLAY)
                            .setLayeringState(OVER_ARMOUR)
                            .createCompositeState(false)));

    /**
     * Memoised per texture; the same texture always returns the same instance.
     */
    public static RenderType suitGlow(ResourceLocation texture) {
        return SUIT_GLOW.apply(texture);
    }

    // Ring glow: the same emissive, premultiplied recipe as the suit glow.
    private static final Function<ResourceLocation, RenderType> RING_GLOW = Util.memoize(texture ->
            create("createlanterns_ring_glow",
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
                    CompositeState.builder()
                            .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                            .setTextureState(new TextureStateShard(texture, false, false))
                            .setTransparencyState(PREMULTIPLIED)
                            .setCullState(NO_CULL)
                            .setWriteMaskState(COLOR_WRITE)
                            .setOverlayState(OVERLAY)
                            .setLayeringState(OVER_ARMOUR)
                            .createCompositeState(false)));

    /** Brightness boost for the pack glow. */
    private static final float PACK_GLOW_BRIGHTNESS = 1.8F;

    /**
     * Memoised per texture like suitGlow, though with its own cache and type name.
     */
    public static RenderType ringGlow(ResourceLocation texture) {
        return RING_GLOW.apply(texture);
    }

    // -------------------------------------------------------------------------------------------
    // Pack glow: the beacon-beam shader with translucent blending; the shard also raises the
    // shader colour 1.8x while it is active.
    // -------------------------------------------------------------------------------------------

    private static final TransparencyStateShard BRIGHTER_TRANSLUCENT = new TransparencyStateShard(
            "createlanterns_brighter_translucent",
            () -> {
                RenderSystem.enableBlend();
                // Colour uses ordinary SRC_ALPHA blending, while alpha uses ONE, so the glow's
                // alpha adds onto the destination's coverage.
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                // The shader colour multiplies vertex colour inside the shader, so a texel value
                // of 0.5 comes out as 0.9 while this type is active.
                RenderSystem.setShaderColor(PACK_GLOW_BRIGHTNESS, PACK_GLOW_BRIGHTNESS, PACK_GLOW_BRIGHTNESS, 1.0F);
            },
            () -> {
                // The shader colour is reset first so nothing drawn after the pack glow inherits
                // the 1.8× boost.
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });

    /**
     * Beacon-beam shader on the BLOCK format. Sort is true, and the type writes colour but never
     * depth.
     */
    private static final Function<ResourceLocation, RenderType> PACK_GLOW =
            Util.memoize(texture -> create("createlanterns_pack_glow",
                    DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 1536, false, true,
                    CompositeState.builder()
                            .setShaderState(RENDERTYPE_BEACON_BEAM_SHADER)
                            .setTextureState(new TextureStateShard(texture, false, false))
                            .setTransparencyState(BRIGHTER_TRANSLUCENT)
                            .setCullState(NO_CULL)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)));

    // -------------------------------------------------------------------------------------------
    // Depth-only twin of the pack glow: cutout no-cull entity shader with glint transparency,
    // writing depth only.
    // -------------------------------------------------------------------------------------------

    private static final TransparencyStateShard DRAWN_AFTER_SEE_THROUGH_THINGS = GLINT_TRANSPARENCY;

    /**
     * Writes depth only, so the glow's surface lands in the depth buffer without changing colour.
     * The cutout shader drops low-alpha texels, so only the visible parts of the texture write
     * depth.
     */
    private static final Function<ResourceLocation, RenderType> PACK_GLOW_DEPTH =
            Util.memoize(texture -> create("createlanterns_pack_glow_depth",
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, false,
                    CompositeState.builder()
                            .setShaderState(RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER)
                            .setTextureState(new TextureStateShard(texture, false, false))
                            .setTransparencyState(DRAWN_AFTER_SEE_THROUGH_THINGS)
                            .setCullState(NO_CULL)
                            .setLightmapState(LIGHTMAP)
                            .setOverlayState(OVERLAY)
                            .setWriteMaskState(DEPTH_WRITE)
                            .createCompositeState(false)));

    /**
     * Colour pass only; pair it with packGlowDepth, or call packGlowWithDepth, to record depth as
     * well.
     */
    public static RenderType packGlow(ResourceLocation texture) {
        return PACK_GLOW.apply(texture);
    }

    /**
     * Depth-only companion to packGlow for the same texture.
     */
    public static RenderType packGlowDepth(ResourceLocation texture) {
        return PACK_GLOW_DEPTH.apply(texture);
    }

    /** The pack's glow: colour pass plus its depth-only twin, fed as ONE buffer. */
    public static VertexConsumer packGlowWithDepth(MultiBufferSource buffers, ResourceLocation texture) {
        // Each vertex call is forwarded to both buffers. The caller must therefore supply every
        // element either format needs, including the overlay that NEW_ENTITY has and BLOCK lacks.
        return VertexMultiConsumer.create(buffers.getBuffer(packGlow(texture)),
                buffers.getBuffer(packGlowDepth(texture)));
    }
}
