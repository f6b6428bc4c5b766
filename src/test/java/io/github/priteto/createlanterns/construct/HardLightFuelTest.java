/*
 * Drives the game through text commands sent to Game.type to build and name a two-block construct
 * on the wheel. It then reads the construct's block entities back through SableConstructs to check
 * that the machines in it run. Each test places a base block at the same x the player was made
 * with and reads its position back with Bearers.designBlock. It puts a second machine against that
 * block, names and confirms the build, and waits 40 ticks before looking. The finally block
 * empties the hand and tidies the player even when an assertion fails.
 */
package io.github.priteto.createlanterns.construct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

/** The ring keeps the machines built into a construct going, and pays for them. */
class HardLightFuelTest {

    @Test
    void aBlazeBurnerBuiltIntoAConstructIsLitAndAWaterWheelTurns() {
        // The number given to Bearers.dev is the x of the useon coordinates below, so each test
        // works at its own x.
        ServerPlayer stoker = Bearers.dev(9000);
        try {
            Bearers.wheel(0);
            Game.type("hold create:blaze_burner");
            Game.type("useon 9000 65 3");
            Game.type("tick 1");
            BlockPos burnerAt = Bearers.designBlock(stoker);
            Game.type("hold create:water_wheel");
            // The wheel is used on the burner's own read-back coordinates, not on guessed ones, so
            // it joins the same build.
            Game.type("useon " + burnerAt.getX() + " " + burnerAt.getY() + " " + burnerAt.getZ());
            Bearers.wheel("click left");
            Game.type("type Stove");
            Game.type("press enter");
            // The burner's heat and the wheel's speed are read only after these forty ticks,
            // giving the finished construct time to run.
            Game.type("tick 40");

            // Slot 0 is the one chosen with Bearers.wheel(0) at the start; orElseThrow fails the
            // test if no construct went out from it.
            UUID built = ConstructService.activeConstruct(stoker, 0).orElseThrow();
            List<BlockEntity> machines = SableConstructs.blockEntities(stoker.serverLevel(), built);
            BlazeBurnerBlockEntity burner = machines.stream().filter(BlazeBurnerBlockEntity.class::isInstance)
                    .map(BlazeBurnerBlockEntity.class::cast).findFirst().orElseThrow();
            // No fuel item is ever given to the burner, so a KINDLED heat level has to come from
            // the construct.
            assertEquals(BlazeBurnerBlock.HeatLevel.KINDLED, burner.getHeatLevelFromBlock());
            // Any non-zero speed counts, so the wheel may turn either way.
            assertTrue(machines.stream().anyMatch(m -> m instanceof WaterWheelBlockEntity wheel && wheel.getSpeed() != 0));
        } finally {
            // Holding air leaves the hand empty for the next test's hold commands.
            Game.type("hold minecraft:air");
            Bearers.tidy(stoker);
        }
    }

    @Test
    void aSteamEngineOnATankMakesABoilerThatTheRingFillsAndGogglesSeeBurning() {
        ServerPlayer stoker = Bearers.dev(9200);
        try {
            Bearers.wheel(0);
            Game.type("hold create:fluid_tank");
            Game.type("useon 9200 65 3");
            Game.type("tick 1");
            BlockPos tankAt = Bearers.designBlock(stoker);
            Game.type("hold create:steam_engine");
            Game.type("useon " + tankAt.getX() + " " + tankAt.getY() + " " + tankAt.getZ());
            Bearers.wheel("click left");
            Game.type("type Kettle");
            Game.type("press enter");
            Game.type("tick 40");
            // The look command turns the view before frame captures the screen text that the last
            // assertion searches.
            Game.type("look 0 20");
            String frame = Game.type("frame");

            UUID built = ConstructService.activeConstruct(stoker, 0).orElseThrow();
            FluidTankBlockEntity tank = SableConstructs.blockEntities(stoker.serverLevel(), built).stream()
                    .filter(FluidTankBlockEntity.class::isInstance).map(FluidTankBlockEntity.class::cast).findFirst().orElseThrow();
            // Create counts the steam engines attached to a tank's boiler; exactly one means the
            // engine placed on the tank joined it.
            assertEquals(1, tank.boiler.attachedEngines);
            // No water is poured in, so water with a positive amount shows the construct filled
            // the tank.
            assertTrue(tank.getTankInventory().getFluid().is(Fluids.WATER) && tank.getTankInventory().getFluidAmount() > 0);
            // The frame is passed as the failure message so that a miss shows what was on screen.
            assertTrue(frame.contains("Burning"), frame);
        } finally {
            Game.type("hold minecraft:air");
            Bearers.tidy(stoker);
        }
    }
}
