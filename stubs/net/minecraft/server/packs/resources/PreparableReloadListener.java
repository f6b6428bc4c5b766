// Stand-in for Minecraft's PreparableReloadListener: something reloaded when resources change.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    /**
     * Both profilers are plain Objects here, where the game passes ProfilerFiller.
     */
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, Object preparationsProfiler,
                                   Object reloadProfiler, Executor background, Executor main);

    default String getName() { return getClass().getSimpleName(); }

    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}
