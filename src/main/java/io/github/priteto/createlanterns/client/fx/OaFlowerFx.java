/*
 * Draws the oa flower's glow: each call lights the green band and spawns one mote at the given
 * spot.
 */
package io.github.priteto.createlanterns.client.fx;

import io.github.priteto.createlanterns.planet.OaFlowerBlock;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The oa flower's glow: a slow mote in the green band's colours rising
 * off the bloom.
 */
public final class OaFlowerFx implements OaFlowerBlock.Glow {
	@Override
	public void mote(Vec3 at, RandomSource random) {
		Spectrum band = GLRegistries.GREEN.get();
		Fx.light(band);
		// The mix weight is below 0.5, so the colour stays closer to the primary tone than to the
		// hot one.
		int color = Spectrum.Palette.mix(band.palette().primary(),
			band.palette().hot(), random.nextFloat() * 0.5f);
		// Rises at 0.01 to 0.02 per tick for 30 to 49 ticks, sized 0.03 to 0.05.
		Fx.mote(at,
			new Vec3(0, 0.01 + random.nextDouble() * 0.01, 0), 30 + random.nextInt(20),
			0.03f + random.nextFloat() * 0.02f, color, 0.8f)
			.drag(0.97f).fadeIn(0.2f);
	}
}
