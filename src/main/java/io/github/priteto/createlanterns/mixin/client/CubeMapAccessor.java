package io.github.priteto.createlanterns.mixin.client;

import net.minecraft.client.renderer.CubeMap;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the face textures of a cube map. */
@Mixin(CubeMap.class)
public interface CubeMapAccessor {
  /**
   * This returns the field's own array, so writing into it changes the cube map's face textures.
   */
  @Accessor("images")
  ResourceLocation[] createlanterns$images();
}
