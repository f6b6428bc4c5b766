/*
 * Stops filters on hard-light blocks from turning into real items, for Create's filtering
 * behaviour. Two wrapped calls act when a filter leaves a block: the old filter handed back to the
 * player, and the filter entity spawned when the block is destroyed. On hard light both are
 * skipped. Two head injections guard the ways a filter gets in: a hand interaction and a clipboard
 * paste. Both share one check, mayTakeARealFilter. The head checks run before the wrapped
 * give-back inside the same methods, so a refused filter item ends the interaction before any old
 * filter is handled.
 */
package io.github.priteto.createlanterns.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.logistics.filter.FilterItem;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import io.github.priteto.createlanterns.construct.ConstructService;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps filters on hard-light blocks from becoming real items: a replaced
 * filter is not handed back, a destroyed one is not dropped, and a
 * {@link FilterItem} may only be put in by a player allowed to change the
 * construct.
 */
@Mixin(FilteringBehaviour.class)
abstract class FilteringBehaviourMixin {

    /** A filter replaced on hard light is not returned to the player. */
    @WrapOperation(
        method = { "onShortInteract", "readFromClipboard" },
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/world/entity/player/Inventory;placeItemBackInInventory(Lnet/minecraft/world/item/ItemStack;)V")
    )
    private void createlanterns$noFilterOutOfHardLight(Inventory inventory, ItemStack filter,
                                                       Operation<Void> original) {
        // On hard light the original call is skipped, so the replaced filter stack is not placed
        // back into the inventory; elsewhere it is returned as usual.
        if (!createlanterns$isHardLight()) original.call(inventory, filter);
    }

    /** A filter on destroyed hard light is not dropped. */
    @WrapOperation(
        method = "destroy",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z")
    )
    private boolean createlanterns$dropsNoFilterOfHardLight(Level level, Entity filter,
                                                            Operation<Boolean> original) {
        // Short-circuits: on hard light no entity is spawned and false is reported as if adding
        // failed; otherwise the original result passes through.
        return !createlanterns$isHardLight() && original.call(level, filter);
    }

    /** A filter item in hand goes onto hard light only for a player who may change it. */
    @Inject(method = "onShortInteract", at = @At("HEAD"), cancellable = true)
    private void createlanterns$filtersOnlyIntoADesign(Player player, InteractionHand hand,
                                                       Direction side, BlockHitResult hit,
                                                       CallbackInfo ci) {
        // Only a held FilterItem is checked; any other held item falls through to the normal
        // interaction.
        if (player.getItemInHand(hand).getItem() instanceof FilterItem && !createlanterns$mayTakeARealFilter(player)) {
            // Cancelling at the head skips the whole interaction, so the current filter stays and
            // the held item is untouched.
            ci.cancel();
        }
    }

    /** The same rule for a filter item pasted from a clipboard. */
    @Inject(method = "readFromClipboard", at = @At("HEAD"), cancellable = true)
    private void createlanterns$pastedFiltersOnlyIntoADesign(HolderLookup.Provider registries,
                                                             CompoundTag tag, Player player,
                                                             Direction side, boolean simulate,
                                                             CallbackInfoReturnable<Boolean> cir) {
        // A tag with no Filter entry, or a player who is allowed (which includes every position
        // off hard light), leaves the paste to run normally.
        if (!tag.contains("Filter") || createlanterns$mayTakeARealFilter(player)) return;
        // parseOptional gives an empty stack instead of throwing for an unreadable entry, so a bad
        // tag is not taken for a FilterItem.
        ItemStack copied = ItemStack.parseOptional(registries, tag.getCompound("Filter"));
        // Returning false ends the paste before it changes anything; a pasted filter that is not a
        // FilterItem still goes through.
        if (copied.getItem() instanceof FilterItem) cir.setReturnValue(false);
    }

    /**
     * A behaviour with no world yet counts as not hard light, so both wrapped calls then run
     * normally.
     */
    @Unique
    private boolean createlanterns$isHardLight() {
        // Cast through Object because the mixin class cannot extend the target; this reaches the
        // behaviour's world and position.
        BlockEntityBehaviour self = (BlockEntityBehaviour) (Object) this;
        return self.getWorld() != null && SableConstructs.isHardLight(self.getWorld(), self.getPos());
    }

    @Unique
    private boolean createlanterns$mayTakeARealFilter(Player player) {
        // Off hard light anyone may put in a filter.
        if (!createlanterns$isHardLight()) return true;
        BlockEntityBehaviour self = (BlockEntityBehaviour) (Object) this;
        Level level = self.getWorld();
        // On hard light only a server-side player who passes ConstructService.mayChange qualifies;
        // with a client level or client player the pattern match fails, so the result is false.
        return level instanceof ServerLevel server && player instanceof ServerPlayer bearer
            && ConstructService.mayChange(bearer, server, self.getPos());
    }
}
