package io.github.priteto.createlanterns.client.fx;

import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The particles that live on the wrecked peak: smoke, small flames and embers rising from the
 * hearth on top of the anchor, and now and then the sound of it burning.
 */
public final class WreckageFx {

    private WreckageFx() {}

    /**
     * Called once per tick with a rising age. Smoke comes every 3rd tick, flames every 2nd, an
     * ember on a 1 in 6 chance each call, and a sound at most every 50 ticks.
     */
    public static void tick(Level level, BlockPos anchor, BlockState state, long age) {
        RandomSource random = Fx.random();

        // A lazy wind from the dimension clock, so the smoke leans with the day.
        double bow = (anchor.asLong() % 628) / 100.0 + (level.getDayTime() / 24000.0) * (float) (Math.PI * 2) * 0.1;
        // Example: day time 12000 adds 0.5 × 2π × 0.1 ≈ 0.31 rad. A whole day swings the wind by a
        // tenth of a turn, and the per-anchor phase keeps neighbouring wrecks apart.
        double windX = Math.cos(bow) * 0.004;
        double windZ = Math.sin(bow) * 0.004;

        // The hearth sits on top of the anchor block.
        Vec3 hearth = Vec3.atBottomCenterOf(anchor).add(0, 1.0, 0);
        Fx.dark(false);

        if (age % 3 == 0) {
            // Anywhere within ±0.35 of the centre, a little above the hearth.
            Vec3 from = hearth.add((random.nextDouble() - 0.5) * 0.7, 0.1, (random.nextDouble() - 0.5) * 0.7);
            // Dark smoke with a warm rim, drifting with the wind.
            Fx.smoke(
                from,
                new Vec3(windX * 4, 0.06 + random.nextDouble() * 0.03, windZ * 4),
                180 + random.nextInt(80),
                0.6F + random.nextFloat() * 0.4F,
                0x2E2A26,
                0.62F)
                .rise(0.0012F)
                .drag(0.985F)
                .grow(5.5F)
                .glow(0xFF7030, 0.06F);
        }

        if (age % 2 == 0) {
            // Flames start slightly below the hearth top, within ±0.4 across.
            Vec3 from = hearth.add((random.nextDouble() - 0.5) * 0.8, -0.05, (random.nextDouble() - 0.5) * 0.8);
            Fx.mote(
                from,
                new Vec3(0, 0.04 + random.nextDouble() * 0.03, 0),
                8 + random.nextInt(8),
                0.25F + random.nextFloat() * 0.3F,
                fire(random),
                0.85F)
                .sprite(random.nextBoolean() ? Fx.Sprite.FLAME : Fx.Sprite.TONGUE)
                .drag(0.9F);
        }

        // Not tied to age, so embers come at random, about one call in six.
        if (random.nextInt(6) == 0) {
            Fx.mote(
                hearth,
                new Vec3((random.nextDouble() - 0.5) * 0.05, 0.08 + random.nextDouble() * 0.06,
                    (random.nextDouble() - 0.5) * 0.05),
                30 + random.nextInt(20),
                0.06F,
                0xFFB060,
                0.95F)
                .sprite(Fx.Sprite.EMBER)
                .flutter(0.002F);
        }

        // Once in 50 ticks with a 1 in 3 chance, so about one sound every 150 ticks, pitch 0.85 to
        // 1.15.
        if (age % 50 == 0 && random.nextInt(3) == 0) {
            Minecraft.getInstance().level.playLocalSound(anchor,
                GLSounds.WRECK_BURNING.get(), SoundSource.BLOCKS,
                0.6F, 0.85F + random.nextFloat() * 0.3F, false);
        }
    }

    private static int fire(RandomSource random) {
        // A random point between a deep orange and a pale yellow.
        return Spectrum.Palette.mix(0xFF4A12, 0xFFE0A0, random.nextFloat());
    }
}
