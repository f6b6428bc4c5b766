package io.github.priteto.createlanterns.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.priteto.createlanterns.client.construct.ConstructLights;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Lets construct lights brighten the blocks around them, as they brighten entities. */
@Mixin(LevelRenderer.class)
abstract class LevelRendererLightMixin {

    /**
     * Receives vanilla's packed light for this block as the base. The trailing getter, state and
     * position are the target method's own arguments.
     */
    @ModifyReturnValue(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)I",
            at = @At("RETURN"))
    private static int createlanterns$constructLight(int packed, BlockAndTintGetter getter, BlockState state, BlockPos pos) {
        return ConstructLights.brighten(getter, pos, packed);
    }
}
