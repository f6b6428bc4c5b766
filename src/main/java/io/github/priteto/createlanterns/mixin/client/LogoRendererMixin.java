package io.github.priteto.createlanterns.mixin.client;

import io.github.priteto.createlanterns.client.TitleLogo;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LogoRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the mod's animated logo in place of the game's, where the game would put its own. */
@Mixin(LogoRenderer.class)
abstract class LogoRendererMixin {

    @Inject(method = "renderLogo(Lnet/minecraft/client/gui/GuiGraphics;IFI)V", at = @At("HEAD"), cancellable = true)
    private void createlanterns$ourLogo(GuiGraphics graphics, int screenWidth, float transparency, int height, CallbackInfo ci) {
        // Turned off in the settings, the game's logo draws as usual.
        if (!TitleLogo.shown()) return;
        TitleLogo.draw(graphics, screenWidth / 2.0, height);
        ci.cancel();
    }
}
