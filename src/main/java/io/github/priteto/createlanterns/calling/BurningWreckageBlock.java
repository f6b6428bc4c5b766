/*
 * Defines a wreckage block whose only state is a LIT flag, true by default, and which holds a
 * BurningWreckageBlockEntity. The block draws its baked model. It hands out a ticker only on a
 * client and only for lit states, so the server never ticks the entity.
 */
package io.github.priteto.createlanterns.calling;

import com.mojang.serialization.MapCodec;

import io.github.priteto.createlanterns.registry.GLBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Wreckage of a crashed ship, still burning. It is placed lit; while lit it glows and its
 * {@link BurningWreckageBlockEntity} drives the flames on the client.
 */
public class BurningWreckageBlock extends BaseEntityBlock {

    /**
     * Builds the block from its properties alone; the codec carries no other field.
     */
    public static final MapCodec<BurningWreckageBlock> CODEC = simpleCodec(BurningWreckageBlock::new);

    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public BurningWreckageBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // With no placement override, this default is the state that gets placed, so new wreckage
        // starts burning.
        registerDefaultState(stateDefinition.any().setValue(LIT, true));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Registering LIT here is what lets the constructor set it, since setValue on a property
        // the state lacks throws.
        builder.add(LIT);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders invisibly by default, so MODEL is needed for the block's model
        // to show.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BurningWreckageBlockEntity(pos, state);
    }

    /** Only a client animates, and only while the wreckage burns. */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A null result leaves the entity unticked: always on the server, and on a client whenever
        // LIT is false. createTickerHelper also gives null when the type asked for is not
        // BURNING_WRECKAGE.
        return level.isClientSide && state.getValue(LIT)
                ? createTickerHelper(type, GLBlockEntities.BURNING_WRECKAGE.get(), BurningWreckageBlockEntity::clientTick)
                : null;
    }
}
