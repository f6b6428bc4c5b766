// Stand-in for Minecraft's RandomSource: a random number source backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new Backed(new Random()); }

    static RandomSource create(long seed) { return new Backed(new Random(seed)); }

    /**
     * This stub gives the same java.util.Random-backed source as create(); Minecraft returns a
     * single-threaded source seeded from ThreadLocalRandom.
     */
    static RandomSource createNewThreadLocalInstance() { return create(); }

    /**
     * This stub also falls back to create(); Minecraft returns its own thread-safe legacy random
     * source here.
     */
    static RandomSource createThreadSafe() { return create(); }

    RandomSource fork();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    default int nextInt(int min, int maxExclusive) {
        if (min >= maxExclusive) throw new IllegalArgumentException("bound - origin is non positive");
        return min + nextInt(maxExclusive - min);
    }

    default int nextIntBetweenInclusive(int min, int max) { return nextInt(max - min + 1) + min; }

    default double triangle(double centre, double spread) { return centre + spread * (nextDouble() - nextDouble()); }

    default float triangle(float centre, float spread) { return centre + spread * (nextFloat() - nextFloat()); }

    default void consumeCount(int n) {
        for (int i = 0; i < n; i++) nextInt();
    }

    final class Backed implements RandomSource {
        private final Random random;

        public Backed(Random random) { this.random = random; }

        @Override
        public RandomSource fork() { return new Backed(new Random(random.nextLong())); }

        @Override
        public void setSeed(long seed) { random.setSeed(seed); }

        @Override
        public int nextInt() { return random.nextInt(); }

        @Override
        public int nextInt(int bound) { return random.nextInt(bound); }

        @Override
        public long nextLong() { return random.nextLong(); }

        @Override
        public boolean nextBoolean() { return random.nextBoolean(); }

        @Override
        public float nextFloat() { return random.nextFloat(); }

        @Override
        public double nextDouble() { return random.nextDouble(); }

        @Override
        public double nextGaussian() { return random.nextGaussian(); }
    }
}
