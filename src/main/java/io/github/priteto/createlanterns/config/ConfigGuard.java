package io.github.priteto.createlanterns.config;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server tick for the config: takes away worn rings and powers the server settings no longer allow.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class ConfigGuard {

	private ConfigGuard () { }

	/** Every half second. */
	@SubscribeEvent
	static void onPlayerTick (PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// Ten ticks is half a second at 20 ticks a second. The offset of 5 runs the check on ticks
		// 5, 15, 25 and so on.
		if (player.tickCount % 10 != 5) return;
		check(player);
	}

	/**
	 * Strips a second ring whose light is off or that the settings no longer allow, strips a ring whose light is off, and
	 * douses a lit ring in a dimension where rings don't work.
	 */
	public static void check (ServerPlayer player) {
		RingState state = RingService.worn(player);
		if (state == null) return;
		if (!state.other().isEmpty() && (!Lights.on(RingItem.spectrum(state.other()))
				|| !GLConfig.SERVER.rings().allowsSecondRing())) {
			RingService.stripOther(player);
		}
		// Read again after stripping the second ring, because the earlier state may be stale. Each
		// later step works on the current state.
		state = RingService.worn(player);
		if (state != null && !Lights.on(RingItem.spectrum(state.ring()))) RingService.strip(player);
		state = RingService.worn(player);
		// Only a lit ring is doused. An unlit one in such a dimension is left as it is.
		if (state != null && state.power().isOn() && !GLConfig.SERVER.world().ringsWork(player.level().dimension())) {
			RingService.douse(player);
		}
	}
}
