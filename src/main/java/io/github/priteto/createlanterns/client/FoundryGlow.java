/*
 * Spawns client-side effects over a foundry basin, and does nothing unless the shown heat reaches
 * GLOW_MIN_HEAT, the game is unpaused and the camera is within 32 blocks of a point just above the
 * basin centre. The shown heat is scaled to a 0–1 value between the threshold and full heat, which
 * sets the flash strength, the ember chance and the wisp size and opacity. The tint comes from
 * FoundryHeat for the raw heat. Flashes and wisps are timed on game time offset by the packed
 * block position.
 */
package io.github.priteto.createlanterns.client;

import com.simibubi.create.content.processing.basin.BasinBlockEntity;

import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.foundry.FoundryHeat;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side glow over a hot foundry basin: a periodic flash, rising embers and,
 * when hotter, a faint wisp of smoke, all tinted by {@link FoundryHeat#colour}.
 */
public final class FoundryGlow {
    public static final float GLOW_MIN_HEAT = 450.0f;
    private static final float GLOW_FULL_HEAT = 1700.0f;
    private static final double VIEW_RANGE = 32.0;

    private FoundryGlow() {
    }

    public static void tick(BasinBlockEntity basin, float heatShown) {
        Minecraft mc = Minecraft.getInstance();
        if (heatShown < GLOW_MIN_HEAT || mc.level == null || mc.isPaused()) {
            return;
        }

        BlockPos pos = basin.getBlockPos();
        Vec3 top = Vec3.atCenterOf(pos).add(0.0, 0.30, 0.0);
        double range2 = mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(top);
        // Squared distances are compared to avoid a square root, so 32 blocks becomes 1024.
        if (range2 > VIEW_RANGE * VIEW_RANGE) {
            return;
        }

        // 0 at the glow threshold, 1 at full heat
        float heat = Math.clamp((heatShown - GLOW_MIN_HEAT) / (GLOW_FULL_HEAT - GLOW_MIN_HEAT), 0.0f, 1.0f);
        // For example, heatShown 1075 gives a scaled heat of (1075 − 450) / 1250 = 0.5.
        int colour = FoundryHeat.colour(heatShown);
        RandomSource random = Fx.random();
        // offset by position so neighbouring basins don't flash in sync
        long timeOfDay = mc.level.getGameTime() + pos.asLong();
        Fx.dark(false);

        // Fires once every ten ticks; at heat 0.5 the flash arguments become 1.05 and 0.23.
        if (timeOfDay % 10L == 0L) {
            Fx.flash(() -> top, 0.7f + 0.7f * heat, 16, colour, 0.12f + 0.22f * heat);
        }

        // The chance of an ember each tick scales with Fx.density(); at heat 0.5 it is density ×
        // 0.255.
        if (random.nextFloat() < Fx.density() * (0.08f + 0.35f * heat)) {
            Vec3 origin = top.add((random.nextDouble() - 0.5) * 0.60, 0.0, (random.nextDouble() - 0.5) * 0.60);
            Vec3 velocity = new Vec3((random.nextDouble() - 0.5) * 0.010, 0.020 + random.nextDouble() * 0.025, (random.nextDouble() - 0.5) * 0.010);
            float size = 0.035f + random.nextFloat() * 0.040f;

            Fx.mote(origin, velocity, 26 + random.nextInt(20), size, colour, 0.85f)
                .sprite(Fx.Sprite.EMBER).drag(0.97f).flutter(0.0015f);
        }

        // Checked only every sixth tick, with chance density × heat, so no wisp forms right at the
        // glow threshold, where heat is 0.
        if (timeOfDay % 6L == 0L && random.nextFloat() < Fx.density() * heat) {
            Vec3 origin = top.add((random.nextDouble() - 0.5) * 0.40, 0.20, (random.nextDouble() - 0.5) * 0.40);
            Vec3 velocity = new Vec3(0.0, 0.012, 0.0);
            float size = 0.30f + 0.30f * heat;

            Fx.mote(origin, velocity, 40, size, colour, 0.06f + 0.08f * heat)
                .sprite(Fx.Sprite.WISP).drag(0.98f).fadeIn(0.35f).flutter(0.001f).cool();
        }
    }
}
