// Stand-in for Minecraft's ShaderInstance: a named shader program whose definition must exist; keeps samplers and uniform values; compiles nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Records a shader's name, format, samplers and uniform values; apply, clear and close do nothing,
 * where Minecraft compiles and binds a GL program.
 */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Object> samplers = new HashMap<>();
    private final Map<String, Uniform> uniforms = new HashMap<>();
    /**
     * These six are always created, never null, whatever the shader declares.
     */
    @Nullable
    public final Uniform MODEL_VIEW_MATRIX = uniform("ModelViewMat");
    @Nullable
    public final Uniform PROJECTION_MATRIX = uniform("ProjMat");
    @Nullable
    public final Uniform COLOR_MODULATOR = uniform("ColorModulator");
    @Nullable
    public final Uniform GAME_TIME = uniform("GameTime");
    @Nullable
    public final Uniform SCREEN_SIZE = uniform("ScreenSize");
    @Nullable
    public final Uniform CHUNK_OFFSET = uniform("ChunkOffset");

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this(provider, location.toString(), format);
        ResourceLocation json = ResourceLocation.fromNamespaceAndPath(location.getNamespace(),
                "shaders/core/" + location.getPath() + ".json");
        if (provider.getResource(json).isEmpty()) throw new FileNotFoundException(json.toString());
    }

    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws IOException {
        this.name = name;
        this.vertexFormat = format;
    }

    private Uniform uniform(String name) {
        Uniform u = new Uniform(name);
        uniforms.put(name, u);
        return u;
    }

    public String getName() {
        return name;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    @Nullable
    public Uniform getUniform(String name) {
        return uniforms.get(name);
    }

    /**
     * Stores the new uniform, unlike Minecraft's shared dummy, so getUniform then finds it.
     */
    public AbstractUniform safeGetUniform(String name) {
        return uniforms.computeIfAbsent(name, Uniform::new);
    }

    public void setSampler(String name, Object texture) {
        samplers.put(name, texture);
    }

    @Nullable
    public Object getSampler(String name) {
        return samplers.get(name);
    }

    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        if (MODEL_VIEW_MATRIX != null) MODEL_VIEW_MATRIX.set(modelView);
        if (PROJECTION_MATRIX != null) PROJECTION_MATRIX.set(projection);
        if (SCREEN_SIZE != null) SCREEN_SIZE.set((float) window.getWidth(), (float) window.getHeight());
    }

    public void apply() {
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
