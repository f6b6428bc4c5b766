// Stand-in for Minecraft's RenderType: a named vertex format, draw mode and state recipe; the stock types are made once and kept (by texture where they take one).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/**
 * Builds render types from a vertex format, draw mode, buffer size and a CompositeState of shards,
 * and caches each stock type by name (plus texture for entity types), so repeated calls return one
 * object. Drawing only runs the shards' setup and clear around closing the mesh.
 */
public abstract class RenderType extends RenderStateShard {
    public static final int BIG_BUFFER_SIZE = 4194304;
    public static final int MEDIUM_BUFFER_SIZE = 262144;
    public static final int SMALL_BUFFER_SIZE = 131072;
    public static final int TRANSIENT_BUFFER_SIZE = 1536;
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType kept(String key, java.util.function.Supplier<RenderType> make) {
        RenderType t = CACHE.get(key);
        if (t == null) {
            t = make.get();
            RenderType prev = CACHE.putIfAbsent(key, t);
            if (prev != null) t = prev;
        }
        return t;
    }

    private static RenderType block(String name, int size, boolean sort, ShaderStateShard shader,
                                    TextureStateShard texture, TransparencyStateShard transparency) {
        return kept(name, () -> create(name, DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, size, true, sort,
                CompositeState.builder().setLightmapState(LIGHTMAP).setShaderState(shader).setTextureState(texture)
                        .setTransparencyState(transparency).createCompositeState(true)));
    }

    private static RenderType entity(String name, ResourceLocation texture, ShaderStateShard shader,
                                     TransparencyStateShard transparency, CullStateShard cull, boolean outline) {
        return kept(name + ":" + texture, () -> create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
                true, transparency != NO_TRANSPARENCY, CompositeState.builder().setShaderState(shader)
                        .setTextureState(new TextureStateShard(texture, false, false)).setTransparencyState(transparency)
                        .setCullState(cull).setLightmapState(LIGHTMAP).setOverlayState(OVERLAY).createCompositeState(outline)));
    }

    /**
     * Every glint type here shares this one recipe and the item glint texture, where Minecraft
     * gives entity and armor glints the entity glint texture and their own texturing.
     */
    private static RenderType glintType(String name, VertexFormat format) {
        return kept(name, () -> create(name, format, VertexFormat.Mode.QUADS, 1536, CompositeState.builder()
                .setShaderState(RENDERTYPE_GLINT_SHADER)
                .setTextureState(new TextureStateShard(ResourceLocation.withDefaultNamespace("textures/misc/enchanted_glint_item.png"), true, false))
                .setWriteMaskState(COLOR_WRITE).setCullState(NO_CULL).setDepthTestState(EQUAL_DEPTH_TEST)
                .setTransparencyState(GLINT_TRANSPARENCY).setTexturingState(GLINT_TEXTURING).createCompositeState(false)));
    }

    public static RenderType solid() {
        return block("solid", 4194304, false, RENDERTYPE_SOLID_SHADER, BLOCK_SHEET_MIPPED, NO_TRANSPARENCY);
    }

    public static RenderType cutoutMipped() {
        return block("cutout_mipped", 4194304, false, RENDERTYPE_CUTOUT_SHADER, BLOCK_SHEET_MIPPED, NO_TRANSPARENCY);
    }

    public static RenderType cutout() {
        return block("cutout", 786432, false, RENDERTYPE_CUTOUT_SHADER, BLOCK_SHEET, NO_TRANSPARENCY);
    }

    public static RenderType translucent() {
        return block("translucent", 786432, true, RENDERTYPE_TRANSLUCENT_SHADER, BLOCK_SHEET_MIPPED, TRANSLUCENT_TRANSPARENCY);
    }

    public static RenderType tripwire() {
        return block("tripwire", 1536, true, RENDERTYPE_TRANSLUCENT_SHADER, BLOCK_SHEET_MIPPED, TRANSLUCENT_TRANSPARENCY);
    }

    public static List<RenderType> chunkBufferLayers() {
        return List.of(solid(), cutoutMipped(), cutout(), translucent(), tripwire());
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return entity("entity_solid", texture, RENDERTYPE_ENTITY_SOLID_SHADER, NO_TRANSPARENCY, CULL, true);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        // This uses the no-cull entity shader, where Minecraft's entity cutout type uses its own
        // entity cutout shader.
        return entity("entity_cutout", texture, RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER, NO_TRANSPARENCY, CULL, true);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture, boolean outline) {
        return entity("entity_cutout_no_cull" + outline, texture, RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER, NO_TRANSPARENCY,
                NO_CULL, outline);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entityCutoutNoCull(texture, true);
    }

    public static RenderType entityTranslucent(ResourceLocation texture, boolean outline) {
        return entity("entity_translucent" + outline, texture, RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, TRANSLUCENT_TRANSPARENCY,
                NO_CULL, outline);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entityTranslucent(texture, true);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return entity("entity_translucent_cull", texture, RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, TRANSLUCENT_TRANSPARENCY,
                CULL, true);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture, RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER,
                TRANSLUCENT_TRANSPARENCY, NO_CULL, false);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return entity("armor_cutout_no_cull", texture, RENDERTYPE_ARMOR_CUTOUT_NO_CULL_SHADER, NO_TRANSPARENCY, NO_CULL, true);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return entity("eyes", texture, RENDERTYPE_EYES_SHADER, ADDITIVE_TRANSPARENCY, CULL, false);
    }

    public static RenderType beaconBeam(ResourceLocation texture, boolean translucent) {
        return entity("beacon_beam" + translucent, texture, RENDERTYPE_BEACON_BEAM_SHADER,
                translucent ? TRANSLUCENT_TRANSPARENCY : NO_TRANSPARENCY, NO_CULL, false);
    }

    public static RenderType glint() {
        return glintType("glint", DefaultVertexFormat.POSITION_TEX);
    }

    public static RenderType glintTranslucent() {
        return glintType("glint_translucent", DefaultVertexFormat.POSITION_TEX);
    }

    public static RenderType entityGlint() {
        return glintType("entity_glint", DefaultVertexFormat.POSITION_TEX);
    }

    public static RenderType entityGlintDirect() {
        return glintType("entity_glint_direct", DefaultVertexFormat.POSITION_TEX);
    }

    public static RenderType armorEntityGlint() {
        return glintType("armor_entity_glint", DefaultVertexFormat.POSITION_TEX);
    }

    public static RenderType lightning() {
        return kept("lightning", () -> create("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536,
                false, true, CompositeState.builder().setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                        .setWriteMaskState(COLOR_DEPTH_WRITE).setTransparencyState(LIGHTNING_TRANSPARENCY)
                        .createCompositeState(false)));
    }

    public static RenderType lines() {
        // Only line width and culling are set here, with no shader, where Minecraft's lines type
        // sets its lines shader and further state.
        return kept("lines", () -> create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536,
                CompositeState.builder().setLineState(DEFAULT_LINE).setCullState(NO_CULL).createCompositeState(false)));
    }

    public static RenderType debugQuads() {
        return kept("debug_quads", () -> create("debug_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536,
                CompositeState.builder().setShaderState(POSITION_COLOR_SHADER).setCullState(NO_CULL)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).createCompositeState(false)));
    }

    /**
     * gui() and debugQuads() return the same cached object here, where Minecraft builds a separate
     * gui type with its own shader.
     */
    public static RenderType gui() {
        return debugQuads();
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public boolean canConsolidateConsecutiveGeometry() {
        return !mode.equals(VertexFormat.Mode.LINES);
    }

    /**
     * CompositeRenderType does not override this, so even types built with outline true give empty
     * here, where Minecraft returns their outline type.
     */
    public Optional<RenderType> outline() {
        return Optional.empty();
    }

    public boolean isOutline() {
        return false;
    }

    public Optional<RenderType> asOptional() {
        return Optional.of(this);
    }

    /**
     * Nothing is uploaded or drawn here: the mesh is only closed between setup and clear, where
     * Minecraft draws the mesh at this point.
     */
    public void draw(MeshData mesh) {
        setupRenderState();
        mesh.close();
        clearRenderState();
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                            boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        public CompositeState state() {
            return state;
        }

        @Override
        public boolean isOutline() {
            return state.outlineProperty == OutlineProperty.IS_OUTLINE;
        }
    }

    protected enum OutlineProperty {
        NONE, IS_OUTLINE, AFFECTS_OUTLINE
    }

    public static final class CompositeState {
        final EmptyTextureStateShard textureState;
        final ShaderStateShard shaderState;
        final TransparencyStateShard transparencyState;
        final DepthTestStateShard depthTestState;
        final CullStateShard cullState;
        final LightmapStateShard lightmapState;
        final OverlayStateShard overlayState;
        final LayeringStateShard layeringState;
        final OutputStateShard outputState;
        final TexturingStateShard texturingState;
        final WriteMaskStateShard writeMaskState;
        final LineStateShard lineState;
        final ColorLogicStateShard colorLogicState;
        final OutlineProperty outlineProperty;
        final List<RenderStateShard> states;

        CompositeState(EmptyTextureStateShard texture, ShaderStateShard shader, TransparencyStateShard transparency,
                       DepthTestStateShard depthTest, CullStateShard cull, LightmapStateShard lightmap,
                       OverlayStateShard overlay, LayeringStateShard layering, OutputStateShard output,
                       TexturingStateShard texturing, WriteMaskStateShard writeMask, LineStateShard line,
                       ColorLogicStateShard colorLogic, OutlineProperty outlineProperty) {
            this.textureState = texture;
            this.shaderState = shader;
            this.transparencyState = transparency;
            this.depthTestState = depthTest;
            this.cullState = cull;
            this.lightmapState = lightmap;
            this.overlayState = overlay;
            this.layeringState = layering;
            this.outputState = output;
            this.texturingState = texturing;
            this.writeMaskState = writeMask;
            this.lineState = line;
            this.colorLogicState = colorLogic;
            this.outlineProperty = outlineProperty;
            this.states = List.of(texture, shader, transparency, depthTest, cull, lightmap, overlay, layering, output,
                    texturing, writeMask, colorLogic, line);
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard textureState = NO_TEXTURE;
            private ShaderStateShard shaderState = NO_SHADER;
            private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
            private DepthTestStateShard depthTestState = LEQUAL_DEPTH_TEST;
            private CullStateShard cullState = CULL;
            private LightmapStateShard lightmapState = NO_LIGHTMAP;
            private OverlayStateShard overlayState = NO_OVERLAY;
            private LayeringStateShard layeringState = NO_LAYERING;
            private OutputStateShard outputState = MAIN_TARGET;
            private TexturingStateShard texturingState = DEFAULT_TEXTURING;
            private WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;
            private LineStateShard lineState = DEFAULT_LINE;
            private ColorLogicStateShard colorLogicState = NO_COLOR_LOGIC;

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard s) {
                textureState = s;
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard s) {
                shaderState = s;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) {
                transparencyState = s;
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard s) {
                depthTestState = s;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard s) {
                cullState = s;
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard s) {
                lightmapState = s;
                return this;
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard s) {
                overlayState = s;
                return this;
            }

            public CompositeStateBuilder setLayeringState(LayeringStateShard s) {
                layeringState = s;
                return this;
            }

            public CompositeStateBuilder setOutputState(OutputStateShard s) {
                outputState = s;
                return this;
            }

            public CompositeStateBuilder setTexturingState(TexturingStateShard s) {
                texturingState = s;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) {
                writeMaskState = s;
                return this;
            }

            public CompositeStateBuilder setLineState(LineStateShard s) {
                lineState = s;
                return this;
            }

            public CompositeStateBuilder setColorLogicState(ColorLogicStateShard s) {
                colorLogicState = s;
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return createCompositeState(outline ? OutlineProperty.AFFECTS_OUTLINE : OutlineProperty.NONE);
            }

            public CompositeState createCompositeState(OutlineProperty outline) {
                return new CompositeState(textureState, shaderState, transparencyState, depthTestState, cullState,
                        lightmapState, overlayState, layeringState, outputState, texturingState, writeMaskState, lineState,
                        colorLogicState, outline);
            }
        }
    }
}
