// Stand-in for Minecraft's Util: clocks, memoizing, shuffling, an executor and small helpers.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public final class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Background");
        t.setDaemon(true);
        return t;
    });

    private Util() {
    }

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static long getNanos() { return System.nanoTime(); }

    public static long getEpochMillis() { return System.currentTimeMillis(); }

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }

    /**
     * This stub returns the same pool as backgroundExecutor, where the game keeps a separate pool
     * for I/O work.
     */
    public static ExecutorService ioPool() { return BACKGROUND; }

    public static <T, R> Function<T, R> memoize(Function<T, R> f) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return t -> cache.computeIfAbsent(t, f);
    }

    public static <T, U, R> BiFunction<T, U, R> memoize(BiFunction<T, U, R> f) {
        Map<List<Object>, R> cache = new ConcurrentHashMap<>();
        return (t, u) -> cache.computeIfAbsent(java.util.Arrays.asList(t, u), k -> f.apply(t, u));
    }

    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) {
            int j = random.nextInt(i);
            list.set(i - 1, list.set(j, list.get(i - 1)));
        }
    }

    public static <T> T make(Supplier<T> s) { return s.get(); }

    public static <T> T make(T value, Consumer<? super T> init) {
        init.accept(value);
        return value;
    }

    public static String makeDescriptionId(String kind, ResourceLocation id) {
        return id == null ? kind + ".unregistered_sadface" : kind + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public static <T> T getRandom(List<T> list, RandomSource random) { return list.get(random.nextInt(list.size())); }
}
