package io.github.priteto.createlanterns.central;

import io.github.priteto.createlanterns.registry.GLBlockEntities;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the block a battery part stands in for, and the offset to the core it belongs to.
 */
public class CentralBatteryPartBlockEntity extends BlockEntity {

	private BlockState original = Blocks.AIR.defaultBlockState();
	@Nullable
	private net.minecraft.core.BlockPos toCore; // offset from this block to its core

	public CentralBatteryPartBlockEntity(net.minecraft.core.BlockPos pos, BlockState state) {
		super(GLBlockEntities.CENTRAL_BATTERY_PART.get(), pos, state);
	}

	public BlockState original() {
		return original;
	}

	/** The core this part belongs to, if any. */
	@Nullable
	public net.minecraft.core.BlockPos core() {
		return toCore == null ? null : worldPosition.offset(toCore);
	}

	/** Keeps {@code original} without a core. */
	public void keep(BlockState original) {
		keep(original, null);
	}

	/** Keeps {@code original} and the core this part belongs to. */
	public void keep(BlockState original, @Nullable net.minecraft.core.BlockPos core) {
		this.original = original;
		// A part at (10, 64, 10) with its core at (10, 65, 12) stores (0, 1, 2).
		toCore = core == null ? null : core.subtract(worldPosition);
		// Flag 2 in the next call sends the change to clients without updating neighbours.
		setChanged();
		// Sync the new data to clients.
		if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.put("original", net.minecraft.nbt.NbtUtils.writeBlockState(original));
		if (toCore != null) tag.put("toCore", net.minecraft.nbt.NbtUtils.writeBlockPos(toCore));
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// A tag without "original" loads as air, which the part block treats as having no data.
		original = tag.contains("original")
			? net.minecraft.nbt.NbtUtils.readBlockState(
			registries.lookupOrThrow(net.minecraft.core.registries.Registries.BLOCK),
			tag.getCompound("original"))
			: Blocks.AIR.defaultBlockState();
		// A missing "toCore" leaves it null, so core() reports no core.
		toCore = net.minecraft.nbt.NbtUtils.readBlockPos(tag, "toCore").orElse(null);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Clients get the same custom data as saves, so particles and pick-block know the
		// original.
		return saveCustomOnly(registries);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
