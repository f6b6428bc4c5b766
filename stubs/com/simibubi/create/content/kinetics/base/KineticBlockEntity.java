// Stand-in for Create's KineticBlockEntity: keeps speed, network id, stress and capacity as set; no rotation propagation.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.api.equipment.goggles.IHaveHoveringInformation;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation, IHaveHoveringInformation {
	public Long network;
	public BlockPos source;
	public boolean networkDirty;
	public boolean updateSpeed = true;
	public KineticEffectHandler effects;

	protected float speed;
	protected float capacity;
	protected float stress;
	protected boolean overStressed;
	protected float lastStressApplied;
	protected float lastCapacityProvided;
	private int flickerTally;

	public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
		effects = new KineticEffectHandler(this);
	}

	@Override
	public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
	}

	@Override
	public void initialize() {
		super.initialize();
		if (level == null || level.isClientSide)
			return;
		if (hasNetwork())
			getOrCreateNetwork().add(this);
		if (!hasSource())
			RotationPropagator.handleAdded(level, getBlockPos(), this);
	}

	@Override
	public void setRemoved() {
		if (level != null && !level.isClientSide) {
			RotationPropagator.handleRemoved(level, getBlockPos(), this);
			if (hasNetwork())
				getOrCreateNetwork().remove(this);
		}
		super.setRemoved();
	}

	@Override
	public void tick() {
		super.tick();
		effects.tick();
		if (flickerTally > 0)
			flickerTally--;
	}

	public float getSpeed() {
		return overStressed ? 0 : getTheoreticalSpeed();
	}

	public float getTheoreticalSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		float previous = this.speed;
		this.speed = speed;
		if (previous != speed)
			onSpeedChanged(previous);
	}

	public void onSpeedChanged(float previousSpeed) {
		if (Math.signum(previousSpeed) != Math.signum(speed) && previousSpeed != 0)
			flickerTally += 5;
		effects.queueRotationIndicators();
	}

	public int getFlickerScore() {
		return flickerTally;
	}

	public boolean isSource() {
		return false;
	}

	public boolean hasSource() {
		return source != null;
	}

	public void setSource(BlockPos source) {
		this.source = source;
	}

	public void removeSource() {
		source = null;
		setSpeed(0);
	}

	public boolean hasNetwork() {
		return network != null;
	}

	public void setNetwork(Long networkIn) {
		if (network != null && network.equals(networkIn))
			return;
		if (network != null && level != null)
			getOrCreateNetwork().remove(this);
		network = networkIn;
		if (networkIn != null && level != null)
			getOrCreateNetwork().add(this);
	}

	public KineticNetwork getOrCreateNetwork() {
		if (network == null)
			network = getBlockPos().asLong();
		return KineticNetwork.of(level, network);
	}

	/**
	 * Always 0 here, unlike Create, which takes the block's stress impact from its stress config.
	 */
	public float calculateStressApplied() {
		lastStressApplied = 0;
		return 0;
	}

	/**
	 * Always 0 here, unlike Create, which takes the block's added capacity from its stress config.
	 */
	public float calculateAddedStressCapacity() {
		lastCapacityProvided = 0;
		return 0;
	}

	public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
		networkDirty = false;
		this.capacity = maxStress;
		this.stress = currentStress;
		boolean over = maxStress < currentStress;
		if (over != overStressed) {
			overStressed = over;
			if (over)
				effects.triggerOverStressedEffect();
			sendData();
		}
	}

	public boolean isOverStressed() {
		return overStressed;
	}

	public static float convertToDirection(float axisSpeed, Direction d) {
		return d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? axisSpeed : -axisSpeed;
	}

	public static float convertToLinear(float speed) {
		return speed / 512f;
	}

	public static float convertToAngular(float speed) {
		return speed * 3 / 10f;
	}

	@Override
	protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		compound.putFloat("Speed", speed);
		if (source != null)
			compound.put("Source", NbtUtils.writeBlockPos(source));
		if (network != null) {
			CompoundTag networkTag = new CompoundTag();
			networkTag.putLong("Id", network);
			networkTag.putFloat("Stress", stress);
			networkTag.putFloat("Capacity", capacity);
			compound.put("Network", networkTag);
		}
		if (overStressed)
			compound.putBoolean("Overstressed", true);
		super.write(compound, registries, clientPacket);
	}

	@Override
	protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		speed = compound.getFloat("Speed");
		source = compound.contains("Source") ? NbtUtils.readBlockPos(compound, "Source").orElse(null) : null;
		if (compound.contains("Network")) {
			CompoundTag networkTag = compound.getCompound("Network");
			network = networkTag.getLong("Id");
			stress = networkTag.getFloat("Stress");
			capacity = networkTag.getFloat("Capacity");
		} else {
			network = null;
			stress = capacity = 0;
		}
		overStressed = compound.getBoolean("Overstressed");
		super.read(compound, registries, clientPacket);
	}

	/**
	 * Adds nothing and returns false here; Create's version lists the block's stress information
	 * for goggle wearers.
	 */
	@Override
	public boolean addToGoggleTooltip(List<net.minecraft.network.chat.Component> tooltip, boolean isPlayerSneaking) {
		return false;
	}
}
