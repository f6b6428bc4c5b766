/*
 * Defines a plain block for a low heap of scrap with a fixed shape. The block has to stand on a
 * sturdy floor. canSurvive checks the block beneath, and updateShape reruns that check when the
 * block below changes, turning the heap into air once its support is gone.
 */
package io.github.priteto.createlanterns.calling.ship;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Scrap from a wrecked ship: a low heap of torn metal lying on the ground. It needs a sturdy
 * floor and falls apart without one.
 */
public class ShipScrapBlock extends Block {
    public static final MapCodec<ShipScrapBlock> CODEC = simpleCodec(ShipScrapBlock::new);

    /**
     * In sixteenths of a block: x and z from 1 to 15 and height 0 to 4, a 14 by 14 mat a quarter
     * block tall.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 4, 15);

    public ShipScrapBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        // Only the top face of the block beneath is tested, so that face has to be sturdy.
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        // Only an update from below is checked; updates from the other sides fall through to the
        // default handling.
        return direction == Direction.DOWN && !canSurvive(state, level, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }
}
