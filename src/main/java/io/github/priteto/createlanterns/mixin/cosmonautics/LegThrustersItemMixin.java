package io.github.priteto.createlanterns.mixin.cosmonautics;

import io.github.priteto.createlanterns.ring.RingFlight;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Teach Cosmonautics' leg thrusters the same truce: their inertial damping is skipped for a
 * player carried by a ring.
 * <p>
 * {@code @Pseudo} with {@code require = 0}, so nothing is applied when the target is absent.
 */
@Pseudo
@Mixin(targets = "dev.devce.rocketnautics.content.items.LegThrustersItem", remap = false)
abstract class LegThrustersItemMixin {

	/**
	 * Cancelling at HEAD with false skips all damping for a ring-carried player. Every other
	 * player is damped as usual, and the descriptor pins the Player overload.
	 */
	@Inject(method = "handleInertialDamping(Lnet/minecraft/world/entity/player/Player;)Z", at = @At("HEAD"),
		cancellable = true, require = 0)
	private static void createlanterns$ringFlies(Player player, CallbackInfoReturnable<Boolean> cir) {
		if (RingFlight.carries(player))
			cir.setReturnValue(false);
	}
}
