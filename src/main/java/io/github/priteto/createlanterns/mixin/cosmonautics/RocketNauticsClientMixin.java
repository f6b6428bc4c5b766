package io.github.priteto.createlanterns.mixin.cosmonautics;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.priteto.createlanterns.client.flight.SpaceCruise;

import net.minecraft.client.OptionInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Teach Cosmonautics' seamless transition to leave the view distance alone during a cruise.
 * <p>
 * The option writes made by {@code startSeamlessTransition} are skipped while
 * {@link SpaceCruise#shouldKeepViewDistance} says so.
 * <p>
 * {@code @Pseudo} with {@code require = 0}, so nothing is applied when the target is absent.
 */
@Pseudo
@Mixin(targets = "dev.devce.rocketnautics.RocketNauticsClient", remap = false)
abstract class RocketNauticsClientMixin {

	/**
	 * This wraps every OptionInstance.set call in startSeamlessTransition, not only the one for
	 * view distance. While the cruise check holds, all of those writes are skipped.
	 */
	@WrapOperation(method = "startSeamlessTransition",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/client/OptionInstance;set(Ljava/lang/Object;)V"),
		require = 0)
	private static void createlanterns$keepTheView(OptionInstance<?> option, Object value,
												   Operation<Void> original) {
		// The check runs again on each call, so a change in cruise state part-way through affects
		// only the later writes.
		if (!SpaceCruise.shouldKeepViewDistance())
			original.call(option, value);
		// else the option keeps its current value.
	}
}
