package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLAttachments;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;

/**
 * Lets a lit ring's bearer breathe under water, or in an airless atmosphere when
 * Cosmonautics is loaded and its life support is enabled, paying for it from the
 * ring's charge.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class LifeSupport {

    /**
     * Water breathing cost, in equivalent seconds per real second.
     */
    public static final double WATER_BREATHING_PER_SECOND = 0.2;
    private static final String BACKTANK_AIR_KEY = "VisualBacktankAir";

    private LifeSupport() {
    }

    /**
     * Lets a lit ring's bearer breathe where there is no air to be had. Either
     * condition is enough: submerged in water, or out of air in space.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void onBreathe(LivingBreatheEvent event) {
        // Returning early when breathing is already possible means nothing is charged then. Only
        // players carry ring state.
        if (event.canBreathe() || !(event.getEntity() instanceof Player player)) return;

        // Computed once, because it also picks which rate is charged below.
        boolean underWater = breathesUnderWater(player);
        if (!underWater && !canBreatheInSpace(player)) return;
        // Granted on both sides, so client and server agree the bearer is breathing. Only the
        // server pays for it.
        event.setCanBreathe(true);

        // The client clears its backtank reading and stops here, so the charge is drawn once, on
        // the server.
        if (player.level().isClientSide) {
            // clear the backtank's visual air reading
            player.getPersistentData().remove(BACKTANK_AIR_KEY);
            return;
        }
        if (!(player instanceof ServerPlayer bearer)) return;
        RingState ring = RingService.worn(bearer);
        // Without a worn ring, breath is still granted but nothing is charged.
        if (ring == null) return;

        // per-second cost, spread over 20 ticks and scaled by willpower and potency
        float rate = underWater
                ? GLConfig.SERVER.rings()
                        .waterBreathingPerSecond()
                : GLConfig.SERVER.cosmonautics()
                        .lifeSupportPerSecond();
        // A rate of 0.2 per second takes 0.01 per tick when efficiency and drain are both 1. The
        // negated amount lowers the charge.
        ring.addEnergy(-(rate / 20f) * Willpower.efficiency(
                io.github.priteto.createlanterns.ring.RingService.profile(bearer).willpower())
                * RingPotency.drain(bearer));
    }

    public static boolean canBreatheInSpace(Player player) {
        // This requires air at the eyes, and the underwater check requires none, so at most one of
        // the two holds and only one rate is charged.
        return lit(player)
                && Cosmonautics.loaded()
                && GLConfig.SERVER.cosmonautics().lifeSupport()
                && hasAirAtEyes(player)
                && Cosmonautics.isOutOfAir(player);
    }

    /**
     * The underwater counterpart of {@link #canBreatheInSpace}. It does not depend on
     * Cosmonautics being loaded.
     */
    public static boolean breathesUnderWater(Player player) {
        return breathesUnderWater(lit(player), isSubmerged(player),
                GLConfig.SERVER.rings()
                        .waterBreathing());
    }

    public static boolean breathesUnderWater(boolean lit, boolean under, boolean allows) {
        return lit && under && allows;
    }

    private static boolean lit(Player player) {
        // Reads without creating the attachment, so a player who has none counts as unlit.
        RingState ring = player.getExistingDataOrNull(GLAttachments.RING);
        return ring != null && ring.isWorn() && ring.power().isOn();
    }

    /**
     * Eyes in water, with no air pocket holding them out of it.
     */
    private static boolean isSubmerged(Player player) {
        return player.isEyeInFluidType(NeoForgeMod.WATER_TYPE.value()) && !hasAirAtEyes(player);
    }

    /**
     * Air at eye level: no fluid at the eyes, or a bubble column there.
     */
    private static boolean hasAirAtEyes(Player player) {
        // A bubble column counts as air, so a player inside one is never treated as submerged.
        return player.getEyeInFluidType().isAir()
                || player.level()
                        .getBlockState(BlockPos.containing(player.getX(), player.getEyeY(), player.getZ()))
                        .is(Blocks.BUBBLE_COLUMN);
    }
}
