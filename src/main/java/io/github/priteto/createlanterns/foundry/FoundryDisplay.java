/*
 * Registers two Create display link sources that read forge state off a basin: one shows the heat
 * from FoundryHeat.heat rounded to whole degrees, the other copies the line Foundry.status gives.
 * Both are single-line sources that allow a label and refresh every REFRESH ticks. register does
 * nothing when the foundry edition is off. Otherwise it hooks the deferred register to the mod bus
 * and, in common setup, binds both sources to Create's basin block entity type so a link on a
 * basin offers them.
 */
package io.github.priteto.createlanterns.foundry;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateRegistries;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.source.SingleLineDisplaySource;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import io.github.priteto.createlanterns.Edition;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Display link sources on the basin: the forge's heat and its status line.
 */
public final class FoundryDisplay {
	private static final DeferredRegister<DisplaySource> SOURCES =
			DeferredRegister.create(CreateRegistries.DISPLAY_SOURCE, "createlanterns");

	/** {@code createlanterns:foundry_heat} — the basin's heat, in degrees. */
	public static final DeferredHolder<DisplaySource, Heat> HEAT =
			SOURCES.register("foundry_heat", Heat::new);

	/**
	 * {@code createlanterns:foundry_status} — the forge's single-line status, as
	 * {@link Foundry#status} gives it.
	 */
	public static final DeferredHolder<DisplaySource, Status> STATUS =
			SOURCES.register("foundry_status", Status::new);

	private FoundryDisplay() {}

	/**
	 * Passive refresh period shared by both sources; 20 ticks is one second at the normal tick
	 * rate.
	 */
	public static final int REFRESH = 20;

	public static final class Heat extends SingleLineDisplaySource {
		@Override
		protected MutableComponent provideLine(DisplayLinkContext context, DisplayTargetStats stats) {
			// A basin that stores no heat reads as ambient, so this shows 25; 999.6 degrees rounds
			// to 1000.
			return Component.translatable("display.createlanterns.foundry.heat",
					Math.round(FoundryHeat.heat(context.level(), context.getSourcePos())));
		}

		@Override
		protected boolean allowsLabeling(DisplayLinkContext context) {
			return true;
		}

		@Override
		public int getPassiveRefreshTicks() {
			return REFRESH;
		}
	}

	public static final class Status extends SingleLineDisplaySource {
		@Override
		protected MutableComponent provideLine(DisplayLinkContext context, DisplayTargetStats stats) {
			// copy() because provideLine must return a MutableComponent, while status gives a
			// plain Component.
			return Foundry.status(context.level(), context.getSourcePos()).copy();
		}

		@Override
		protected boolean allowsLabeling(DisplayLinkContext context) {
			return true;
		}

		@Override
		public int getPassiveRefreshTicks() {
			return REFRESH;
		}
	}

	public static void register(IEventBus modBus) {
		if (!Edition.foundry()) return;
		SOURCES.register(modBus);
		// The binding runs in enqueueWork after registration, so HEAT.get() and STATUS.get()
		// resolve to registered sources.
		modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(() -> {
			DisplaySource.BY_BLOCK_ENTITY.add(AllBlockEntityTypes.BASIN.get(), HEAT.get());
			DisplaySource.BY_BLOCK_ENTITY.add(AllBlockEntityTypes.BASIN.get(), STATUS.get());
		}));
	}
}
