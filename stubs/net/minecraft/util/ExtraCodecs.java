// Stand-in for Minecraft's ExtraCodecs: a few checked number codecs.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ExtraCodecs {
    public static final Codec<Integer> NON_NEGATIVE_INT = intRange(0, Integer.MAX_VALUE, "Value must be non-negative");
    public static final Codec<Integer> POSITIVE_INT = intRange(1, Integer.MAX_VALUE, "Value must be positive");
    /**
     * Positive infinity passes here, whereas Minecraft's POSITIVE_FLOAT also rejects values above
     * Float.MAX_VALUE.
     */
    public static final Codec<Float> POSITIVE_FLOAT = Codec.FLOAT.comapFlatMap(
            f -> f > 0.0F ? DataResult.success(f) : DataResult.error(() -> "Value must be positive: " + f), f -> f);

    private ExtraCodecs() {
    }

    private static Codec<Integer> intRange(int min, int max, String message) {
        return Codec.INT.comapFlatMap(i -> i >= min && i <= max ? DataResult.success(i) : DataResult.error(() -> message + ": " + i), i -> i);
    }
}
