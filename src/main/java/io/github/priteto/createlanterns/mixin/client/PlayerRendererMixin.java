package io.github.priteto.createlanterns.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.priteto.createlanterns.client.anim.BearerPose;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Leans, banks and twists the player's body as {@link BearerPose} poses it. */
@Mixin(PlayerRenderer.class)
abstract class PlayerRendererMixin {

    /** TAIL runs after vanilla has turned the body to its yaw (and for swimming or gliding). */
    @Inject(method = "setupRotations", at = @At("TAIL"))
    private void createlanterns$rotateBody(AbstractClientPlayer player, PoseStack poseStack, float bob, float yBodyRot,
            float partialTick, float scale, CallbackInfo ci) {
        BearerPose.rotateBody(player, poseStack, partialTick);
    }
}
