package io.github.priteto.createlanterns.mixin.fancymenu;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.priteto.createlanterns.client.TitleLogo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Moves and scales FancyMenu's splash text to fit our title logo. Reads the position
 *  the renderer was about to place the splash at. Targeted as a pseudo target, so it
 *  applies only when FancyMenu is present. */
@Pseudo
@Mixin(targets = "de.keksuccino.fancymenu.util.rendering.ui.widget.MinecraftSplashRenderer", remap = false)
abstract class MinecraftSplashRendererMixin {

    /**
     * The descriptor takes GuiGraphics, int, int, Font, int and returns void. If it does not match
     * exactly, require = 0 silently drops the wrap.
     */
    private static final String RENDER_AT =
            "renderAt(Lnet/minecraft/client/gui/GuiGraphics;IILnet/minecraft/client/gui/Font;I)V";
    /**
     * Every PoseStack.translate(FFF) call inside renderAt is wrapped, and each is offered to
     * fancyMenuSplash.
     */
    private static final String TRANSLATE = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(FFF)V";

    @WrapOperation(
            method = RENDER_AT,
            at = @At(value = "INVOKE", target = TRANSLATE),
            require = 0
    )
    private void createlanterns$onOurLogo(PoseStack pose, float x, float y, float z,
            Operation<Void> original) {
        // Where the renderer was about to put the splash.
        TitleLogo.Layout logo = TitleLogo.fancyMenuSplash(pose, x, y);
        // Null means the splash is not placed on our logo, so the original translate runs with its
        // own arguments.
        if (logo == null) {
            original.call(pose, x, y, z);
            return;
        }

        // Move it to the logo's splash position ...
        original.call(pose, (float) logo.splashX(), (float) logo.splashY(), z);
        // ... and scale it to the logo. After the translate, so it does not move the splash.
        pose.scale((float) logo.scale(), (float) logo.scale(), 1f);
    }
}
