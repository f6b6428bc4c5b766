/*
 * Hooks two steps of AbstractButton.renderWidget: the sprite blit that draws the button frame, and
 * the colour argument given to renderString for the label. FancyTitle decides both from the button
 * instance, and it receives the vanilla values as its fallback.
 */
package io.github.priteto.createlanterns.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.priteto.createlanterns.client.title.FancyTitle;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** A styled title screen's buttons take the mod's frames and label colours. */
@Mixin(AbstractButton.class)
abstract class AbstractButtonMixin {

    /**
     * When FancyTitle.frame returns true it has drawn the frame itself, and the vanilla blitSprite
     * is skipped. The original sprite, position and size are used only on the false path.
     */
    @WrapOperation(method = "renderWidget", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphics;blitSprite(Lnet/minecraft/resources/ResourceLocation;IIII)V"))
    private void createlanterns$frame(GuiGraphics graphics, ResourceLocation sprite, int x, int y, int width, int height,
            Operation<Void> original) {
        // False keeps the vanilla frame.
        if (!FancyTitle.frame(graphics, (AbstractButton) (Object) this)) original.call(graphics, sprite, x, y, width, height);
    }

    /**
     * Index 2 selects the int colour argument of renderString, after the graphics and font
     * arguments.
     */
    @ModifyArg(method = "renderWidget", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/components/AbstractButton;renderString(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;I)V"),
            index = 2)
    private int createlanterns$label(int colour) {
        // Whatever label returns replaces the colour vanilla computed. Returning the incoming
        // value leaves the label as vanilla would draw it.
        return FancyTitle.label((AbstractButton) (Object) this, colour);
    }
}
