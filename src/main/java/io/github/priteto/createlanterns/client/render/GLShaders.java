/*
 * Keeps one static handle for each of the mod's fourteen shader programs and hands them out to
 * renderers. The register method builds every ShaderInstance from the event's resource provider,
 * paired with a vertex format. It then passes each one to the event with a callback that stores it
 * in the matching field. Until that callback has run, every getter returns null, so callers have
 * to cope with a missing shader.
 */
package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import io.github.priteto.createlanterns.CreateLanterns;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Holds the mod's shader instances, filled in when the shaders are registered.
 */
public final class GLShaders {
    /**
     * Written only by the callbacks set up in register, read only through the getters below; no
     * field is final because the value arrives after the event hands the shader back.
     */
    private static ShaderInstance hardlight;
    private static ShaderInstance fx;
    private static ShaderInstance guiShape;
    private static ShaderInstance guiIcon;
    private static ShaderInstance auraBlur;
    private static ShaderInstance auraComposite;
    private static ShaderInstance hologramBlock;
    private static ShaderInstance hologramEntity;
    private static ShaderInstance hologramPiece;
    private static ShaderInstance auraMaskBlock;
    private static ShaderInstance gripSheen;
    private static ShaderInstance titleAuraBlur;
    private static ShaderInstance titleAura;
    private static ShaderInstance pixelLight;

    /**
     * Only static members are used, so instances are never needed.
     */
    private GLShaders() {}

    /**
     * Each getter returns whatever its callback last stored, or null if register has not delivered
     * it yet.
     */
    public static ShaderInstance hardlight() {
        return hardlight;
    }

    public static ShaderInstance fx() {
        return fx;
    }

    public static ShaderInstance guiShape() {
        return guiShape;
    }

    public static ShaderInstance guiIcon() {
        return guiIcon;
    }

    public static ShaderInstance auraBlur() {
        return auraBlur;
    }

    public static ShaderInstance auraComposite() {
        return auraComposite;
    }

    public static ShaderInstance hologramBlock() {
        return hologramBlock;
    }

    public static ShaderInstance hologramEntity() {
        return hologramEntity;
    }

    public static ShaderInstance hologramPiece() {
        return hologramPiece;
    }

    public static ShaderInstance auraMaskBlock() {
        return auraMaskBlock;
    }

    public static ShaderInstance gripSheen() {
        return gripSheen;
    }

    public static ShaderInstance titleAuraBlur() {
        return titleAuraBlur;
    }

    public static ShaderInstance titleAura() {
        return titleAura;
    }

    public static ShaderInstance pixelLight() {
        return pixelLight;
    }

    /**
     * Builds the shaders in a fixed order. The ShaderInstance constructor reads the shader's
     * resources and may throw IOException. Because the exception propagates, one unreadable shader
     * stops every registration that follows it in this method. The id passed to CreateLanterns.id
     * names the shader resource, and the vertex format is the vertex layout the shader is built
     * for. Code that draws with a shader must write vertices in that same format.
     */
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(), CreateLanterns.id("rendertype_hardlight"), DefaultVertexFormat.POSITION_TEX_COLOR),
            shader -> hardlight = shader);
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(), CreateLanterns.id("rendertype_fx"), DefaultVertexFormat.POSITION_TEX_COLOR),
            shader -> fx = shader);
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(), CreateLanterns.id("gui_shape"), DefaultVertexFormat.POSITION_TEX_COLOR),
            shader -> guiShape = shader);
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(), CreateLanterns.id("gui_icon"), DefaultVertexFormat.POSITION_TEX_COLOR),
            shader -> guiIcon = shader);
        // The aura blur, aura composite and both title aura shaders use POSITION_TEX, the only
        // ones here with neither colour nor normal attributes.
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(), CreateLanterns.id("aura_blur"), DefaultVertexFormat.POSITION_TEX),
            shader -> auraBlur = shader);
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(), CreateLanterns.id("aura_composite"), DefaultVertexFormat.POSITION_TEX),
            shader -> auraComposite = shader);
        // The BLOCK format carries the full block vertex layout, used here by the hologram block,
        // hologram piece, aura mask and grip sheen shaders.
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(), CreateLanterns.id("hologram_block"), DefaultVertexFormat.BLOCK),
            shader -> hologramBlock = shader);
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(), CreateLanterns.id("hologram_entity"), DefaultVertexFormat.POSITION_TEX_COLOR),
            shader -> hologramEntity = shader);
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(), CreateLanterns.id("hologram_piece"), DefaultVertexFormat.BLOCK),
            shader -> hologramPiece = shader);
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(), CreateLanterns.id("aura_mask_block"), DefaultVertexFormat.BLOCK),
            shader -> auraMaskBlock = shader);
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(), CreateLanterns.id("grip_sheen"), DefaultVertexFormat.BLOCK),
            shader -> gripSheen = shader);
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(), CreateLanterns.id("title_aura_blur"), DefaultVertexFormat.POSITION_TEX),
            shader -> titleAuraBlur = shader);
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(), CreateLanterns.id("title_aura"), DefaultVertexFormat.POSITION_TEX),
            shader -> titleAura = shader);
        // The only shader built on NEW_ENTITY, the entity vertex layout.
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(), CreateLanterns.id("rendertype_pixel_light"), DefaultVertexFormat.NEW_ENTITY),
            shader -> pixelLight = shader);
    }
}
