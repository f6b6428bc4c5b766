/*
 * Reads the texture state shard out of a render type's composite state. The shard type returned is
 * the one EmptyTextureStateShardAccessor works on.
 */
package io.github.priteto.createlanterns.mixin.client;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeState.class)
public interface CompositeStateAccessor {
    @Accessor("textureState")
    RenderStateShard.EmptyTextureStateShard createlanterns$textureState();
}
