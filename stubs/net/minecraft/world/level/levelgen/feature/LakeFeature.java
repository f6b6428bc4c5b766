// Stand-in for Minecraft's LakeFeature: a lake of one block in a barrier of another; placing one sets its fluid at the origin (no carving or barrier here).
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class LakeFeature extends Feature<LakeFeature.Configuration> {
    public LakeFeature(Codec<Configuration> codec) { super(codec); }

    @Override
    public boolean place(FeaturePlaceContext<Configuration> context) {
        return context.level().setBlock(context.origin(), context.config().fluid(), 2, 512);
    }

    public record Configuration(BlockState fluid, BlockState barrier) implements FeatureConfiguration {
        private static final Codec<BlockState> STATE = BuiltInRegistries.BLOCK.byNameCodec().xmap(Block::defaultBlockState, BlockState::getBlock);
        public static final Codec<Configuration> CODEC = RecordCodecBuilder.create(i -> i.group(
                STATE.fieldOf("fluid").forGetter(Configuration::fluid),
                STATE.fieldOf("barrier").forGetter(Configuration::barrier)
        ).apply(i, Configuration::new));
    }
}
