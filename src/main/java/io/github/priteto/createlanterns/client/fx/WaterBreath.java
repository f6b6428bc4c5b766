package io.github.priteto.createlanterns.client.fx;

import io.github.priteto.createlanterns.ring.LifeSupport;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * A slow release of breath from every player currently breathing under water. Each bubble is a
 * slow mote in the world.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class WaterBreath {

    /** One breath this often, in ticks per player. */
    static final int EVERY = 40;

    private static int breathCount;

    private WaterBreath() {}

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a world there is nothing to breathe in, and a paused game spawns no breath.
        if (mc.level == null || mc.isPaused()) return;

        for (Player player : mc.level.players()) {
            // Each player breathes on his own rhythm, so a crowd does not exhale as one.
            if ((player.tickCount + player.getId() * 13) % EVERY != 0) continue;
            // Checked after the cheap rhythm test, so it runs for one player in forty ticks.
            if (!LifeSupport.breathesUnderWater(player)) continue;
            // The local player seen in first person gets no breath here.
            if (player == mc.player && mc.options.getCameraType().isFirstPerson()
                && mc.getCameraEntity() == player) continue;
            breathe(player);
        }
    }

    private static void breathe(Player player) {
        // Counted before any effect spawns, so every release that starts is counted.
        breathCount++;
        Fx.light(RingEffects.spectrum(player));

        Spectrum.Palette palette = RingEffects.palette(player);
        RandomSource random = Fx.random();

        // A point 0.32 ahead along the look and 0.12 below the eyes.
        Vec3 mouth = player.getEyePosition()
            .add(player.getLookAngle().scale(0.32))
            .add(0, -0.12, 0);

        // A handful of slow, faint bubbles.
        int bubbles = Fx.count(5, 2);
        for (int i = 0; i < bubbles; i++) {
            Vec3 at = mouth.add(
                random.nextGaussian() * 0.05,
                random.nextGaussian() * 0.03,
                random.nextGaussian() * 0.05);
            // Mostly upward, 0.035 to 0.06 per tick, with only a slight sideways wander.
            Vec3 rise = new Vec3(
                random.nextGaussian() * 0.006,
                0.035 + random.nextDouble() * 0.025,
                random.nextGaussian() * 0.006);
            // The blend weight towards white lies between 0.3 and 0.5.
            int rgb = Spectrum.Palette.mix(palette.primary(), 0xFFFFFF, 0.3F + random.nextFloat() * 0.2F);

            // Lives 26 to 39 ticks, size 0.025 to 0.05.
            Fx.mote(at, rise, 26 + random.nextInt(14), 0.025F + random.nextFloat() * 0.025F, rgb, 0.65F)
                .drag(0.97F)
                .fadeIn(0.15F);
        }
    }

    /** How many releases have run. */
    public static int breathCount() {
        return breathCount;
    }
}
