package io.github.priteto.createlanterns.mixin.client;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import io.github.priteto.createlanterns.client.grip.GripControls;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** While the turn key is down the mouse turns the held body, and the player's view stays put. */
@Mixin(MouseHandler.class)
abstract class MouseHandlerMixin {

    @WrapWithCondition(method = "turnPlayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private boolean createlanterns$turnHeld(LocalPlayer player, double yaw, double pitch) {
        return !GripControls.turnByMouse(yaw, pitch);
    }
}
