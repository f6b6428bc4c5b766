package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.network.FlightGearPayload;
import io.github.priteto.createlanterns.network.FlightImpactPayload;
import io.github.priteto.createlanterns.network.FxPayload;
import io.github.priteto.createlanterns.network.GripPayload;
import io.github.priteto.createlanterns.network.RingActionPayload;
import io.github.priteto.createlanterns.network.SpaceCruisePayload;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** R6: ring flight, from the double jump to the landing; R7: space flight stays out of it without Cosmonautics. */
class RingFlightTest {

    private static ServerPlayer flying(String name, double x, double y, double z) {
        ServerPlayer player = Wearers.wearing(name);
        player.moveTo(x, y, z, 0, 0);
        Game.type("tick 20");
        Wearers.send(player, new RingActionPayload(RingActionPayload.Action.TOGGLE_FLIGHT));
        assertTrue(RingService.worn(player).flying());
        return player;
    }

    @Test
    void aDoubleJumpTakesOffAndGearsRollsAndAnotherLands() {
        ServerPlayer dev = Wearers.wearing("Dev");
        try {
            Game.type("tick 20");
            RingState state = RingService.worn(dev);
            List<RingEventType> off = Wearers.events(dev, () -> {
                Game.type("key jump");
                Game.type("tick 1");
                Game.type("key jump");
            });
            assertEquals(List.of(RingEventType.TAKE_FLIGHT), off);
            assertTrue(state.flying() && dev.mayFly());
            Wearers.send(dev, new FlightGearPayload(2));
            assertEquals(2, state.gear());
            float before = state.energy();
            assertEquals(List.of(RingEventType.BARREL_ROLL_LEFT), Wearers.events(dev, () -> Game.type("key roll_left")));
            assertTrue(state.energy() < before);
            // Within the cooldown a second roll is refused.
            assertEquals(List.of(), Wearers.events(dev, () -> Wearers.send(dev, new RingActionPayload(RingActionPayload.Action.ROLL_RIGHT))));
            Game.type("tick 20");
            Game.type("key jump");
            Game.type("tick 1");
            Game.type("key jump");
            assertFalse(state.flying() || dev.mayFly());
        } finally {
            Wearers.tidy(dev);
        }
    }

    @Test
    void aRiderLeapsOffItsConstructIntoFlight() {
        ServerPlayer player = Wearers.wearing("Leaper");
        player.moveTo(700.5, 70, 0.5, 0, 0);
        ServerLevel level = player.serverLevel();
        BlockPos under = player.blockPosition().below();
        level.setBlock(under, Blocks.STONE.defaultBlockState(), 3);
        UUID body = SableConstructs.assembleDesign(level, List.of(under), player.getUUID(), 0).orElseThrow();
        SableConstructs.setDesigning(level, body, false);
        try {
            Game.type("tick 20");
            BlockPos any = SubLevelContainer.getContainer(level).getSubLevel(body).getBlocks().keySet().iterator().next();
            Wearers.send(player, GripPayload.take(body, Vec3.atCenterOf(any)));
            assertEquals(body, RingRide.riding(player));
            assertEquals(List.of(RingEventType.TAKE_FLIGHT),
                    Wearers.events(player, () -> Wearers.send(player, new RingActionPayload(RingActionPayload.Action.LEAP_OFF))));
            assertTrue(RingService.worn(player).flying());
            assertEquals(null, RingRide.riding(player));
        } finally {
            Wearers.tidy(player);
            SubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(body);
            if (sub != null) SubLevelContainer.getContainer(level).removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        }
    }

    @Test
    void aFastCrashIntoAWallIsShieldedAndDigsACrater() {
        ServerPlayer player = flying("Crasher", 200.5, 90, 0.5);
        BlockPos wall = new BlockPos(200, 90, 8);
        try {
            for (int x = -3; x <= 3; x++) for (int y = -3; y <= 3; y++) player.serverLevel().setBlock(wall.offset(x, y, 0), Blocks.STONE.defaultBlockState(), 3);
            RingState state = RingService.worn(player);
            // Flying at 4 blocks a tick towards the wall, as the client's moves place it.
            for (int z = 0; z <= 4; z += 4) {
                player.moveTo(200.5, 90, 0.5 + z, 0, 0);
                Game.type("tick 1");
            }
            float before = state.energy();
            Wearers.send(player, new FlightImpactPayload(4f, new Vec3(0, 0, 1)));
            assertTrue(state.energy() < before - 1f, "the shield paid " + (before - state.energy()));
            Game.type("tick 20");
            assertTrue(player.serverLevel().getBlockState(wall).isAir(), "a crater where it struck");
        } finally {
            for (int x = -3; x <= 3; x++) for (int y = -3; y <= 3; y++) for (int z = -3; z <= 3; z++)
                player.serverLevel().setBlock(wall.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            Wearers.tidy(player);
        }
    }

    @Test
    void aHardLandingIsAHeroLandingWhoseShockwaveThrowsWhatIsNear() {
        ServerPlayer player = flying("Hero", 300.5, 80, 0.5);
        LivingEntity near = EntityType.ZOMBIE.create(player.serverLevel());
        near.moveTo(302.5, 75, 0.5, 0, 0);
        player.serverLevel().addFreshEntity(near);
        try {
            player.setOnGround(false);
            for (int y = 78; y >= 75; y -= 2) {
                player.moveTo(300.5, y, 0.5, 0, 0);
                Game.type("tick 1");
            }
            player.setOnGround(true);
            List<?> sent = Wearers.sent(player, () -> Game.type("tick 1"));
            assertTrue(sent.stream().anyMatch(p -> p instanceof FxPayload fx && fx.kind() == LightFx.Kind.HERO_LANDING), sent.toString());
            assertTrue(near.getDeltaMovement().x > 0, "pushed away: " + near.getDeltaMovement());
        } finally {
            near.discard();
            Wearers.tidy(player);
        }
    }

    @Test
    void aLitRingBreathesUnderWaterForItsChargeButDoesNotShieldPlainFire() {
        ServerPlayer player = Wearers.wearing("Diver");
        player.moveTo(400.5, 70, 0.5, 0, 0);
        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        try {
            Game.type("tick 20");
            RingState state = RingService.worn(player);
            player.serverLevel().setBlock(eyes, Blocks.WATER.defaultBlockState(), 3);
            float before = state.energy();
            Game.type("tick 40");
            assertEquals(player.getMaxAirSupply(), player.getAirSupply());
            assertTrue(state.energy() < before, "breathing costs charge");
            // Reentry heat is Cosmonautics' burning; plain fire passes through to the body.
            float health = player.getHealth();
            before = state.energy();
            player.hurt(player.damageSources().onFire(), 2f);
            assertEquals(health - 2f, player.getHealth(), 0.01f);
            assertEquals(before, state.energy());
        } finally {
            player.serverLevel().setBlock(eyes, Blocks.AIR.defaultBlockState(), 3);
            Wearers.tidy(player);
        }
    }

    @Test
    void aCruiseAskedOutsideSpaceMovesNothing() {
        ServerPlayer player = flying("Cruiser", 500.5, 90, 0.5);
        try {
            Vec3 at = player.position();
            Wearers.send(player, new SpaceCruisePayload(new Vec3(0, 0, 5)));
            Game.type("tick 5");
            assertEquals(at, player.position());
            assertFalse(SpaceFlight.cruising(player));
        } finally {
            Wearers.tidy(player);
        }
    }
}
