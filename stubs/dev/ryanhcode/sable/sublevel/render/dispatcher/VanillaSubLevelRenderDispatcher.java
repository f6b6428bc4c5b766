// Stand-in for Sable's vanilla sub-level render dispatcher; draws nothing.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VanillaSubLevelRenderDispatcher extends SubLevelRenderDispatcher {
    @Override
    public void renderSectionLayer(Iterable<ClientSubLevel> subLevels, RenderType layer, ShaderInstance shader,
                                   double cameraX, double cameraY, double cameraZ, Matrix4f modelView, Matrix4f projection, float partialTick) {
    }

    /** The pass after the sections, for sub-levels drawn as single blocks; draws nothing here. */
    public void renderAfterSections(Iterable<ClientSubLevel> subLevels, double cameraX, double cameraY, double cameraZ,
                                    Matrix4f modelView, Matrix4f projection, float partialTick) {
    }

    /** A sub-level of one block is drawn as that block rather than in chunk sections. */
    public static boolean isSingleBlock(ClientSubLevel subLevel) {
        return subLevel.getBlocks().size() == 1;
    }
}
