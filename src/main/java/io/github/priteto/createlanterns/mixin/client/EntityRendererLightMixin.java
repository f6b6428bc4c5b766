/*
 * Runs the block light vanilla computes for an entity through ConstructLights.brighten, using the
 * entity's level and position. The value that comes back is the one the renderer uses.
 */
package io.github.priteto.createlanterns.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.priteto.createlanterns.client.construct.ConstructLights;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityRenderer.class)
abstract class EntityRendererLightMixin {

    /**
     * ModifyReturnValue hands over vanilla's result first, then the target method's arguments,
     * entity and pos.
     */
    @ModifyReturnValue(method = "getBlockLightLevel", at = @At("RETURN"))
    private int createlanterns$constructLight(int blockLight, Entity entity, BlockPos pos) {
        return ConstructLights.brighten(entity.level(), pos, blockLight);
    }
}
