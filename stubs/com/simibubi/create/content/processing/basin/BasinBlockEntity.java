// Stand-in for Create's BasinBlockEntity: input and output item slots and fluid tanks, saved with the block entity.
package com.simibubi.create.content.processing.basin;

import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.fluid.SmartFluidTankBehaviour;
import com.simibubi.create.foundation.item.SmartInventory;
import java.util.List;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class BasinBlockEntity extends SmartBlockEntity {
	public SmartInventory inputInventory;
	public SmartInventory outputInventory;
	public SmartFluidTankBehaviour inputTank;
	protected SmartFluidTankBehaviour outputTank;
	protected boolean contentsChanged;

	public BasinBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
		inputInventory = new SmartInventory(9, this);
		outputInventory = new SmartInventory(9, this);
		contentsChanged = true;
	}

	@Override
	public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
		inputTank = new SmartFluidTankBehaviour(SmartFluidTankBehaviour.INPUT, this, 2, 1000, true);
		outputTank = new SmartFluidTankBehaviour(SmartFluidTankBehaviour.OUTPUT, this, 2, 1000, true);
		behaviours.add(inputTank);
		behaviours.add(outputTank);
	}

	@Override
	public void tick() {
		// Only the behaviours tick, and contentsChanged is never read, while Create's basin uses
		// that flag in its tick to wake the machine above and push outputs out.
		super.tick();
	}

	public SmartInventory getInputInventory() {
		return inputInventory;
	}

	public SmartInventory getOutputInventory() {
		return outputInventory;
	}

	public Couple<SmartFluidTankBehaviour> getTanks() {
		return Couple.create(inputTank, outputTank);
	}

	public Couple<SmartInventory> getInvs() {
		return Couple.create(inputInventory, outputInventory);
	}

	public void notifyChangeOfContents() {
		contentsChanged = true;
	}

	public boolean isEmpty() {
		return inputInventory.isEmpty() && outputInventory.isEmpty() && inputTank.isEmpty() && outputTank.isEmpty();
	}

	public boolean acceptOutputs(List<ItemStack> outputItems, List<FluidStack> outputFluids, boolean simulate) {
		for (ItemStack stack : outputItems) {
			ItemStack left = stack.copy();
			for (int slot = 0; slot < outputInventory.getSlots() && !left.isEmpty(); slot++)
				left = outputInventory.insertItem(slot, left, simulate);
			if (!left.isEmpty())
				return false;
		}
		IFluidHandler targetTank = outputTank.getCapability();
		for (FluidStack fluid : outputFluids) {
			IFluidHandler.FluidAction action = simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE;
			if (targetTank.fill(fluid.copy(), action) != fluid.getAmount())
				return false;
		}
		return true;
	}

	public static BlazeBurnerBlock.HeatLevel getHeatLevelOf(BlockState state) {
		return BlazeBurnerBlock.getHeatLevelOf(state);
	}

	@Override
	protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		super.write(compound, registries, clientPacket);
		compound.put("InputItems", inputInventory.serializeNBT(registries));
		compound.put("OutputItems", outputInventory.serializeNBT(registries));
	}

	@Override
	protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		super.read(compound, registries, clientPacket);
		inputInventory.deserializeNBT(registries, compound.getCompound("InputItems"));
		outputInventory.deserializeNBT(registries, compound.getCompound("OutputItems"));
	}
}
