/*
 * Extends the power battery lantern with the LOOK block-state property and keeps the look the same
 * between item and block. On placement the parent's state gets its look from the held stack, or a
 * random one; on pick-block the look is copied onto the cloned stack, so placing that copy
 * restores the same model.
 */
package io.github.priteto.createlanterns.battery;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * A power battery lantern with look variants ({@link LanternLook}). The look is taken from the
 * placed item when it carries one, otherwise drawn at random, and is kept on the block-state.
 */
public class LookedPowerBatteryBlock extends PowerBatteryBlock {

    /**
     * Rebuilds the block from its spectrum holder, looked up by registry name, plus its
     * properties; the getter reads the field kept below.
     */
    public static final MapCodec<LookedPowerBatteryBlock> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                            GLRegistries.SPECTRUM.holderByNameCodec()
                                    .fieldOf("spectrum")
                                    .forGetter(block -> block.light),
                            propertiesCodec())
                    .apply(instance, LookedPowerBatteryBlock::new));

    private final Holder<Spectrum> light;

    public LookedPowerBatteryBlock(Holder<Spectrum> light, BlockBehaviour.Properties properties) {
        super(light, properties);
        this.light = light;
        // setValue only works here because the parent constructor already ran
        // createBlockStateDefinition, which added LOOK.
        registerDefaultState(defaultBlockState().setValue(LanternLook.LOOK, LanternLook.FIRST));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LanternLook.LOOK);
    }

    /** Uses the look the placed item carries, otherwise draws a random one. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // The parent may refuse placement with null; that is passed on so setValue is never called
        // on a missing state.
        if (state == null) {
            return null;
        }
        // 0 means the stack carries no look, so a random one from 1 to 3 is drawn instead; a
        // carried value is used as is.
        int carried = LanternLook.given(context.getItemInHand());
        return carried != 0
                ? state.setValue(LanternLook.LOOK, carried)
                : LanternLook.chosen(state, context.getLevel().getRandom());
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return LanternLook.carry(state, super.getCloneItemStack(level, pos, state));
    }
}
