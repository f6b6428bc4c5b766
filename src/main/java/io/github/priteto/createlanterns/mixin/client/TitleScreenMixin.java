/*
 * Hooks TitleScreen.render so FancyTitle can draw before the widgets, run once the render is over,
 * and replace the callbacks that draw the footer branding lines. Each hook casts this through
 * Object to TitleScreen, because the mixin class is not a TitleScreen to the compiler but is one
 * at run time.
 */
package io.github.priteto.createlanterns.mixin.client;

import com.llamalad7.mixinextras.sugar.Local;

import io.github.priteto.createlanterns.client.title.FancyTitle;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Styles the title screen: the panel behind the buttons, and the footer lines in the style's colour. */
@Mixin(TitleScreen.class)
abstract class TitleScreenMixin {

    /** After the panorama, before Screen.render draws the widgets. */
    @Inject(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/Screen;render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V"))
    private void createlanterns$beforeWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        FancyTitle.beforeWidgets((TitleScreen) (Object) this, graphics);
    }

    /**
     * Runs at the end of render, after everything render drew this frame, including the branding
     * lines.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void createlanterns$afterRender(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        FancyTitle.afterRender();
    }

    /**
     * Replaces the callback given to BrandingControl.forEachLine, its third argument at index 2,
     * with FancyTitle's.
     */
    @ModifyArg(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/neoforged/neoforge/internal/BrandingControl;forEachLine(ZZLjava/util/function/BiConsumer;)V"), index = 2)
    private BiConsumer<Integer, String> createlanterns$brandingLines(BiConsumer<Integer, String> original,
            @Local(argsOnly = true) GuiGraphics graphics) {
        return FancyTitle.branding(graphics, (TitleScreen) (Object) this, original, false);
    }

    /**
     * No index is needed: forEachAboveCopyrightLine takes only the one callback.
     */
    @ModifyArg(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/neoforged/neoforge/internal/BrandingControl;forEachAboveCopyrightLine(Ljava/util/function/BiConsumer;)V"))
    private BiConsumer<Integer, String> createlanterns$aboveCopyright(BiConsumer<Integer, String> original,
            @Local(argsOnly = true) GuiGraphics graphics) {
        return FancyTitle.branding(graphics, (TitleScreen) (Object) this, original, true);
    }
}
