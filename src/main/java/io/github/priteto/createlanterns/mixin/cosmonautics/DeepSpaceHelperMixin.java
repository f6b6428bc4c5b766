package io.github.priteto.createlanterns.mixin.cosmonautics;

import io.github.priteto.createlanterns.compat.LanternWorlds;
import io.github.priteto.createlanterns.compat.SpaceLandings;

import it.unimi.dsi.fastutil.Pair;

import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Observe Cosmonautics' space landing and move the returned landing position.
 * <p>
 * In a lantern world the position is moved near the world's middle with
 * {@link LanternWorlds#landNearMiddle}; everywhere else {@link SpaceLandings#landNearHome} adjusts it.
 * <p>
 * {@code @Pseudo} with {@code require = 0}, so nothing is applied when the target is absent.
 */
@Pseudo
@Mixin(targets = "dev.devce.rocketnautics.api.orbit.DeepSpaceHelper", remap = false)
abstract class DeepSpaceHelperMixin {

	@Inject(method = "globalPositionToLocalPositionAndRotation", at = @At("RETURN"), require = 0)
	private static void createlanterns$land(@Coerce Object coords, @Coerce Object planet, Level level,
		CallbackInfoReturnable<Pair<Vector3d, Quaterniond>> cir) {
		var landing = cir.getReturnValue();
		// A null result or a missing position leaves the landing exactly as Cosmonautics computed
		// it.
		if (landing == null || landing.left() == null)
			return;
		if (LanternWorlds.isLanternWorld(level))
			LanternWorlds.landNearMiddle(level, planet, landing.left());
		else
			SpaceLandings.landNearHome(level, landing.left());
	}
}
