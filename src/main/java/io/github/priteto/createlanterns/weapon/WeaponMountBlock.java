package io.github.priteto.createlanterns.weapon;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import io.github.priteto.createlanterns.registry.GLBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The mount at a weapon's back end: a directional kinetic block that passes rotation along its
 * facing axis to the cog in front, and holds the fuel the weapon burns in its
 * {@link WeaponMountBlockEntity}.
 */
public class WeaponMountBlock extends DirectionalKineticBlock implements IBE<WeaponMountBlockEntity>, WeaponPart {

  public WeaponMountBlock(Properties properties) {
    super(properties);
  }

  @Override
  public Direction facing(BlockState state) {
    return state.getValue(FACING);
  }

  @Override
  public BlockState getStateForPlacement(BlockPlaceContext context) {
    // Like the cog, a lone mount faces the placer, so the cog goes on the side they see.
    return defaultBlockState().setValue(FACING, WeaponParts.facing(context, true));
  }

  /** Connects to shafts only along its facing axis. */
  @Override
  public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
    return face.getAxis() == state.getValue(FACING).getAxis();
  }

  @Override
  public Direction.Axis getRotationAxis(BlockState state) {
    return state.getValue(FACING).getAxis();
  }

  /** Using fuel on the mount loads what its weapon burns; the rest stays in hand. */
  @Override
  protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
      InteractionHand hand, BlockHitResult hit) {
    if (!(level.getBlockEntity(pos) instanceof WeaponMountBlockEntity mount) || !mount.takes(stack)) {
      return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
    if (!level.isClientSide) {
      ItemStack left = mount.load(stack.copy());
      // Creative hands keep what they held.
      if (!player.getAbilities().instabuild) {
        player.setItemInHand(hand, left);
      }
    }
    return ItemInteractionResult.sidedSuccess(level.isClientSide);
  }

  /** A mount taken away drops its fuel. */
  @Override
  protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
    if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof WeaponMountBlockEntity mount) {
      mount.spill();
    }
    super.onRemove(state, level, pos, newState, movedByPiston);
  }

  @Override
  protected boolean hasAnalogOutputSignal(BlockState state) {
    return true;
  }

  /** How full the fuel slot is. */
  @Override
  protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
    return level.getBlockEntity(pos) instanceof WeaponMountBlockEntity mount ? mount.signal() : 0;
  }

  @Override
  public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    WeaponParts.hint(this, tooltip);
  }

  @Override
  protected boolean isPathfindable(BlockState state, PathComputationType path) {
    return false;
  }

  @Override
  public Class<WeaponMountBlockEntity> getBlockEntityClass() {
    return WeaponMountBlockEntity.class;
  }

  @Override
  public BlockEntityType<? extends WeaponMountBlockEntity> getBlockEntityType() {
    return GLBlockEntities.WEAPON_MOUNT.get();
  }
}
