// Stand-in for NeoForge's RenderTypeHelper: the entity render type matching a block (chunk) render type.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        if (chunkRenderType == RenderType.translucent()) {
            return cull ? RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS) : RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
        }
        // NeoForge gives every non-translucent type, solid too, the cutout block sheet; this stub
        // doesn't.
        if (chunkRenderType == RenderType.solid()) {
            return RenderType.entitySolid(TextureAtlas.LOCATION_BLOCKS);
        }
        return cull ? RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS) : RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS);
    }
}
