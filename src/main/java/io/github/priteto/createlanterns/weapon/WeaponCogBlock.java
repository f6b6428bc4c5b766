/*
 * Defines the weapon cogwheel block, whose orientation rests on the FACING state property.
 * Placement sets it through WeaponParts.facing, and both the rotation axis and the shaft
 * connections read its axis, so the cog turns and links along one line. The block entity class and
 * type come from the IBE overrides, with the type fetched from the GLBlockEntities registry entry
 * on each call. Item tooltips are filled by WeaponParts.hint.
 */
package io.github.priteto.createlanterns.weapon;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ICogWheel;
import com.simibubi.create.foundation.block.IBE;

import io.github.priteto.createlanterns.registry.GLBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;

/**
 * The cogwheel part of a weapon: a directional kinetic block that turns about its facing axis.
 * Its {@link WeaponCogBlockEntity} carries the stress load of the head in front of it.
 */
public class WeaponCogBlock extends DirectionalKineticBlock implements IBE<WeaponCogBlockEntity>, ICogWheel, WeaponPart {

  public WeaponCogBlock(Properties properties) {
    super(properties);
  }

  @Override
  public Direction facing(BlockState state) {
    return state.getValue(FACING);
  }

  @Override
  public BlockState getStateForPlacement(BlockPlaceContext context) {
    return defaultBlockState().setValue(FACING, WeaponParts.facing(context, true));
  }

  /** Connects to shafts only along its facing axis. */
  @Override
  public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
    return face.getAxis() == state.getValue(FACING).getAxis();
  }

  @Override
  public Direction.Axis getRotationAxis(BlockState state) {
    // Same axis as hasShaftTowards, so the cog spins about the line its shafts join on; FACING
    // north or south both give the Z axis.
    return state.getValue(FACING).getAxis();
  }

  @Override
  public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    // Does not call the superclass, so the tooltip holds only what WeaponParts.hint adds.
    WeaponParts.hint(this, tooltip);
  }

  /** Never pathfindable, whatever the path type. */
  @Override
  protected boolean isPathfindable(BlockState state, PathComputationType path) {
    return false;
  }

  @Override
  public Class<WeaponCogBlockEntity> getBlockEntityClass() {
    return WeaponCogBlockEntity.class;
  }

  @Override
  public BlockEntityType<? extends WeaponCogBlockEntity> getBlockEntityType() {
    return GLBlockEntities.WEAPON_COG.get();
  }
}
