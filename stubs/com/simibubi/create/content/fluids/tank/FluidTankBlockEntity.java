// Stand-in for Create's FluidTankBlockEntity: one block of a multiblock tank; the controller keeps the fluid and the boiler, shown to goggles; a lone tank joins its neighbours on its first tick.
package com.simibubi.create.content.fluids.tank;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.fluid.SmartFluidTank;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class FluidTankBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
	protected FluidTank tankInventory;
	protected BlockPos controller;
	protected int width = 1;
	protected int height = 1;
	public BoilerData boiler = new BoilerData();
	private boolean updateConnectivity = true;

	public FluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
		tankInventory = new SmartFluidTank(getCapacityMultiplier(), this::onFluidStackChanged);
	}

	@Override
	public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
	}

	@Override
	public void tick() {
		super.tick();
		if (updateConnectivity && level != null && !level.isClientSide) {
			updateConnectivity = false;
			if (isController() && width == 1 && height == 1)
				com.simibubi.create.api.connectivity.ConnectivityHandler.formMulti(this);
			updateBoilerState();
		}
	}

	/** The controller recounts the engines on its tank and sends the boiler on when the count changed. */
	public void updateBoilerState() {
		FluidTankBlockEntity controllerBE = getControllerBE();
		if (controllerBE != null && controllerBE.boiler.evaluate(controllerBE))
			controllerBE.notifyUpdate();
	}

	/** Every block of a tank hands out its controller's fluid. */
	public static void registerCapabilities(net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) {
		event.registerBlockEntity(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK,
				com.simibubi.create.AllBlockEntityTypes.FLUID_TANK.get(), (be, side) -> {
					FluidTankBlockEntity controllerBE = be.getControllerBE();
					return controllerBE == null ? null : controllerBE.tankInventory;
				});
	}

	/** The controller's fluid: what it holds and how much of its room. */
	@Override
	public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
		FluidTankBlockEntity controllerBE = getControllerBE();
		if (controllerBE == null)
			return false;
		FluidTank tank = controllerBE.tankInventory;
		// These are fixed English lines, where Create builds translated fluid lines and first
		// offers the boiler's own tooltip.
		tooltip.add(Component.literal("    Fluid Container"));
		tooltip.add(Component.literal("     ").append(tank.isEmpty() ? Component.literal("Empty") : tank.getFluid().getHoverName())
				.append(" " + tank.getFluidAmount() + " / " + tank.getCapacity() + " mB"));
		return true;
	}

	/**
	 * This is a fixed 8000 mB per tank block, where Create reads the capacity from its server
	 * config.
	 */
	public static int getCapacityMultiplier() {
		return 8000;
	}

	/**
	 * This is a fixed 32, where Create reads the maximum tank height from its server config.
	 */
	public static int getMaxHeight() {
		return 32;
	}

	protected void onFluidStackChanged(FluidStack newFluidStack) {
		if (hasLevel())
			notifyUpdate();
	}

	public boolean isController() {
		return controller == null || controller.equals(worldPosition);
	}

	public BlockPos getController() {
		return isController() ? worldPosition : controller;
	}

	public void setController(BlockPos controller) {
		this.controller = controller;
		setChanged();
	}

	public FluidTankBlockEntity getControllerBE() {
		if (isController())
			return this;
		if (level != null && level.getBlockEntity(controller) instanceof FluidTankBlockEntity tank)
			return tank;
		return null;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public FluidTank getTankInventory() {
		return tankInventory;
	}

	public void applyFluidTankSize(int blocks) {
		tankInventory.setCapacity(blocks * getCapacityMultiplier());
		int overflow = tankInventory.getFluidAmount() - tankInventory.getCapacity();
		if (overflow > 0)
			tankInventory.drain(overflow, net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
	}

	@Override
	protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		if (!isController())
			compound.put("Controller", NbtUtils.writeBlockPos(controller));
		if (isController()) {
			if (!tankInventory.isEmpty())
				compound.put("TankContent", tankInventory.getFluid().save(registries));
			compound.putInt("Size", width);
			compound.putInt("Height", height);
			compound.put("Boiler", boiler.write());
		}
		super.write(compound, registries, clientPacket);
	}

	@Override
	protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		super.read(compound, registries, clientPacket);
		controller = compound.contains("Controller") ? NbtUtils.readBlockPos(compound, "Controller").orElse(null) : null;
		if (isController()) {
			width = Math.max(1, compound.getInt("Size"));
			height = Math.max(1, compound.getInt("Height"));
			tankInventory.setCapacity(width * width * height * getCapacityMultiplier());
			tankInventory.setFluid(FluidStack.parseOptional(registries, compound.getCompound("TankContent")));
			boiler.read(compound.getCompound("Boiler"));
		}
	}
}
