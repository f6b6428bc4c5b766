/*
 * Wraps the return of AbstractClientPlayer.getSkin, so every caller that reads a player's skin
 * gets the PlayerSkin that Capes.dressed builds from the vanilla one.
 */
package io.github.priteto.createlanterns.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.priteto.createlanterns.client.cape.Capes;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Puts each player's chosen cape on the skin the game draws them with. */
@Mixin(AbstractClientPlayer.class)
abstract class AbstractClientPlayerMixin {

    @ModifyReturnValue(method = "getSkin", at = @At("RETURN"))
    private PlayerSkin createlanterns$dressed(PlayerSkin skin) {
        // The vanilla skin is passed in, so Capes.dressed builds on it rather than on a fresh
        // skin.
        return Capes.dressed(skin, (AbstractClientPlayer) (Object) this);
    }
}
