/*
 * Before the panorama renders, TitleBackground may draw its own background in its place. It does
 * so only when TitleBackground.draws accepts this renderer's cube map and render reports that it
 * drew something. In every other case, the vanilla panorama is drawn.
 */
package io.github.priteto.createlanterns.mixin.client;

import io.github.priteto.createlanterns.client.title.TitleBackground;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.PanoramaRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the title background replace the panorama when it handles this cube map. */
@Mixin(PanoramaRenderer.class)
abstract class PanoramaRendererMixin {

  /**
   * This is the shadowed cube map of the panorama being rendered, passed to draws so that
   * TitleBackground can judge it.
   */
  @Shadow @Final private CubeMap cubeMap;

  @Inject(method = "render", at = @At("HEAD"), cancellable = true)
  private void createlanterns$homeworlds(GuiGraphics graphics, int width, int height, float fade,
      float partialTick, CallbackInfo ci) {
    // Both calls must return true to cancel. If render returns false, the vanilla panorama still
    // draws, so the frame is never left empty.
    if (TitleBackground.draws(this.cubeMap) && TitleBackground.render(graphics, width, height, fade, partialTick)) {
      ci.cancel();
    }
  }
}
