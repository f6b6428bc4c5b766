package io.github.priteto.createlanterns.mixin.cosmonautics;

import io.github.priteto.createlanterns.compat.SpaceLandings;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the start and end of Cosmonautics' exit from deep space for {@link SpaceLandings}, and
 * tells it which ship is coming down.
 * <p>
 * {@code @Pseudo} with {@code require = 0}, so nothing is applied when the target is absent.
 */
@Pseudo
@Mixin(targets = "dev.devce.rocketnautics.content.physics.SpaceTransitionHandler", remap = false)
abstract class SpaceTransitionHandlerMixin {

	/**
	 * Both HEAD injectors run before the method body. SpaceLandings therefore learns that a
	 * landing has started, and which ship is landing, before any deep-space exit work.
	 */
	@Inject(method = "exitDeepSpace", at = @At("HEAD"), require = 0)
	private static void createlanterns$comingDown(CallbackInfo ci) {
		SpaceLandings.comingDown();
	}

	@Inject(method = "exitDeepSpace", at = @At("HEAD"), require = 0)
	private static void createlanterns$noteWhoIsAboard(MinecraftServer server, @Coerce Object planet, @Coerce Object coords,
													   @Coerce Object shipId, Runnable groundReady, CallbackInfo ci) {
		SpaceLandings.comingDown(server, shipId);
	}

	/**
	 * Runs when exitDeepSpace returns and closes the window opened at HEAD.
	 */
	@Inject(method = "exitDeepSpace", at = @At("RETURN"), require = 0)
	private static void createlanterns$cameDown(CallbackInfo ci) {
		SpaceLandings.cameDown();
	}
}
