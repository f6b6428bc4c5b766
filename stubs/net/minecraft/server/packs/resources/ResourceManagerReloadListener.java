// Stand-in for Minecraft's ResourceManagerReloadListener: a reload listener that just re-reads on the main thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    @Override
    default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, Object preparationsProfiler,
                                           Object reloadProfiler, Executor background, Executor main) {
        return barrier.wait(null).thenRunAsync(() -> onResourceManagerReload(manager), main);
    }

    void onResourceManagerReload(ResourceManager manager);
}
