/*
 * Tests Oa ground blocks: grass spreading and dying back, bone meal, hoe and shovel, and potting
 * the Oa flower. All three tests build around the fixed point AT in the overworld. Each test is
 * followed by clearing a box around AT, emptying the Gardener's inventory and switching back to
 * Dev. Tools are used through typed "useon x y z" commands, whose output holds the interaction
 * result, such as CONSUME or PASS.
 */
package io.github.priteto.createlanterns.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OaGroundTest {

    /**
     * Every test builds at 260,10,260, and the typed coordinates below are written relative to
     * this point.
     */
    private static final BlockPos AT = new BlockPos(260, 10, 260);

    private static ServerLevel level() {
        return Game.server().overworld();
    }

    private static Block at(BlockPos pos) {
        return level().getBlockState(pos).getBlock();
    }

    @AfterEach
    void clear() {
        // Offsets -3 to 3 in x and z and -1 to 3 in y clear a 7 by 5 by 7 box, y 9 to 13. This
        // covers every block the tests place, including the flower pot at 260,12,262 and the tall
        // grass top at y 12.
        for (BlockPos pos : BlockPos.betweenClosed(AT.offset(-3, -1, -3), AT.offset(3, 3, 3)))
            level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        Game.player("Gardener").getInventory().clearContent();
        Game.type("as Dev");
    }

    @Test
    void grassSpreadsOntoSoilOnRandomTicksAndTurnsBackToSoilWhenCovered() {
        level().setBlockAndUpdate(AT, GLBlocks.OA_GRASS_BLOCK.get().defaultBlockState());
        level().setBlockAndUpdate(AT.east(), GLBlocks.OA_SOIL.get().defaultBlockState());
        // Spreading depends on random ticks, so the grass is ticked up to 500 times and the loop
        // stops as soon as the soil beside it has turned.
        for (int tick = 0; tick < 500 && at(AT.east()) != GLBlocks.OA_GRASS_BLOCK.get(); tick++)
            level().getBlockState(AT).randomTick(level(), AT, level().random);
        assertEquals(GLBlocks.OA_GRASS_BLOCK.get(), at(AT.east()));

        // With a solid block on top, a single random tick is enough to turn the grass back to
        // soil.
        level().setBlockAndUpdate(AT.above(), Blocks.STONE.defaultBlockState());
        level().getBlockState(AT).randomTick(level(), AT, level().random);
        assertEquals(GLBlocks.OA_SOIL.get(), at(AT));
    }

    @Test
    void boneMealGrowsOaPlantsOnTheGrassAndTallGrassFromShortGrass() {
        // Calling Game.player first makes sure the Gardener exists before "as Gardener" switches
        // to it.
        Game.player("Gardener");
        level().setBlockAndUpdate(AT, GLBlocks.OA_GRASS_BLOCK.get().defaultBlockState());
        level().setBlockAndUpdate(AT.east(2), GLBlocks.OA_GRASS_BLOCK.get().defaultBlockState());
        level().setBlockAndUpdate(AT.east(2).above(), GLBlocks.OA_SHORT_GRASS.get().defaultBlockState());
        Game.type("as Gardener");
        Game.type("hold minecraft:bone_meal 8");
        // Bone meal on the grass at AT may grow any of three plants above it, so the check accepts
        // short grass, tall grass or the flower.
        assertTrue(Game.type("useon 260 10 260").contains("useon: CONSUME"));
        Block grown = at(AT.above());
        assertTrue(grown == GLBlocks.OA_SHORT_GRASS.get() || grown == GLBlocks.OA_TALL_GRASS.get() || grown == GLBlocks.OA_FLOWER.get(), grown.toString());

        // 262,11,260 is the short grass on the second grass block. Bone meal turns it into tall
        // grass, with the lower half at y 11 and the upper half at y 12.
        assertTrue(Game.type("useon 262 11 260").contains("useon: CONSUME"));
        assertEquals(DoubleBlockHalf.LOWER, level().getBlockState(AT.east(2).above()).getValue(DoublePlantBlock.HALF));
        assertEquals(GLBlocks.OA_TALL_GRASS.get(), at(AT.east(2).above(2)));
    }

    @Test
    void hoeAndShovelWorkOaGroundOnlyWithAirAboveAndTheFlowerGoesInAPot() {
        ServerPlayer gardener = Game.player("Gardener");
        level().setBlockAndUpdate(AT, GLBlocks.OA_SOIL.get().defaultBlockState());
        level().setBlockAndUpdate(AT.east(), GLBlocks.OA_GRASS_BLOCK.get().defaultBlockState());
        level().setBlockAndUpdate(AT.east(2), GLBlocks.OA_GRASS_BLOCK.get().defaultBlockState());
        level().setBlockAndUpdate(AT.east(2).above(), Blocks.STONE.defaultBlockState());
        Game.type("as Gardener");
        Game.type("hold minecraft:iron_hoe");
        Game.type("useon 260 10 260");
        // The hoe on Oa soil at AT gives farmland, and the shovel on the grass to its east gives a
        // dirt path.
        assertEquals(Blocks.FARMLAND, at(AT));
        Game.type("hold minecraft:iron_shovel");
        Game.type("useon 261 10 260");
        assertEquals(Blocks.DIRT_PATH, at(AT.east()));
        // The third block has stone above it, so the shovel passes and the grass stays as it was.
        assertTrue(Game.type("useon 262 10 260").contains("useon: PASS"));
        assertEquals(GLBlocks.OA_GRASS_BLOCK.get(), at(AT.east(2)));

        Game.type("hold minecraft:flower_pot");
        // The pot is placed first, and then the flower is used on that same position. Potting uses
        // up the flower and leaves the hand empty.
        Game.type("useon 260 12 262");
        Game.type("hold createlanterns:oa_flower");
        Game.type("useon 260 12 262");
        assertEquals(GLBlocks.POTTED_OA_FLOWER.get(), at(new BlockPos(260, 12, 262)));
        assertTrue(gardener.getMainHandItem().isEmpty());
    }
}
