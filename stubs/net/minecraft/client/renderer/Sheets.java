// Stand-in for Minecraft's Sheets: the stock sheet render types.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

/**
 * Gives entity render types on the block atlas.
 */
public class Sheets {
    public static RenderType solidBlockSheet() {
        return RenderType.entitySolid(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType cutoutBlockSheet() {
        return RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType translucentCullBlockSheet() {
        return RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS);
    }
}
