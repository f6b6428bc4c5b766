// Stand-in for Sable's sub-level render dispatcher; draws nothing.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public abstract class SubLevelRenderDispatcher {
    private static SubLevelRenderDispatcher instance = new VanillaSubLevelRenderDispatcher();

    public static SubLevelRenderDispatcher get() {
        return instance;
    }

    public static void set(SubLevelRenderDispatcher dispatcher) {
        instance = dispatcher;
    }

    public void renderSectionLayer(Iterable<ClientSubLevel> subLevels, RenderType layer, ShaderInstance shader,
                                   double cameraX, double cameraY, double cameraZ, Matrix4f modelView, Matrix4f projection, float partialTick) {
    }
}
