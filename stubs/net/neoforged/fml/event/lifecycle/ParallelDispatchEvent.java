// Stand-in for FML's ParallelDispatchEvent: a setup event whose queued work runs when the launcher drains it.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> queued = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        queued.add(() -> {
            try {
                work.run();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }

    public <T> CompletableFuture<T> enqueueWork(Supplier<T> work) {
        CompletableFuture<T> done = new CompletableFuture<>();
        queued.add(() -> done.complete(work.get()));
        return done;
    }

    /** Runs the work listeners queued, in order; the launcher calls it after posting. */
    public void runQueuedWork() {
        List<Runnable> now = new ArrayList<>(queued);
        queued.clear();
        now.forEach(Runnable::run);
    }
}
