// Stand-in for Minecraft's RenderChunkRegion: a level view handed to chunk meshing; reads go to the level.
package net.minecraft.client.renderer.chunk;

import net.minecraft.world.level.Level;

public class RenderChunkRegion {
    protected final Level level;

    public RenderChunkRegion(Level level) {
        this.level = level;
    }
}
