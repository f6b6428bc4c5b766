// Stand-in for Minecraft's GameRenderer: owns the main camera and render distance; a frame draws the HUD and the open screen (text kept, nothing drawn); the stock shaders are named slots that stay empty.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import org.jetbrains.annotations.Nullable;

public class GameRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private float renderDistance;
    /**
     * Nothing in this stub assigns these fields, so every shader getter below returns null.
     * Minecraft fills them when its shaders load.
     */
    @Nullable
    private static ShaderInstance positionShader, positionColorShader, positionTexShader, positionTexColorShader,
            rendertypeSolidShader, rendertypeCutoutShader, rendertypeTranslucentShader, rendertypeEntitySolidShader,
            rendertypeEntityCutoutNoCullShader, rendertypeEntityTranslucentShader, rendertypeEntityTranslucentEmissiveShader,
            rendertypeEyesShader, rendertypeBeaconBeamShader, rendertypeOutlineShader, rendertypeArmorCutoutNoCullShader,
            rendertypeGlintShader, rendertypeLightningShader;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** One frame: the HUD when the level is drawn, then the open screen over it, with the mouse at X Y, between the loader's Render events. */
    public net.minecraft.client.gui.GuiGraphics render(net.minecraft.client.DeltaTracker deltaTracker, boolean renderLevel, int x, int y) {
        net.minecraft.client.gui.GuiGraphics graphics = minecraft.guiGraphics();
        if (renderLevel && minecraft.level != null && minecraft.player != null) minecraft.gui.render(graphics, deltaTracker);
        net.minecraft.client.gui.screens.Screen screen = minecraft.screen;
        if (screen != null) {
            float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
            if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Render.Pre(screen, graphics,
                    x, y, partialTick)).isCanceled()) screen.render(graphics, x, y, partialTick);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Render.Post(screen, graphics, x, y, partialTick));
        }
        graphics.flush();
        return graphics;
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
        // Returns either the raw option or 70. Minecraft's field-of-view modifiers for the player,
        // fluids and death are not applied.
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
