package io.github.priteto.createlanterns.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.priteto.createlanterns.client.TitleLogo;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.SplashRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Moves and scales the game's splash onto our title logo's splash position. */
@Mixin(SplashRenderer.class)
abstract class SplashRendererMixin {

    /** The translate that places the splash at the game's position beside its logo. */
    @WrapOperation(method = "render", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(FFF)V"))
    private void createlanterns$onOurLogo(PoseStack pose, float x, float y, float z, Operation<Void> original,
            @Local(argsOnly = true) GuiGraphics graphics, @Local(argsOnly = true, ordinal = 0) int screenWidth) {
        TitleLogo.Layout logo = TitleLogo.splashOnLogo(graphics, screenWidth);
        // Null means our logo was not drawn on the title screen this frame, so the splash stays where it was.
        if (logo != null) TitleLogo.moveSplash(pose, logo, x, y);
        original.call(pose, x, y, z);
    }
}
