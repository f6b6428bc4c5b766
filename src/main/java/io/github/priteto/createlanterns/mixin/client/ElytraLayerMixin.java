/*
 * Only the getSkin call inside ElytraLayer.render is wrapped. The elytra texture can therefore
 * differ from what other layers see, while the rest of the skin stays as getSkin returns it.
 */
package io.github.priteto.createlanterns.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.priteto.createlanterns.client.cape.Capes;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.resources.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A player showing one of the mod's capes wears the elytra made for that cape. */
@Mixin(ElytraLayer.class)
abstract class ElytraLayerMixin {

    @WrapOperation(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/player/AbstractClientPlayer;getSkin()Lnet/minecraft/client/resources/PlayerSkin;"))
    private PlayerSkin createlanterns$capeElytra(AbstractClientPlayer player, Operation<PlayerSkin> original) {
        // original.call still runs getSkin, so the skin has already passed through Capes.dressed
        // in AbstractClientPlayerMixin before Capes.withElytra picks the elytra for it.
        return Capes.withElytra(original.call(player), player);
    }
}
