package io.github.priteto.createlanterns.construct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import org.junit.jupiter.api.Test;

/** X9: the ring keeps the machines built into a construct going, and pays for them. */
class HardLightFuelTest {

    @Test
    void aBlazeBurnerBuiltIntoAConstructIsLitAndAWaterWheelTurns() {
        ServerPlayer stoker = Bearers.dev(9000);
        try {
            Bearers.wheel(0);
            Game.type("hold create:blaze_burner");
            Game.type("useon 9000 65 3");
            Game.type("tick 1");
            BlockPos burnerAt = Bearers.designBlock(stoker);
            Game.type("hold create:water_wheel");
            Game.type("useon " + burnerAt.getX() + " " + burnerAt.getY() + " " + burnerAt.getZ());
            Bearers.wheel("click left");
            Game.type("type Stove");
            Game.type("press enter");
            Game.type("tick 40");

            UUID built = ConstructService.activeConstruct(stoker, 0).orElseThrow();
            List<BlockEntity> machines = SableConstructs.blockEntities(stoker.serverLevel(), built);
            BlazeBurnerBlockEntity burner = machines.stream().filter(BlazeBurnerBlockEntity.class::isInstance)
                    .map(BlazeBurnerBlockEntity.class::cast).findFirst().orElseThrow();
            assertEquals(BlazeBurnerBlock.HeatLevel.KINDLED, burner.getHeatLevelFromBlock());
            assertTrue(machines.stream().anyMatch(m -> m instanceof WaterWheelBlockEntity wheel && wheel.getSpeed() != 0));
        } finally {
            Game.type("hold minecraft:air");
            Bearers.tidy(stoker);
        }
    }
}
