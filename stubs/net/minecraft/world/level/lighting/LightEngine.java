// Stand-in for Minecraft's LightEngine: the one static face-occlusion check the project uses (only shapes used for light occlusion, such as slabs, count; else the given light block); no light propagation here.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public abstract class LightEngine {
    public static final int MAX_LEVEL = 15;

    public static int getLightBlockInto(BlockGetter level, BlockState from, BlockPos fromPos, BlockState to, BlockPos toPos, Direction direction, int defaultValue) {
        boolean fromBlocks = from.canOcclude() && from.useShapeForLightOcclusion() && Block.isFaceFull(from.getOcclusionShape(level, fromPos), direction);
        boolean toBlocks = to.canOcclude() && to.useShapeForLightOcclusion() && Block.isFaceFull(to.getOcclusionShape(level, toPos), direction.getOpposite());
        return fromBlocks || toBlocks ? 16 : defaultValue;
    }
}
