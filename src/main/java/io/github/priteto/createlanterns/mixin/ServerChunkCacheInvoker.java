package io.github.priteto.createlanterns.mixin;

import net.minecraft.server.level.ServerChunkCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Gives access to the server chunk cache's {@code clearCache}.
 */
@Mixin(ServerChunkCache.class)
public interface ServerChunkCacheInvoker {

    /**
     * Mixin supplies the body; call it on a ServerChunkCache cast to this interface.
     */
    @Invoker("clearCache")
    void createlanterns$clearCache();
}
