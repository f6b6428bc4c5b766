package io.github.priteto.createlanterns.planet;

import io.github.priteto.createlanterns.registry.GLFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/**
 * Falling into liquid light cancels fall damage.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class LiquidLanding {

    private LiquidLanding() {}

    /** Is {@code fluid} the source or flowing form of one of the liquid lights? */
    public static boolean isLiquidLight(FluidState fluid) {
        // Empty fluid returns early, so air never walks the list of liquids.
        if (fluid.isEmpty()) return false;
        for (GLFluids.Liquid liquid : GLFluids.LIQUID_LIGHTS) {
            if (fluid.is((Fluid) liquid.source().get()) || fluid.is((Fluid) liquid.flowing().get())) return true;
        }
        return false;
    }

    /** True if {@code box} reaches below the surface of any liquid light it overlaps. */
    public static boolean touchesLiquidLight(Level level, AABB box) {
        int minX = Mth.floor(box.minX);
        int minY = Mth.floor(box.minY);
        int minZ = Mth.floor(box.minZ);
        // The max edges are floored as well, so a box ending exactly on a block boundary also
        // scans the block beyond it.
        int maxX = Mth.floor(box.maxX);
        int maxY = Mth.floor(box.maxY);
        int maxZ = Mth.floor(box.maxZ);

        for (BlockPos pos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            FluidState fluid = level.getFluidState(pos);
            if (!isLiquidLight(fluid)) continue;
            // The fluid's top in world Y. A shallow flowing layer only counts if the box's bottom
            // is below that top.
            float surface = pos.getY() + fluid.getHeight(level, pos);
            if (box.minY < surface) return true;
        }
        return false;
    }

    /**
     * Strip fall damage for any landing into liquid light.
     */
    @SubscribeEvent
    static void onFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        // The slight shrink keeps blocks that only touch the box's faces, such as the one under
        // the feet, out of the scan.
        if (!touchesLiquidLight(entity.level(), entity.getBoundingBox().deflate(0.001))) return;
        // Both the event's distance and the entity's stored fall distance are cleared, so no
        // damage lands now and none carries over.
        event.setDistance(0.0F);
        entity.resetFallDistance();
    }
}
