/*
 * A hard-light lectern keeps its controller. The wrapped drop skips spawning the controller item
 * entity at a hard-light position, and a head injection cancels swapping controllers there. Both
 * check the lectern block entity's own position.
 */
package io.github.priteto.createlanterns.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.redstone.link.controller.LecternControllerBlockEntity;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The controller in a hard-light lectern is never dropped, and controllers
 * are not swapped with it.
 */
@Mixin(LecternControllerBlockEntity.class)
abstract class LecternControllerBlockEntityMixin {

    /**
     * Wraps only the entity spawn inside dropController, so the rest of that method still runs.
     */
    @WrapOperation(
        method = "dropController",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z")
    )
    private boolean createlanterns$noControllerOutOfHardLight(Level level, Entity controller,
                                                              Operation<Boolean> original) {
        // Returning false means no controller item entity is spawned; the position comes from the
        // block entity rather than from the dropped entity.
        if (SableConstructs.isHardLight(level, ((BlockEntity) (Object) this).getBlockPos())) return false;
        // Off hard light the drop goes ahead unchanged and its real result is returned.
        return original.call(level, controller);
    }

    /**
     * Cancelled at the head, so neither controller changes hands and the held stack is untouched.
     */
    @Inject(method = "swapControllers", at = @At("HEAD"), cancellable = true)
    private void createlanterns$noSwapWithHardLight(ItemStack stack, Player player,
                                                    InteractionHand hand, BlockState state,
                                                    CallbackInfo ci) {
        // Cast through Object because the mixin cannot extend the target class.
        BlockEntity lectern = (BlockEntity) (Object) this;
        if (SableConstructs.isHardLight(lectern.getLevel(), lectern.getBlockPos())) ci.cancel();
    }
}
