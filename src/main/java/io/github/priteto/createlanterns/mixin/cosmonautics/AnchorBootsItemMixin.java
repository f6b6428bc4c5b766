package io.github.priteto.createlanterns.mixin.cosmonautics;

import io.github.priteto.createlanterns.ring.RingFlight;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Teach Cosmonautics' anchor boots to leave a ringbearer alone: the anchor does not affect a
 * player carried by a ring.
 * <p>
 * {@code @Pseudo} with {@code require = 0}, so nothing is applied when the target is absent.
 */
@Pseudo
@Mixin(targets = "dev.devce.rocketnautics.content.items.AnchorBootsItem", remap = false)
abstract class AnchorBootsItemMixin {

	/**
	 * The descriptor pins the LivingEntity overload. If that signature changes, require = 0 lets
	 * the injection quietly not apply.
	 */
	@Inject(method = "anchorAffects(Lnet/minecraft/world/entity/LivingEntity;)Z", at = @At("HEAD"),
		cancellable = true, require = 0)
	private static void createlanterns$ringFlies(LivingEntity entity, CallbackInfoReturnable<Boolean> cir) {
		// Only players are checked, and other entities keep the boots' own answer. Returning false
		// cancels the rest of anchorAffects.
		if (entity instanceof Player player && RingFlight.carries(player))
			cir.setReturnValue(false);
	}
}
