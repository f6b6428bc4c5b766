/*
 * Rewrites the colour argument of the drawString call in PlainTextButton.renderWidget, letting
 * FancyTitle recolour the button's text.
 */
package io.github.priteto.createlanterns.mixin.client;

import io.github.priteto.createlanterns.client.title.FancyTitle;

import net.minecraft.client.gui.components.PlainTextButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** A styled title screen's footer links take the style's link colours. */
@Mixin(PlainTextButton.class)
abstract class PlainTextButtonMixin {

    /**
     * Index 4 is the int colour among drawString's font, text, x, y and colour arguments, so only
     * this call's colour changes, not its text or position.
     */
    @ModifyArg(method = "renderWidget", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;III)I"),
            index = 4)
    private int createlanterns$link(int colour) {
        // The incoming colour is passed in, so link can return it to leave vanilla's colour as it
        // is.
        return FancyTitle.link((PlainTextButton) (Object) this, colour);
    }
}
