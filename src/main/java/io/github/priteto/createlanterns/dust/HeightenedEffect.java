package io.github.priteto.createlanterns.dust;

import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * "Heightened": the effect the dust gives, one per spectrum.
 */
public class HeightenedEffect extends MobEffect {

	private final DeferredHolder<Spectrum, Spectrum> light;

	/**
	 * The constructor never calls get(), so the spectrum does not have to be resolved yet when the
	 * effect is created.
	 */
	public HeightenedEffect(DeferredHolder<Spectrum, Spectrum> light) {
		super(MobEffectCategory.BENEFICIAL, 0xffffff); // the shown colour comes from getColor
		this.light = light;
	}

	/**
	 * The spectrum's id path.
	 */
	public String lightName() {
		return light.getId().getPath();
	}

	public Spectrum light() {
		return light.get();
	}

	/**
	 * The spectrum's hard light colour.
	 */
	@Override
	public int getColor() {
		// The colour is read from the spectrum on every call, since the constructor only passes a
		// placeholder.
		return light.get().hardLight();
	}
}
