// Stand-in for Minecraft's DimensionType: a dimension's height range, sky light, ceiling and fixed time.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural,
        double coordinateScale, int minY, int height, int logicalHeight, float ambientLight) {
    public static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, false, true, 1.0, -64, 384, 384, 0.0F);
    public static final DimensionType NETHER = new DimensionType(OptionalLong.of(18000L), false, true, true, false, 8.0, 0, 256, 128, 0.1F);
    public static final DimensionType END = new DimensionType(OptionalLong.of(6000L), false, false, false, false, 1.0, 0, 256, 256, 0.0F);

    /**
     * Only the_nether and the_end under the minecraft namespace get their own type; any other key
     * gets OVERWORLD, unlike Minecraft's registry lookup.
     */
    public static DimensionType forDimension(ResourceKey<Level> key) {
        if (key.location().getNamespace().equals("minecraft")) {
            if (key.location().getPath().equals("the_nether")) return NETHER;
            if (key.location().getPath().equals("the_end")) return END;
        }
        return OVERWORLD;
    }

    public boolean hasFixedTime() { return fixedTime.isPresent(); }
}
