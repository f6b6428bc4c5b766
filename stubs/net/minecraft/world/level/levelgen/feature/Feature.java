// Stand-in for Minecraft's Feature: a world-generation feature with its configuration codec.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final MapCodec<FC> configuredCodec;

    public Feature(Codec<FC> codec) { this.configuredCodec = codec.fieldOf("config"); }

    /**
     * Decodes the bare config, not a ConfiguredFeature as in Minecraft.
     */
    public MapCodec<FC> configuredCodec() { return configuredCodec; }

    public abstract boolean place(FeaturePlaceContext<FC> context);
}
