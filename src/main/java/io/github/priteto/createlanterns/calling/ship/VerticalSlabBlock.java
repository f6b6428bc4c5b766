/*
 * Defines a half-block slab stood upright, with one horizontal FACING that says which half of the
 * cube it fills. Placement sets FACING from the clicked face or from the placer's heading.
 * getShape maps FACING to one of four fixed boxes, and rotate and mirror turn FACING so the half
 * moves with structure transforms.
 */
package io.github.priteto.createlanterns.calling.ship;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A slab stood on its edge: the half of the block on its {@link #FACING} side.
 */
public class VerticalSlabBlock extends Block {
    public static final MapCodec<VerticalSlabBlock> CODEC = simpleCodec(VerticalSlabBlock::new);

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Each box is the half of the cube on its named side; north is negative z, so NORTH spans z 0
     * to 8.
     */
    private static final VoxelShape NORTH = Block.box(0, 0, 0, 16, 16, 8);
    private static final VoxelShape SOUTH = Block.box(0, 0, 8, 16, 16, 16);
    private static final VoxelShape WEST = Block.box(0, 0, 0, 8, 16, 16);
    private static final VoxelShape EAST = Block.box(8, 0, 0, 16, 16, 16);

    public VerticalSlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is the default until placement picks a side.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** Set against the face clicked; on a floor or ceiling, on the side the placer faces. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // Clicking the east face of a block places the slab east of it with FACING WEST, so the
        // filled half touches the clicked block. On a floor or ceiling the placer's heading is
        // used, so a player looking north gets the north half.
        Direction side = face.getAxis().isHorizontal() ? face.getOpposite() : context.getHorizontalDirection();
        return defaultBlockState().setValue(FACING, side);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            // FACING only holds horizontal values, so in practice this default arm is reached only
            // by NORTH.
            default -> NORTH;
        };
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // The same rotation turns FACING, so a rotated structure keeps each slab against the same
        // neighbour.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring flips FACING only along the mirrored axis; the other sides are left as they
        // are.
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }
}
