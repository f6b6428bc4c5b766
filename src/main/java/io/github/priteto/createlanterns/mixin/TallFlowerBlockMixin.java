/*
 * Turns off bone meal on tall flowers and on pink petals at four or more when they stand on hard
 * light. Smaller patches of petals can still grow.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.PinkPetalsBlock;
import net.minecraft.world.level.block.TallFlowerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * No flower out of hard light: tall flowers, and pink petals already at four,
 * on hard light are no bone meal target.
 */
@Mixin({ TallFlowerBlock.class, PinkPetalsBlock.class })
abstract class TallFlowerBlockMixin {

    // One injection covers both target classes, so the state is checked for the petal property to
    // tell them apart.
    @Inject(method = "isValidBonemealTarget", at = @At("HEAD"), cancellable = true)
    private void createlanterns$noFlowerOutOfHardLight(
        LevelReader level,
        BlockPos pos,
        BlockState state,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // Tall flowers lack AMOUNT, so pops is true for them. For petals, amount 2 gives false and
        // bone meal still adds a petal, while amount 4 gives true. The raw Property casts are
        // there to satisfy the generics.
        boolean pops =
            !state.hasProperty((Property) PinkPetalsBlock.AMOUNT)
                || ((Integer) state.getValue((Property) PinkPetalsBlock.AMOUNT)).intValue() >= 4;
        // The check needs a Level, so calls with any other LevelReader keep vanilla behaviour.
        if (pops && level instanceof Level world && SableConstructs.isHardLight(world, pos)) {
            cir.setReturnValue(false);
        }
    }
}
