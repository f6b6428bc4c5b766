// Stand-in for Minecraft's FeatureFlagSet: a set of feature flags (bits).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(0L);
    private final long mask;

    private FeatureFlagSet(long mask) {
        this.mask = mask;
    }

    public static FeatureFlagSet of() { return EMPTY; }

    /**
     * No flag universe is checked here; Minecraft throws when flags from different universes are
     * mixed.
     */
    public static FeatureFlagSet of(FeatureFlag... flags) {
        long m = 0L;
        for (FeatureFlag f : flags) m |= 1L << f.index;
        return new FeatureFlagSet(m);
    }

    public boolean isEmpty() { return mask == 0L; }
    public boolean contains(FeatureFlag f) { return (mask & 1L << f.index) != 0L; }
    public boolean isSubsetOf(FeatureFlagSet other) { return (mask & ~other.mask) == 0L; }
    public FeatureFlagSet join(FeatureFlagSet other) { return new FeatureFlagSet(mask | other.mask); }
    public FeatureFlagSet subtract(FeatureFlagSet other) { return new FeatureFlagSet(mask & ~other.mask); }

    @Override public boolean equals(Object o) { return o instanceof FeatureFlagSet s && s.mask == mask; }
    @Override public int hashCode() { return Long.hashCode(mask); }
}
