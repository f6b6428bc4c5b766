/*
 * Gives read access to AbstractWidget's alpha field, the widget's current opacity.
 */
package io.github.priteto.createlanterns.mixin.client;

import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractWidget.class)
public interface AbstractWidgetAccessor {
  @Accessor("alpha")
  float createlanterns$alpha();
}
