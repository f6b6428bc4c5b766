// Stand-in for Create's AllBlocks: the block entries the mod reads, each a plain block made and registered on first use.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.piston.MechanicalPistonBlock;
import com.simibubi.create.content.contraptions.pulley.PulleyBlock;
import com.simibubi.create.content.fluids.tank.FluidTankBlock;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.simibubi.create.content.kinetics.steamEngine.SteamEngineBlock;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlock;
import com.simibubi.create.content.logistics.chute.ChuteBlock;
import com.simibubi.create.content.logistics.funnel.FunnelBlock;
import com.simibubi.create.content.processing.basin.BasinBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.redstone.link.controller.LecternControllerBlock;
import com.simibubi.create.content.trains.track.FakeTrackBlock;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class AllBlocks {
	/** Every entry, in the order made; see {@link #registerAll()}. */
	private static final java.util.List<Entry<?>> ALL = new java.util.ArrayList<>();

	public static final Entry<BasinBlock> BASIN = new Entry<>("basin", BasinBlock::new);
	public static final Entry<BlazeBurnerBlock> BLAZE_BURNER = new Entry<>("blaze_burner", BlazeBurnerBlock::new);
	public static final Entry<FunnelBlock> BRASS_FUNNEL = new Entry<>("brass_funnel", FunnelBlock::new);
	public static final Entry<ChuteBlock> CHUTE = new Entry<>("chute", ChuteBlock::new);
	public static final Entry<CreativeMotorBlock> CREATIVE_MOTOR = new Entry<>("creative_motor", CreativeMotorBlock::new);
	public static final Entry<FakeTrackBlock> FAKE_TRACK = new Entry<>("fake_track", FakeTrackBlock::new);
	public static final Entry<LecternControllerBlock> LECTERN_CONTROLLER = new Entry<>("lectern_controller", LecternControllerBlock::new);
	public static final Entry<MechanicalMixerBlock> MECHANICAL_MIXER = new Entry<>("mechanical_mixer", MechanicalMixerBlock::new);
	public static final Entry<FluidTankBlock> FLUID_TANK = new Entry<>("fluid_tank", FluidTankBlock::new);
	public static final Entry<MechanicalPistonBlock> MECHANICAL_PISTON = new Entry<>("mechanical_piston", MechanicalPistonBlock::new);
	public static final Entry<PulleyBlock> ROPE_PULLEY = new Entry<>("rope_pulley", PulleyBlock::new);
	public static final Entry<Block> PULLEY_MAGNET = new Entry<>("pulley_magnet", Block::new);
	public static final Entry<Block> ROPE = new Entry<>("rope", Block::new);
	public static final Entry<Block> BRASS_CASING = new Entry<>("brass_casing", Block::new);
	public static final Entry<ShaftBlock> SHAFT = new Entry<>("shaft", ShaftBlock::new);
	public static final Entry<SteamEngineBlock> STEAM_ENGINE = new Entry<>("steam_engine", SteamEngineBlock::new);
	public static final Entry<WaterWheelBlock> WATER_WHEEL = new Entry<>("water_wheel", WaterWheelBlock::new);

	/** Registers every entry, as Create's registration at load does, so data packs can name them. */
	public static void registerAll() {
		for (Entry<?> entry : ALL) entry.get();
	}

	public static final class Entry<T extends Block> {
		private final ResourceLocation id;
		private final Function<BlockBehaviour.Properties, T> factory;
		private T block;

		Entry(String name, Function<BlockBehaviour.Properties, T> factory) {
			this.id = ResourceLocation.fromNamespaceAndPath("create", name);
			this.factory = factory;
			ALL.add(this);
		}

		/**
		 * Each block is made from default BlockBehaviour properties and registered on the first
		 * get, unlike Create, whose blocks carry their own properties and are registered while the
		 * mod loads.
		 */
		public synchronized T get() {
			if (block == null) {
				block = factory.apply(BlockBehaviour.Properties.of());
				Registry.register(BuiltInRegistries.BLOCK, id, block);
			}
			return block;
		}

		public ResourceLocation getId() {
			return id;
		}

		public BlockState getDefaultState() {
			return get().defaultBlockState();
		}

		public boolean has(BlockState state) {
			return state.is(get());
		}

		public boolean is(Object other) {
			return other == get();
		}
	}
}
