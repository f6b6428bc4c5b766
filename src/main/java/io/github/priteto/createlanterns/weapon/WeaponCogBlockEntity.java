package io.github.priteto.createlanterns.weapon;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import io.github.priteto.createlanterns.registry.GLBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The block entity of a weapon cogwheel. It applies the stress load set for the head in front of
 * it to its kinetic network, and shows that head's readings to the goggles.
 */
public class WeaponCogBlockEntity extends KineticBlockEntity {

  /** The stress this block applies to its network, in stress units. */
  private float load;

  public WeaponCogBlockEntity(BlockPos pos, BlockState state) {
    this(GLBlockEntities.WEAPON_COG.get(), pos, state);
  }

  protected WeaponCogBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
    super(type, pos, state);
  }

  /** The direction this block faces. */
  public Direction facing() {
    return getBlockState().getValue(WeaponCogBlock.FACING);
  }

  /** The stress this block currently applies, in stress units. */
  public float load() {
    return load;
  }

  /** Sets the applied stress and, on the server, updates the network and syncs clients. */
  public void load(float load) {
    // Non-finite or negative loads count as no load.
    float stress = Float.isFinite(load) ? Math.max(0f, load) : 0f;
    // Compared after clamping, so -3 and 0 count as the same value. An unchanged load neither
    // marks the block dirty nor resends it.
    if (stress == this.load) return;
    this.load = stress;
    setChanged();
    // A client keeps only the local value; the network update and sync happen on the server alone.
    if (level == null || level.isClientSide) return;
    // Only a block already registered as a member of its network is updated here; one not yet a
    // member is skipped.
    if (hasNetwork() && getOrCreateNetwork().members.containsKey(this)) getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
    sendData();
  }

  /** The head in front of this block, or null if there is none. */
  @Nullable
  public WeaponHeadBlockEntity head() {
    // Null while the block entity has no level.
    return level == null ? null : WeaponHeadBlock.headBefore(level, worldPosition, facing());
  }

  /** Applies exactly the load set on this block. */
  @Override
  public float calculateStressApplied() {
    // lastStressApplied is kept equal to load so the stored reading matches what the network is
    // given.
    lastStressApplied = load;
    return load;
  }

  @Override
  public void lazyTick() {
    super.lazyTick();
    if (level == null || level.isClientSide) return;
    // An unloaded block has nothing to drop, so the head lookup is skipped.
    if (load <= 0f) return;
    // Drop the load once the head ahead is gone or unformed, but only judge a loaded position.
    BlockPos ahead = worldPosition.relative(facing());
    // Otherwise an unloaded chunk ahead could clear a load that its head still needs.
    if (!level.isLoaded(ahead)) return;
    WeaponHeadBlockEntity head = head();
    if (head == null || !head.formed()) load(0f);
  }

  @Override
  public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
    WeaponHeadBlockEntity head = head();
    if (head != null) tooltip.addAll(WeaponGoggles.lines(head));
    // The usual kinetic readings follow the head's lines.
    boolean further = super.addToGoggleTooltip(tooltip, isPlayerSneaking);
    // True when head lines were added, even if the superclass added nothing.
    return head != null || further;
  }

  @Override
  protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
    // The key must match the one in read.
    compound.putFloat("Load", load);
    super.write(compound, registries, clientPacket);
  }

  @Override
  protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
    // Saved loads are clamped the same way as set ones.
    float load = compound.getFloat("Load");
    this.load = Float.isFinite(load) ? Math.max(0f, load) : 0f;
    super.read(compound, registries, clientPacket);
  }
}
