// Stand-in for Minecraft's RenderSystem: keeps the render state values it is given (shader, colours, fog, matrices, textures); draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static final float[] fogColor = {0f, 0f, 0f, 0f};
    private static float fogStart;
    private static float fogEnd = 1f;
    private static FogShape fogShape = FogShape.SPHERE;
    private static final int[] shaderTextures = new int[12];
    private static final ResourceLocation[] shaderTextureNames = new ResourceLocation[12];
    @Nullable
    private static ShaderInstance shader;
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f savedProjection = new Matrix4f();
    private static VertexSorting sorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static VertexSorting savedSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static final Matrix4f modelView = new Matrix4f();

    private RenderSystem() {
    }

    /**
     * Always true, so assertOnRenderThread never has cause to throw; Minecraft compares the
     * current thread with the render thread.
     */
    public static boolean isOnRenderThread() {
        return true;
    }

    public static void assertOnRenderThread() {
    }

    /**
     * Runs the call at once on the caller's thread; Minecraft adds it to a queue that the render
     * thread works off later.
     */
    public static void recordRenderCall(Runnable call) {
        call.run();
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
    }

    public static void blendFunc(int src, int dst) {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
    }

    public static void blendFuncSeparate(int src, int dst, int srcAlpha, int dstAlpha) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthFunc(int func) {
    }

    public static void depthMask(boolean mask) {
    }

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enablePolygonOffset() {
    }

    public static void disablePolygonOffset() {
    }

    public static void polygonOffset(float factor, float units) {
    }

    public static void enableScissor(int x, int y, int width, int height) {
    }

    public static void disableScissor() {
    }

    public static void clear(int mask, boolean checkError) {
    }

    public static void clearColor(float r, float g, float b, float a) {
    }

    public static void clearDepth(double depth) {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    @Nullable
    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        // A unit outside 0 to 11 throws ArrayIndexOutOfBoundsException here and in the int
        // overload, where Minecraft skips it.
        shaderTextureNames[unit] = texture;
        shaderTextures[unit] = Minecraft.getInstance().getTextureManager().getTexture(texture).getId();
    }

    public static void setShaderTexture(int unit, int id) {
        shaderTextureNames[unit] = null;
        shaderTextures[unit] = id;
    }

    public static int getShaderTexture(int unit) {
        return shaderTextures[unit];
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    public static void setShaderFogColor(float r, float g, float b, float a) {
        fogColor[0] = r;
        fogColor[1] = g;
        fogColor[2] = b;
        fogColor[3] = a;
    }

    public static void setShaderFogColor(float r, float g, float b) {
        setShaderFogColor(r, g, b, 1f);
    }

    public static float[] getShaderFogColor() {
        return fogColor;
    }

    public static void setShaderFogShape(FogShape shape) {
        fogShape = shape;
    }

    public static FogShape getShaderFogShape() {
        return fogShape;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting vertexSorting) {
        projection = new Matrix4f(matrix);
        sorting = vertexSorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projection;
    }

    public static VertexSorting getVertexSorting() {
        return sorting;
    }

    public static void backupProjectionMatrix() {
        savedProjection = projection;
        savedSorting = sorting;
    }

    public static void restoreProjectionMatrix() {
        projection = savedProjection;
        sorting = savedSorting;
    }

    public static Matrix4fStack getModelViewStack() {
        return modelViewStack;
    }

    public static Matrix4f getModelViewMatrix() {
        return modelView;
    }

    public static void applyModelViewMatrix() {
        modelView.set(modelViewStack);
    }

    public static void lineWidth(float width) {
    }

    public static void activeTexture(int unit) {
    }

    public static void bindTexture(int id) {
    }
}
