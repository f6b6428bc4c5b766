// Stand-in for Minecraft's GameRenderer: owns the main camera and render distance; the stock shaders are named slots that stay empty (no shaders are compiled).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import org.jetbrains.annotations.Nullable;

public class GameRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private float renderDistance;
    @Nullable
    private static ShaderInstance positionShader, positionColorShader, positionTexShader, positionTexColorShader,
            rendertypeSolidShader, rendertypeCutoutShader, rendertypeTranslucentShader, rendertypeEntitySolidShader,
            rendertypeEntityCutoutNoCullShader, rendertypeEntityTranslucentShader, rendertypeEntityTranslucentEmissiveShader,
            rendertypeEyesShader, rendertypeBeaconBeamShader, rendertypeOutlineShader, rendertypeArmorCutoutNoCullShader,
            rendertypeGlintShader, rendertypeLightningShader;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public float getRenderDistance() {
        return renderDistance > 0 ? renderDistance : minecraft.options.getEffectiveRenderDistance() * 16f;
    }

    public float getDepthFar() {
        return getRenderDistance() * 4.0F;
    }

    public void setRenderDistance(float renderDistance) {
        this.renderDistance = renderDistance;
    }

    public double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return useFovSetting ? minecraft.options.fov().get() : 70.0;
    }

    @Nullable
    public static ShaderInstance getPositionShader() {
        return positionShader;
    }

    @Nullable
    public static ShaderInstance getPositionColorShader() {
        return positionColorShader;
    }

    @Nullable
    public static ShaderInstance getPositionTexShader() {
        return positionTexShader;
    }

    @Nullable
    public static ShaderInstance getPositionTexColorShader() {
        return positionTexColorShader;
    }

    @Nullable
    public static ShaderInstance getRendertypeSolidShader() {
        return rendertypeSolidShader;
    }

    @Nullable
    public static ShaderInstance getRendertypeCutoutShader() {
        return rendertypeCutoutShader;
    }

    @Nullable
    public static ShaderInstance getRendertypeTranslucentShader() {
        return rendertypeTranslucentShader;
    }

    @Nullable
    public static ShaderInstance getRendertypeEntitySolidShader() {
        return rendertypeEntitySolidShader;
    }

    @Nullable
    public static ShaderInstance getRendertypeEntityCutoutNoCullShader() {
        return rendertypeEntityCutoutNoCullShader;
    }

    @Nullable
    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return rendertypeEntityTranslucentShader;
    }

    @Nullable
    public static ShaderInstance getRendertypeEntityTranslucentEmissiveShader() {
        return rendertypeEntityTranslucentEmissiveShader;
    }

    @Nullable
    public static ShaderInstance getRendertypeEyesShader() {
        return rendertypeEyesShader;
    }

    @Nullable
    public static ShaderInstance getRendertypeBeaconBeamShader() {
        return rendertypeBeaconBeamShader;
    }

    @Nullable
    public static ShaderInstance getRendertypeOutlineShader() {
        return rendertypeOutlineShader;
    }

    @Nullable
    public static ShaderInstance getRendertypeArmorCutoutNoCullShader() {
        return rendertypeArmorCutoutNoCullShader;
    }

    @Nullable
    public static ShaderInstance getRendertypeGlintShader() {
        return rendertypeGlintShader;
    }

    @Nullable
    public static ShaderInstance getRendertypeLightningShader() {
        return rendertypeLightningShader;
    }

    @Override
    public void close() {
    }
}
