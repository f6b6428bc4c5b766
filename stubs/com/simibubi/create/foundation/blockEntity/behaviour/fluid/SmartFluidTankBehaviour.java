// Stand-in for Create's SmartFluidTankBehaviour: one or more fluid tanks of a smart block entity, saved with it.
package com.simibubi.create.foundation.blockEntity.behaviour.fluid;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.fluid.SmartFluidTank;
import java.util.function.Consumer;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class SmartFluidTankBehaviour extends BlockEntityBehaviour {
	public static final BehaviourType<SmartFluidTankBehaviour> TYPE = new BehaviourType<>("tank");
	public static final BehaviourType<SmartFluidTankBehaviour> INPUT = new BehaviourType<>("input_tank");
	public static final BehaviourType<SmartFluidTankBehaviour> OUTPUT = new BehaviourType<>("output_tank");

	private final BehaviourType<SmartFluidTankBehaviour> behaviourType;
	protected final TankSegment[] tanks;
	protected final IFluidHandler capability;

	/**
	 * enforceVariety is ignored: fill works the same either way, putting a fluid into the first
	 * tank already holding it, else into the first empty one, and into one tank per call; in
	 * Create the flag decides whether tanks may share a fluid.
	 */
	public SmartFluidTankBehaviour(BehaviourType<SmartFluidTankBehaviour> type, SmartBlockEntity be, int tanks, int tankCapacity, boolean enforceVariety) {
		super(be);
		this.behaviourType = type;
		this.tanks = new TankSegment[tanks];
		for (int i = 0; i < tanks; i++)
			this.tanks[i] = new TankSegment(tankCapacity);
		this.capability = new Handler();
	}

	public static SmartFluidTankBehaviour single(SmartBlockEntity be, int capacity) {
		return new SmartFluidTankBehaviour(TYPE, be, 1, capacity, false);
	}

	public SmartFluidTank getPrimaryHandler() {
		return tanks[0].tank;
	}

	public TankSegment getPrimaryTank() {
		return tanks[0];
	}

	public TankSegment[] getTanks() {
		return tanks;
	}

	public IFluidHandler getCapability() {
		return capability;
	}

	public boolean isEmpty() {
		for (TankSegment segment : tanks)
			if (!segment.tank.isEmpty())
				return false;
		return true;
	}

	public void forEach(Consumer<TankSegment> action) {
		for (TankSegment segment : tanks)
			action.accept(segment);
	}

	@Override
	public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
		ListTag list = new ListTag();
		for (TankSegment segment : tanks) {
			CompoundTag tag = new CompoundTag();
			FluidStack fluid = segment.tank.getFluid();
			if (!fluid.isEmpty())
				tag.put("TankContent", fluid.save(registries));
			list.add(tag);
		}
		nbt.put(behaviourType.getName() + "Content", list);
	}

	@Override
	public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
		ListTag list = nbt.getList(behaviourType.getName() + "Content", Tag.TAG_COMPOUND);
		for (int i = 0; i < tanks.length && i < list.size(); i++)
			tanks[i].tank.setFluid(FluidStack.parseOptional(registries, list.getCompound(i).getCompound("TankContent")));
	}

	@Override
	public BehaviourType<?> getType() {
		return behaviourType;
	}

	public class TankSegment {
		protected SmartFluidTank tank;
		protected FluidStack renderedFluid = FluidStack.EMPTY;

		public TankSegment(int capacity) {
			tank = new SmartFluidTank(capacity, f -> onFluidStackChanged());
		}

		public void onFluidStackChanged() {
			renderedFluid = tank.getFluid().copy();
			if (blockEntity.hasLevel())
				blockEntity.notifyUpdate();
		}

		public FluidStack getRenderedFluid() {
			return renderedFluid;
		}

		public SmartFluidTank getPrimaryHandler() {
			return tank;
		}

		/**
		 * Returns the current amount; Create's returns a level smoothed over ticks, read at
		 * partialTicks.
		 */
		public float getTotalUnits(float partialTicks) {
			return tank.getFluidAmount();
		}
	}

	private class Handler implements IFluidHandler {
		@Override
		public int getTanks() {
			return tanks.length;
		}

		@Override
		public FluidStack getFluidInTank(int tank) {
			return tanks[tank].tank.getFluid();
		}

		@Override
		public int getTankCapacity(int tank) {
			return tanks[tank].tank.getCapacity();
		}

		@Override
		public boolean isFluidValid(int tank, FluidStack stack) {
			return tanks[tank].tank.isFluidValid(stack);
		}

		@Override
		public int fill(FluidStack resource, FluidAction action) {
			for (TankSegment segment : tanks)
				if (FluidStack.isSameFluidSameComponents(segment.tank.getFluid(), resource))
					return segment.tank.fill(resource, action);
			for (TankSegment segment : tanks)
				if (segment.tank.isEmpty())
					return segment.tank.fill(resource, action);
			return 0;
		}

		@Override
		public FluidStack drain(FluidStack resource, FluidAction action) {
			for (TankSegment segment : tanks) {
				FluidStack drained = segment.tank.drain(resource, action);
				if (!drained.isEmpty())
					return drained;
			}
			return FluidStack.EMPTY;
		}

		@Override
		public FluidStack drain(int maxDrain, FluidAction action) {
			for (TankSegment segment : tanks) {
				FluidStack drained = segment.tank.drain(maxDrain, action);
				if (!drained.isEmpty())
					return drained;
			}
			return FluidStack.EMPTY;
		}
	}
}
