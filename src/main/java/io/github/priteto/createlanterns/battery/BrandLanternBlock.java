/*
 * Defines a lantern block bound to a spectrum registry entry, which is passed to the parent
 * battery block and also kept here for the codec and the shape lookup. The block's shape comes
 * from the spectrum's name and the state's facing, and a static helper maps spectrum names to a
 * link height.
 */
package io.github.priteto.createlanterns.battery;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A {@link PowerBatteryBlock} lantern tied to a {@link Spectrum}, shaped after that spectrum.
 */
public class BrandLanternBlock extends PowerBatteryBlock {

    /**
     * Decodes a spectrum by registry name from the "spectrum" field plus the block properties,
     * then builds the block through the two-argument constructor.
     */
    public static final MapCodec<BrandLanternBlock> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    GLRegistries.SPECTRUM.holderByNameCodec().fieldOf("spectrum")
                            .forGetter(block -> block.light),
                    propertiesCodec()
            ).apply(instance, BrandLanternBlock::new));

    private final Holder<Spectrum> light;

    public BrandLanternBlock(final Holder<Spectrum> light, final BlockBehaviour.Properties properties) {
        super(light, properties);
        this.light = light;
    }

    /**
     * Returning CODEC keeps the spectrum field in the block's serialized form.
     */
    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    /**
     * Where a lantern's link sits, as a fraction of block height, by spectrum name.
     */
    public static float linkHeight(final String light) {
        // "steam" gives 0.25 of the block height, one other name gives 0.4, and any unmatched name
        // falls back to 0.5.
        return light.equals("steam") ? 0.25F : light.equals("whatsapp") ? 0.4F : 0.5F;
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                  final CollisionContext context) {
        // The state must have FACING, or getValue throws.
        return LanternShape.brand(light.value().name(), state.getValue(FACING));
    }
}
