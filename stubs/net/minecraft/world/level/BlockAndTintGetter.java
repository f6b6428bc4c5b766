// Stand-in for Minecraft's BlockAndTintGetter: a block getter that also answers light levels.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Here getBrightness has no light-engine default and there is no block tint lookup, unlike
 * Minecraft.
 */
public interface BlockAndTintGetter extends BlockGetter {
    float getShade(Direction direction, boolean shade);

    int getBrightness(LightLayer layer, BlockPos pos);

    default int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }

    default boolean canSeeSky(BlockPos pos) { return getBrightness(LightLayer.SKY, pos) >= getMaxLightLevel(); }
}
