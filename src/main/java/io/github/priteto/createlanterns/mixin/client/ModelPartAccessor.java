/*
 * Gives access to a model part's map of child parts, keyed by each child's name.
 */
package io.github.priteto.createlanterns.mixin.client;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModelPart.class)
public interface ModelPartAccessor {
  @Accessor("children")
  Map<String, ModelPart> createlanterns$children();
}
