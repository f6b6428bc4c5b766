/*
 * Calls a texture state shard's cutoutTexture to learn which texture it binds. An empty Optional
 * means it binds none.
 */
package io.github.priteto.createlanterns.mixin.client;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the texture a texture state shard binds. */
@Mixin(RenderStateShard.EmptyTextureStateShard.class)
public interface EmptyTextureStateShardAccessor {
  @Invoker("cutoutTexture")
  Optional<ResourceLocation> createlanterns$cutoutTexture();
}
