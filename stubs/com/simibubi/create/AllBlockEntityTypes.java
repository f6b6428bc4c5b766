// Stand-in for Create's AllBlockEntityTypes: the block entity types of the stand-in blocks, made and registered on first use.
package com.simibubi.create;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlockEntity;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import java.util.function.Supplier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class AllBlockEntityTypes {
	public static final Entry<BasinBlockEntity> BASIN = new Entry<>("basin", () -> new BlockEntityType<>(
			(pos, state) -> new BasinBlockEntity(AllBlockEntityTypes.BASIN.get(), pos, state), Set.of(AllBlocks.BASIN.get()), null));
	public static final Entry<BlazeBurnerBlockEntity> HEATER = new Entry<>("heater", () -> new BlockEntityType<>(
			(pos, state) -> new BlazeBurnerBlockEntity(AllBlockEntityTypes.HEATER.get(), pos, state), Set.of(AllBlocks.BLAZE_BURNER.get()), null));
	public static final Entry<FluidTankBlockEntity> FLUID_TANK = new Entry<>("fluid_tank", () -> new BlockEntityType<>(
			(pos, state) -> new FluidTankBlockEntity(AllBlockEntityTypes.FLUID_TANK.get(), pos, state), Set.of(AllBlocks.FLUID_TANK.get()), null));
	public static final Entry<MechanicalMixerBlockEntity> MECHANICAL_MIXER = new Entry<>("mechanical_mixer", () -> new BlockEntityType<>(
			(pos, state) -> new MechanicalMixerBlockEntity(AllBlockEntityTypes.MECHANICAL_MIXER.get(), pos, state), Set.of(AllBlocks.MECHANICAL_MIXER.get()), null));
	public static final Entry<CreativeMotorBlockEntity> MOTOR = new Entry<>("motor", () -> new BlockEntityType<>(
			(pos, state) -> new CreativeMotorBlockEntity(AllBlockEntityTypes.MOTOR.get(), pos, state), Set.of(AllBlocks.CREATIVE_MOTOR.get()), null));
	public static final Entry<KineticBlockEntity> SHAFT = new Entry<>("shaft", () -> new BlockEntityType<>(
			(pos, state) -> new KineticBlockEntity(AllBlockEntityTypes.SHAFT.get(), pos, state), Set.of(AllBlocks.SHAFT.get()), null));
	public static final Entry<WaterWheelBlockEntity> WATER_WHEEL = new Entry<>("water_wheel", () -> new BlockEntityType<>(
			(pos, state) -> new WaterWheelBlockEntity(AllBlockEntityTypes.WATER_WHEEL.get(), pos, state), Set.of(AllBlocks.WATER_WHEEL.get()), null));

	public static final class Entry<T extends BlockEntity> {
		private final ResourceLocation id;
		private final Supplier<BlockEntityType<T>> factory;
		private BlockEntityType<T> type;

		Entry(String name, Supplier<BlockEntityType<T>> factory) {
			this.id = ResourceLocation.fromNamespaceAndPath("create", name);
			this.factory = factory;
		}

		/**
		 * The type is made and registered on the first get, in the create namespace, rather than
		 * while the mod loads as Create does, so it is absent from the registry until something
		 * asks for it.
		 */
		public synchronized BlockEntityType<T> get() {
			if (type == null) {
				type = factory.get();
				Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, type);
			}
			return type;
		}
	}
}
