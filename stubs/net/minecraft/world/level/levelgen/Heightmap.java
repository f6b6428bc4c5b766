// Stand-in for Minecraft's Heightmap: the height-map kinds and which block states each counts as solid.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds only the height-map kinds and their tests and stores no height data, so
 * ChunkAccess.getHeight scans blocks instead.
 */
public class Heightmap {
    private static final Predicate<BlockState> NOT_AIR = s -> !s.isAir();
    private static final Predicate<BlockState> MATERIAL_MOTION_BLOCKING = BlockState::blocksMotion;

    public enum Types implements StringRepresentable {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", NOT_AIR),
        WORLD_SURFACE("WORLD_SURFACE", NOT_AIR),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", MATERIAL_MOTION_BLOCKING),
        OCEAN_FLOOR("OCEAN_FLOOR", MATERIAL_MOTION_BLOCKING),
        MOTION_BLOCKING("MOTION_BLOCKING", s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES",
                s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !(s.getBlock() instanceof LeavesBlock));

        private final String name;
        private final Predicate<BlockState> opaque;

        Types(String name, Predicate<BlockState> opaque) {
            this.name = name;
            this.opaque = opaque;
        }

        public Predicate<BlockState> isOpaque() { return opaque; }

        public String getSerializationKey() { return name; }

        @Override
        public String getSerializedName() { return name; }
    }
}
