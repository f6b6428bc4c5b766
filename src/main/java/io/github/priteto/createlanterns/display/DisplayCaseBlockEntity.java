package io.github.priteto.createlanterns.display;

import io.github.priteto.createlanterns.registry.GLBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A display case, and the ring behind its glass.
 *
 * <p>Two names are kept: the <em>keeper</em>, who stored the ring and may take it
 * back, and the placer, who put the case down. Only the placer may break the case,
 * and while it holds a ring only if they are also its keeper.
 */
public class DisplayCaseBlockEntity extends BlockEntity {

	/** What is behind the glass; empty when nothing is. */
	private ItemStack ring = ItemStack.EMPTY;
	/**
	 * Cleared together with the ring in take(). While it is null, keptBy lets anyone take from the
	 * case.
	 */
	@Nullable
	private UUID keeper;
	/** Who placed the case. */
	@Nullable
	private UUID placer;
	/**
	 * Display names kept beside the UUIDs. Empty when nobody is recorded, which is also what
	 * loading gives for a missing key.
	 */
	private String ringOwnerName = "";
	private String placerName = "";

	public DisplayCaseBlockEntity(BlockPos pos, BlockState state) {
		super(GLBlockEntities.DISPLAY_CASE.get(), pos, state);
	}

	public ItemStack ring() {
		return ring;
	}

	public boolean holds() {
		return !ring.isEmpty();
	}

	@Nullable
	public UUID keeper() {
		return keeper;
	}

	/**
	 * Who placed the case.
	 */
	@Nullable
	public UUID placer() {
		return placer;
	}

	public String ringOwnerName() {
		return ringOwnerName;
	}

	public String placerName() {
		return placerName;
	}

	/** A case nobody keeps is kept by whoever passes. */
	public boolean keptBy(Player player) {
		return keeper == null || keeper.equals(player.getUUID());
	}

	/**
	 * A case with no recorded placer counts as placed by whoever passes.
	 */
	public boolean placedBy(Player player) {
		return placer == null || placer.equals(player.getUUID());
	}

	/** Only the placer may break the case, and while it holds a ring only if also its keeper. */
	public boolean mayBreak(Player player) {
		// A placer who is not the keeper may break the empty case, but not while it holds someone
		// else's ring. A keeper who did not place the case may never break it.
		return placedBy(player) && (!holds() || keptBy(player));
	}

	/** Records who placed the case. */
	void placed(Player player) {
		this.placer = player.getUUID();
		this.placerName = player.getGameProfile().getName();
		changed();
	}

	/**
	 * Takes one ring of the stack in, recording who did it.
	 */
	void store(ItemStack stack, Player player) {
		// Only one item goes in, whatever the stack size. The caller still has to shrink its own
		// stack.
		this.ring = stack.copyWithCount(1);
		this.keeper = player.getUUID();
		this.ringOwnerName = player.getGameProfile().getName();
		changed();
	}

	/** Gives the ring back, leaving an empty case. */
	public ItemStack take() {
		// The stored stack is handed out as is. The keeper is cleared with it, so the empty case
		// opens to anyone.
		ItemStack out = this.ring;
		this.ring = ItemStack.EMPTY;
		this.keeper = null;
		this.ringOwnerName = "";
		changed();
		return out;
	}

	/**
	 * setChanged marks the case for saving. The block update with UPDATE_CLIENTS makes watching
	 * clients receive getUpdatePacket and see the new ring. Before a level is set, only the save
	 * mark happens.
	 */
	private void changed() {
		setChanged();
		if (level != null) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	// ── persistence and sync ────────────────────────────────────────────────

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		// Fields that are empty or null are not written, so loading falls back to the same empty
		// defaults.
		if (!ring.isEmpty()) tag.put("ring", ring.save(registries));
		if (keeper != null) {
			tag.putUUID("keeper", keeper);
			tag.putString("keeperName", ringOwnerName);
		}
		if (placer != null) {
			tag.putUUID("placer", placer);
			tag.putString("placerName", placerName);
		}
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		ring = tag.contains("ring") ? ItemStack.parseOptional(registries, tag.getCompound("ring")) : ItemStack.EMPTY;
		keeper = tag.hasUUID("keeper") ? tag.getUUID("keeper") : null;
		ringOwnerName = tag.getString("keeperName");
		placer = tag.hasUUID("placer") ? tag.getUUID("placer") : null;
		placerName = tag.getString("placerName");
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Clients receive exactly the fields saveAdditional writes, including both names and
		// UUIDs.
		return saveCustomOnly(registries);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
