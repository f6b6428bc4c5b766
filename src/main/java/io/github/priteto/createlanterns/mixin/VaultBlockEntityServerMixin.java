/*
 * Stops both server-side paths of a vault at positions that SableConstructs.isHardLight reports.
 * One is its tick, which drives the vault's state, and the other is tryInsertKey, which takes a
 * key from a player. The injections are static because both target methods are static on
 * VaultBlockEntity.Server.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultConfig;
import net.minecraft.world.level.block.entity.vault.VaultServerData;
import net.minecraft.world.level.block.entity.vault.VaultSharedData;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A vault that is hard light neither ticks nor takes a key. */
@Mixin(VaultBlockEntity.Server.class)
abstract class VaultBlockEntityServerMixin {

  /**
   * Cancelling at the head skips the whole tick for this vault. Its server and shared data stay as
   * they were.
   */
  @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
  private static void createlanterns$noRewardFromHardLight(ServerLevel level, BlockPos pos, BlockState state,
      VaultConfig config, VaultServerData serverData, VaultSharedData sharedData, CallbackInfo ci) {
    if (SableConstructs.isHardLight(level, pos)) {
      ci.cancel();
    }
  }

  /**
   * This runs before the key is examined. Because the method is cancelled, nothing in tryInsertKey
   * runs, so the key stack is not touched here.
   */
  @Inject(method = "tryInsertKey", at = @At("HEAD"), cancellable = true)
  private static void createlanterns$noKeyIntoHardLight(ServerLevel level, BlockPos pos, BlockState state,
      VaultConfig config, VaultServerData serverData, VaultSharedData sharedData, Player player, ItemStack key,
      CallbackInfo ci) {
    if (SableConstructs.isHardLight(level, pos)) {
      ci.cancel();
    }
  }
}
