package io.github.priteto.createlanterns.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.priteto.createlanterns.client.anim.BearerPose;
import io.github.priteto.createlanterns.client.render.CarriedLanternRenderer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Leans, banks and twists the player's body as {@link BearerPose} poses it, and poses the arm carrying the lantern. */
@Mixin(PlayerRenderer.class)
abstract class PlayerRendererMixin {

    /** TAIL runs after vanilla has turned the body to its yaw (and for swimming or gliding). */
    @Inject(method = "setupRotations", at = @At("TAIL"))
    private void createlanterns$rotateBody(AbstractClientPlayer player, PoseStack poseStack, float bob, float yBodyRot,
            float partialTick, float scale, CallbackInfo ci) {
        BearerPose.rotateBody(player, poseStack, partialTick);
    }

    /** The arm pose is read from the hand's item: the carried lantern counts as held in the off hand. */
    @ModifyExpressionValue(method = "getArmPose", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/player/AbstractClientPlayer;getItemInHand(Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/item/ItemStack;"))
    private static ItemStack createlanterns$carried(ItemStack held, @Local(argsOnly = true) AbstractClientPlayer player,
            @Local(argsOnly = true) InteractionHand hand) {
        return CarriedLanternRenderer.inHand(player, hand, held);
    }
}
