/*
 * A short grass plant on a bush base, with a small centred hitbox, that bone meal turns into OA
 * tall grass. Each use succeeds once there is air above, and the two-block tall grass is placed in
 * its spot.
 */
package io.github.priteto.createlanterns.planet;

import com.mojang.serialization.MapCodec;

import io.github.priteto.createlanterns.registry.GLBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * OA short grass: bone meal grows it into OA tall grass, as vanilla short grass grows into tall
 * grass.
 */
public class OaShortGrassBlock extends BushBlock implements BonemealableBlock {

    public static final MapCodec<OaShortGrassBlock> CODEC = simpleCodec(OaShortGrassBlock::new);

    /**
     * The hitbox spans pixels 2 to 14 on x and z, so it is 12 wide and centred, and it is 13
     * pixels tall.
     */
    private static final VoxelShape SHAPE = Block.box(2.0, 0.0, 2.0, 14.0, 13.0, 14.0);

    public OaShortGrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<OaShortGrassBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** Only with room above for the tall grass's upper half. */
    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        // Air is the only test here, so any free space above passes, whatever the grass stands on.
        return level.getBlockState(pos.above()).isAir();
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
        // Every bone meal on a valid target grows the grass; there is no random chance.
        return true;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        BlockState tall = GLBlocks.OA_TALL_GRASS.get().defaultBlockState();
        // Checked again because isValidBonemealTarget never asked whether tall grass can survive
        // on the block below.
        if (tall.canSurvive(level, pos) && level.isEmptyBlock(pos.above())) {
            // placeAt writes the lower half here and the upper half above it, and only the flag
            // that sends the change to clients is set.
            DoublePlantBlock.placeAt(level, tall, pos, Block.UPDATE_CLIENTS);
        }
    }
}
