/*
 * Tests that a liquid light bucket poured on a stone pad places a source that spreads into flowing
 * liquid light, and that landing in it takes away fall damage. The player pours from a bucket onto
 * a 5 by 5 stone pad. After six ticks the test checks the source and its neighbour, then drops the
 * player ten blocks onto the liquid and again onto open ground for comparison.
 */
package io.github.priteto.createlanterns.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

import org.junit.jupiter.api.Test;

class LiquidLandingTest {

    @Test
    void liquidLightPouredFromItsBucketFlowsAndBreaksAFall() {
        ServerPlayer diver = Game.player("Splasher");
        ServerLevel level = diver.serverLevel();
        // A 5 by 5 stone pad at y 20, centred on 200,200, gives the liquid a floor to spread on.
        BlockPos floor = new BlockPos(200, 20, 200);
        for (BlockPos at : BlockPos.betweenClosed(floor.offset(-2, 0, -2), floor.offset(2, 0, 2)))
            level.setBlockAndUpdate(at, Blocks.STONE.defaultBlockState());
        diver.moveTo(200.5, 21, 200.5);
        Game.type("as Splasher");
        try {
            Game.type("hold createlanterns:green_liquid_light_bucket");
            // Using the bucket on the floor block puts the source in the block above it, at y 21.
            assertTrue(Game.type("useon 200 20 200").contains("useon: CONSUME"));
            assertTrue(diver.getMainHandItem().is(Items.BUCKET));
            // Six ticks give the source time to flow into the neighbouring blocks.
            Game.type("tick 6");
            FluidState source = level.getFluidState(floor.above());
            FluidState flow = level.getFluidState(floor.above().east());
            assertTrue(source.isSource() && LiquidLanding.isLiquidLight(source));
            assertTrue(LiquidLanding.isLiquidLight(flow) && !flow.isSource());
            // The block next to the source is one step down from a full source: amount 7 against
            // the source's 8.
            assertEquals(7, flow.getAmount());

            // A 10-block fall into the liquid leaves health at 20. At 230,230 there is no liquid,
            // and the same fall costs 7 health, 20 down to 13.
            assertTrue(Game.type("fall 10").contains("fall: health 20.0 -> 20.0"));
            diver.moveTo(230.5, 21, 230.5);
            assertTrue(Game.type("fall 10").contains("fall: health 20.0 -> 13.0"));
        } finally {
            // The cleared box reaches up to y 21, so it removes the source and its flow as well as
            // the pad.
            for (BlockPos at : BlockPos.betweenClosed(floor.offset(-2, 0, -2), floor.offset(2, 1, 2)))
                level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
            diver.setHealth(diver.getMaxHealth());
            diver.getInventory().clearContent();
            Game.type("as Dev");
        }
    }
}
