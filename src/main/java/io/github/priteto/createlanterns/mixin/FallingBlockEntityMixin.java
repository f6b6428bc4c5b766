package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.weapon.laser.LaserMelt;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.FallingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A block flung by a laser melt lands only where the melter may place it; elsewhere it is gone.
 */
@Mixin(FallingBlockEntity.class)
abstract class FallingBlockEntityMixin {

    @Inject(method = "tick", cancellable = true, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/level/Level;setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z"))
    private void createlanterns$land(CallbackInfo ci) {
        FallingBlockEntity self = (FallingBlockEntity) (Object) this;
        // A flung block drops no item, so one that may not land is just removed.
        if (self.getTags().contains(LaserMelt.THROWN) && self.level() instanceof ServerLevel level
            && !LaserMelt.mayLand(level, self.blockPosition())) {
            self.discard();
            ci.cancel();
        }
    }
}
