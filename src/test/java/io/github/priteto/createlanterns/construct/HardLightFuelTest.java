package io.github.priteto.createlanterns.construct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.network.ConstructPayload;
import io.github.priteto.createlanterns.ring.RingService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** X9: the ring keeps the machines built into a construct going, and pays for them. */
class HardLightFuelTest {

    @Test
    void aSummonedBlazeBurnerIsLitByTheRing() {
        ServerPlayer stoker = Bearers.ringed("Stoker", 9000);
        try {
            RingService.profile(stoker).setBlueprint(0, Optional.of(new Blueprint("Stove", List.of(
                    new Blueprint.Part(BlockPos.ZERO, AllBlocks.BLAZE_BURNER.get().defaultBlockState(), null)), 0f)));
            Bearers.send(stoker, ConstructPayload.useSlot(0));
            UUID built = ConstructService.activeConstruct(stoker, 0).orElseThrow();
            BlazeBurnerBlockEntity burner = (BlazeBurnerBlockEntity) SableConstructs.blockEntities(stoker.serverLevel(), built).getFirst();
            assertEquals(BlazeBurnerBlockEntity.FuelType.NORMAL, burner.getActiveFuel());
        } finally {
            Bearers.tidy(stoker);
        }
    }
}
