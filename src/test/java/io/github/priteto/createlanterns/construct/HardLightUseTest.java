package io.github.priteto.createlanterns.construct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.ryanhcode.sable.sublevel.tracking_points.SubLevelTrackingPointSavedData;
import dev.ryanhcode.sable.sublevel.tracking_points.TrackingPoint;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.network.ConstructPayload;
import io.github.priteto.createlanterns.ring.RingService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** X8: a respawn point on hard light that is gone sends the player to the world spawn and is forgotten. */
class HardLightUseTest {

    @Test
    void aRespawnOnAGoneConstructGoesToTheWorldSpawn() {
        ServerPlayer sleeper = Bearers.ringed("Sleeper", 8000);
        ServerLevel level = sleeper.serverLevel();
        try {
            RingService.profile(sleeper).setBlueprint(0, Optional.of(DesignTest.pillar()));
            Bearers.send(sleeper, ConstructPayload.useSlot(0));
            UUID built = ConstructService.activeConstruct(sleeper, 0).orElseThrow();
            BlockPos bed = SableConstructs.blocks(level, built).keySet().iterator().next();
            UUID point = SubLevelTrackingPointSavedData.getOrLoad(level).addTrackingPoint(
                    new TrackingPoint(built, new Vector3d(bed.getX() + 0.5, bed.getY() + 0.5, bed.getZ() + 0.5)));
            sleeper.setRespawnPosition(level.dimension(), bed, 0, false, false);
            sleeper.sable$setRespawnPoint(point);

            Bearers.send(sleeper, ConstructPayload.useSlot(0));
            Game.type("tick " + (SableConstructs.lightTicks(2) + 2));
            Game.type("as Sleeper");
            Game.type("respawn");
            sleeper = Game.player("Sleeper");
            assertNull(sleeper.getRespawnPosition());
            assertEquals(level.getSharedSpawnPos(), sleeper.blockPosition());
        } finally {
            Bearers.tidy(Game.player("Sleeper"));
        }
    }
}
