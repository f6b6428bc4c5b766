/*
 * Grass block whose random tick turns it back into OA soil when canStayGrass fails. Otherwise, in
 * enough light, it tries four random nearby blocks and converts those that takesGrass accepts and
 * canSpreadTo allows. canSpreadTo adds a no-water-on-top check to canStayGrass. Bonemeal runs 128
 * short random walks from the block above, placing OA flowers, tall grass or short grass on the
 * air it reaches.
 */
package io.github.priteto.createlanterns.planet;

import com.mojang.serialization.MapCodec;

import io.github.priteto.createlanterns.registry.GLBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.GrassBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LightEngine;

/**
 * OA grass: turns back into OA soil when it can no longer stay grass, and spreads onto
 * nearby OA soil or dirt under vanilla-like rules.
 */
public class OaGrassBlock extends GrassBlock {

    /**
     * simpleCodec builds the codec from the Properties constructor. codec() returns it so the
     * block is serialised as this class and not as vanilla grass.
     */
    public static final MapCodec<GrassBlock> CODEC = simpleCodec(OaGrassBlock::new);

    public OaGrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<GrassBlock> codec() {
        return CODEC;
    }

    /**
     * Grass stays under a single snow layer, dies under a full fluid, and otherwise needs
     * the block above to let some light through.
     */
    public static boolean canStayGrass(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos above = pos.above();
        BlockState over = level.getBlockState(above);
        // Snow with LAYERS of 1 keeps the grass alive. Two or more layers fall through to the
        // fluid and light checks.
        if (over.is(Blocks.SNOW) && over.getValue(SnowLayerBlock.LAYERS) == 1) return true;
        // Amount 8 is a full fluid block such as a source. Lower flowing levels go on to the light
        // check.
        if (over.getFluidState().getAmount() == 8) return false;
        // The result combines the block above's own light blocking with the shapes of the two
        // faces that meet. Grass survives while it stays below the level's max light level, so a
        // block blocking all 15 levels kills it.
        int blocked = LightEngine.getLightBlockInto(level, state, pos, over, above, Direction.UP,
                over.getLightBlock(level, above));
        return blocked < level.getMaxLightLevel();
    }

    /**
     * One spread target's check: the stay rule, plus no water resting on top.
     */
    private static boolean canSpreadTo(BlockState state, LevelReader level, BlockPos pos) {
        // Checked at the target position with a plain grass state, so the target must also have no
        // water resting above it.
        return canStayGrass(state, level, pos) && !level.getFluidState(pos.above()).is(FluidTags.WATER);
    }

    /**
     * Blocks the grass can spread onto: OA soil or dirt.
     */
    public static boolean takesGrass(BlockState state) {
        return state.is(GLBlocks.OA_SOIL.get()) || state.is(Blocks.DIRT);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!canStayGrass(state, level, pos)) {
            // Reverting waits until the area within one block is loaded, so the soil update is not
            // made beside unloaded chunks.
            if (!level.isAreaLoaded(pos, 1)) return;
            level.setBlockAndUpdate(pos, GLBlocks.OA_SOIL.get().defaultBlockState());
            return;
        }
        // Spreads like vanilla, onto OA soil as well as dirt.
        if (level.isAreaLoaded(pos, 3) && level.getMaxLocalRawBrightness(pos.above()) >= 9) {
            BlockState grass = this.defaultBlockState();
            for (int i = 0; i < 4; i++) {
                // The x and z offsets run -1..1 and the y offset -3..1. When nextInt(5) gives 0,
                // the target is three blocks down.
                BlockPos near = pos.offset(random.nextInt(3) - 1, random.nextInt(5) - 3,
                        random.nextInt(3) - 1);
                if (takesGrass(level.getBlockState(near)) && canSpreadTo(grass, level, near)) {
                    // The new grass is marked SNOWY exactly when snow sits directly above it.
                    level.setBlockAndUpdate(near, grass.setValue(SNOWY,
                            level.getBlockState(near.above()).is(Blocks.SNOW)));
                }
            }
        }
    }

    /**
     * Vanilla's grass patch, grown with OA short grass, tall grass and flowers.
     */
    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        BlockState shortGrass = GLBlocks.OA_SHORT_GRASS.get().defaultBlockState();
        // Attempt i takes i / 16 random steps, so attempts 0 to 15 stay directly above this block
        // and attempts 112 to 127 take 7 steps.
        for (int i = 0; i < 128; i++) {
            BlockPos at = pos.above();
            boolean ok = true;
            for (int j = 0; j < i / 16; ++j) {
                at = at.offset(random.nextInt(3) - 1,
                        (random.nextInt(3) - 1) * random.nextInt(3) / 2,
                        random.nextInt(3) - 1);
                // A walk is dropped once the block below is not this grass, or once the spot is a
                // full collision block.
                if (!level.getBlockState(at.below()).is(this)
                        || level.getBlockState(at).isCollisionShapeFullBlock(level, at)) {
                    ok = false;
                    break;
                }
            }
            if (!ok) continue;
            BlockState here = level.getBlockState(at);
            // Existing OA short grass gets a 1-in-10 chance to be bonemealed itself. The cast
            // relies on that block implementing BonemealableBlock.
            if (here.is(shortGrass.getBlock()) && random.nextInt(10) == 0) {
                ((BonemealableBlock) shortGrass.getBlock()).performBonemeal(level, random, at, here);
            }
            if (here.isAir()) {
                // Picks 0 and 1 (2 in 16) give a flower, 2 and 3 give tall grass, and 4 to 15 (12
                // in 16) give short grass.
                int pick = random.nextInt(16);
                if (pick < 2) {
                    BlockState flower = GLBlocks.OA_FLOWER.get().defaultBlockState();
                    if (flower.canSurvive(level, at)) level.setBlock(at, flower, Block.UPDATE_ALL);
                } else if (pick < 4) {
                    BlockState tall = GLBlocks.OA_TALL_GRASS.get().defaultBlockState();
                    // Tall grass fills two blocks, so the space above must be empty before placeAt
                    // sets both halves.
                    if (tall.canSurvive(level, at) && level.isEmptyBlock(at.above())) {
                        DoublePlantBlock.placeAt(level, tall, at, Block.UPDATE_CLIENTS);
                    }
                } else {
                    if (shortGrass.canSurvive(level, at)) {
                        level.setBlock(at, shortGrass, Block.UPDATE_ALL);
                    }
                }
            }
        }
    }
}
