// Stand-in for Minecraft's SectionRenderDispatcher: render sections keyed by origin; no meshes are compiled.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;

public class SectionRenderDispatcher {
    public class RenderSection {
        private final BlockPos.MutableBlockPos origin = new BlockPos.MutableBlockPos(-1, -1, -1);
        private final CompiledSection compiled = new CompiledSection();

        public RenderSection(int x, int y, int z) {
            setOrigin(x, y, z);
        }

        public void setOrigin(int x, int y, int z) {
            origin.set(x, y, z);
        }

        public BlockPos getOrigin() {
            return origin;
        }

        public CompiledSection getCompiled() {
            return compiled;
        }
    }

    /**
     * Empty here; Minecraft's records which layers have geometry and face visibility.
     */
    public static class CompiledSection {
    }
}
