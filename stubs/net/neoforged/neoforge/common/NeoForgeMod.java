// Stand-in for NeoForge's NeoForgeMod: the creative flight attribute and the water and lava fluid types.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.fluids.FluidType;

public final class NeoForgeMod {
    /**
     * These are direct holders with no registry entry; NeoForge's are registered DeferredHolders.
     */
    public static final Holder<Attribute> CREATIVE_FLIGHT =
            Holder.direct(new RangedAttribute("neoforge.creative_flight", 0.0D, 0.0D, 1.0D));

    public static final Holder<FluidType> EMPTY_TYPE = Holder.direct(new FluidType(FluidType.Properties.create()
            .descriptionId("block.minecraft.air").motionScale(1.0D).canPushEntity(false).canSwim(false).canDrown(false)
            .fallDistanceModifier(1.0F).pathType(PathType.OPEN).adjacentPathType(null).density(0).temperature(0).viscosity(0)) {
        @Override
        public boolean isAir() {
            return true;
        }
    });

    /**
     * No bucket or vaporize sounds are set here, unlike NeoForge's water and lava types.
     */
    public static final Holder<FluidType> WATER_TYPE = Holder.direct(new FluidType(FluidType.Properties.create()
            .descriptionId("block.minecraft.water").fallDistanceModifier(0.0F).canExtinguish(true).canConvertToSource(true)
            .supportsBoating(true).canHydrate(true).canDrown(true)));

    public static final Holder<FluidType> LAVA_TYPE = Holder.direct(new FluidType(FluidType.Properties.create()
            .descriptionId("block.minecraft.lava").canSwim(false).canDrown(false).pathType(PathType.LAVA)
            .adjacentPathType(null).lightLevel(15).density(3000).viscosity(6000).temperature(1300)));

    private NeoForgeMod() {
    }
}
