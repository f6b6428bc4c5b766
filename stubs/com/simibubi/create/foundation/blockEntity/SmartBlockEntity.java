// Stand-in for Create's SmartBlockEntity: a block entity holding behaviours, with initialize/tick/lazyTick and write/read hooks.
package com.simibubi.create.foundation.blockEntity;

import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This stub never calls its behaviours' unload or destroy, which Create's smart block entity does
 * when it is removed or destroyed.
 */
public abstract class SmartBlockEntity extends BlockEntity {
	private final Map<BehaviourType<?>, BlockEntityBehaviour> behaviours = new LinkedHashMap<>();
	private boolean initialized;
	private int lazyTickRate = 10;
	private int lazyTickCounter = 10;

	public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
		List<BlockEntityBehaviour> list = new ArrayList<>();
		addBehaviours(list);
		for (BlockEntityBehaviour behaviour : list)
			behaviours.put(behaviour.getType(), behaviour);
	}

	public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

	public void initialize() {
		initialized = true;
		for (BlockEntityBehaviour behaviour : behaviours.values())
			behaviour.initialize();
		lazyTick();
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void tick() {
		if (!initialized && hasLevel())
			initialize();
		if (--lazyTickCounter <= 0) {
			lazyTickCounter = lazyTickRate;
			lazyTick();
		}
		for (BlockEntityBehaviour behaviour : behaviours.values())
			behaviour.tick();
	}

	public void lazyTick() {
		for (BlockEntityBehaviour behaviour : behaviours.values())
			behaviour.lazyTick();
	}

	public void setLazyTickRate(int slowTickRate) {
		this.lazyTickRate = slowTickRate;
		this.lazyTickCounter = slowTickRate;
	}

	protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
		for (BlockEntityBehaviour behaviour : behaviours.values())
			behaviour.write(tag, registries, clientPacket);
	}

	protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
		for (BlockEntityBehaviour behaviour : behaviours.values())
			behaviour.read(tag, registries, clientPacket);
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		write(tag, registries, false);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		read(tag, registries, false);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		write(tag, registries, true);
		return tag;
	}

	@Override
	public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
		return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
	}

	/** A client update (chunk data) is read as client data, as it was written. */
	@Override
	public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
		read(tag, registries, true);
	}

	/** A client update (update packet) is read as client data, as it was written. */
	@Override
	public void onDataPacket(net.minecraft.network.Connection connection, net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket packet,
			HolderLookup.Provider registries) {
		read(packet.getTag(), registries, true);
	}

	public void sendData() {
		if (level != null && !level.isClientSide)
			level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 2 | 4 | 16);
	}

	public void notifyUpdate() {
		setChanged();
		sendData();
	}

	@SuppressWarnings("unchecked")
	public <T extends BlockEntityBehaviour> T getBehaviour(BehaviourType<T> type) {
		return (T) behaviours.get(type);
	}

	public Collection<BlockEntityBehaviour> getAllBehaviours() {
		return behaviours.values();
	}

	/**
	 * Always false in this stub; Create's returns a flag that can be switched on for block
	 * entities shown in virtual scenes.
	 */
	public boolean isVirtual() {
		return false;
	}
}
