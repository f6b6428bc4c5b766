/*
 * Tests ring flight from start to end on players made by Wearers. It covers double-jump take-off
 * and landing, gears and barrel rolls, and leaping off a ridden construct. It also covers a crater
 * from a fast impact, a hero landing's shockwave, the move check for walkers and fliers, breathing
 * under water and a cruise asked outside space. The private helpers build a one-block construct
 * deck, step a player onto it and grip it, take it away again, and start a flying player. Each
 * test tidies its ring wearer in finally; those that place blocks or change settings restore them
 * there as well.
 */
package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.network.FlightGearPayload;
import io.github.priteto.createlanterns.network.FlightImpactPayload;
import io.github.priteto.createlanterns.network.FxPayload;
import io.github.priteto.createlanterns.network.RingActionPayload;
import io.github.priteto.createlanterns.network.SpaceCruisePayload;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Ring flight, from the double jump to the landing; space flight stays out of it without Cosmonautics. */
class RingFlightTest {

    /** A finished one-block construct of the player's at {@code under}; a block where it was keeps the player standing on it. */
    private static UUID deck(ServerPlayer player, BlockPos under) {
        ServerLevel level = player.serverLevel();
        level.setBlock(under, Blocks.STONE.defaultBlockState(), 3);
        UUID body = SableConstructs.assembleDesign(level, List.of(under), player.getUUID(), 0).orElseThrow();
        SableConstructs.setDesigning(level, body, false);
        // Stone goes back at under after assembleDesign, so the world block there is solid again
        // under the construct.
        level.setBlock(under, Blocks.STONE.defaultBlockState(), 3);
        return body;
    }

    /** The player steps onto the deck at {@code under} and takes hold of it with the grip key. */
    private static void ride(ServerPlayer player, BlockPos under) {
        Game.type("tick 20");
        // Puts the player at the top centre of the block, with pitch 90, looking straight down.
        player.teleportTo(player.serverLevel(), under.getX() + 0.5, under.getY() + 1, under.getZ() + 0.5, 0, 90);
        Game.type("tick 1");
        Game.type("key grip");
    }

    /** Takes the deck away and brings the player back to {@code was}. */
    private static void clearDeck(ServerPlayer player, BlockPos under, UUID body, Vec3 was) {
        ServerLevel level = player.serverLevel();
        // The world block goes first, then the sub-level if it still exists, then the player moves
        // back to its earlier spot.
        level.setBlock(under, Blocks.AIR.defaultBlockState(), 3);
        SubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(body);
        if (sub != null) SubLevelContainer.getContainer(level).removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        player.teleportTo(level, was.x, was.y, was.z, 0, 0);
        Game.type("tick 1");
    }

    /** A player with no client here, flying as its client's double jump would ask. */
    private static ServerPlayer flying(String name, double x, double y, double z) {
        ServerPlayer player = Wearers.wearing(name);
        player.moveTo(x, y, z, 0, 0);
        Game.type("tick 20");
        // The toggle is sent as a payload, as the client's double jump would send it; the assert
        // makes sure flight really began.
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
                // A double jump is two jump presses with one tick between them.
                Game.type("key jump");
                Game.type("tick 1");
                Game.type("key jump");
            });
            assertEquals(List.of(RingEventType.TAKE_FLIGHT), off);
            assertTrue(state.flying() && dev.mayFly());
            Game.type("key forward");
            Game.type("tick 1");
            Game.type("key forward");
            // Two forward presses with a tick between must leave the flight in gear 1.
            assertEquals(1, state.gear());
            float before = state.energy();
            // The roll must fire exactly one event and spend energy.
            assertEquals(List.of(RingEventType.BARREL_ROLL_LEFT), Wearers.events(dev, () -> Game.type("key roll_left")));
            assertTrue(state.energy() < before);
            // Within the cooldown a second roll is refused.
            assertEquals(List.of(), Wearers.events(dev, () -> Game.type("key roll_right")));
            Game.type("tick 20");
            Game.type("key jump");
            Game.type("tick 1");
            Game.type("key jump");
            // After twenty ticks a second double jump lands: both ring flight and the player's
            // mayFly must be off.
            assertFalse(state.flying() || dev.mayFly());
        } finally {
            Wearers.tidy(dev);
        }
    }

    @Test
    void aRiderLeapsOffItsConstructIntoFlight() {
        ServerPlayer dev = Wearers.wearing("Dev");
        Vec3 was = dev.position();
        BlockPos under = new BlockPos(700, 69, 0);
        UUID body = deck(dev, under);
        try {
            ride(dev, under);
            assertEquals(body, RingRide.riding(dev));
            assertEquals(List.of(RingEventType.TAKE_FLIGHT), Wearers.events(dev, () -> {
                Game.type("key jump");
                Game.type("tick 1");
                Game.type("key jump");
            }));
            assertTrue(RingService.worn(dev).flying());
            assertEquals(null, RingRide.riding(dev));
        } finally {
            Wearers.tidy(dev);
            clearDeck(dev, under, body, was);
        }
    }

    /** With flight off, a leap leaves the rider on its construct. */
    @Test
    void aRingThatCannotFlyKeepsItsRider() {
        ServerPlayer dev = Wearers.wearing("Dev");
        Vec3 was = dev.position();
        BlockPos under = new BlockPos(720, 69, 0);
        UUID body = deck(dev, under);
        // Game.setting returns the old value, which finally puts back.
        Boolean enabled = Game.setting("flight.enabled", false);
        try {
            ride(dev, under);
            Game.type("key jump");
            Game.type("tick 1");
            Game.type("key jump");
            // With flight turned off, the double jump must leave the player riding the same body.
            assertEquals(body, RingRide.riding(dev));
        } finally {
            Game.setting("flight.enabled", enabled);
            Wearers.tidy(dev);
            clearDeck(dev, under, body, was);
        }
    }

    @Test
    void aFastFlightIntoAWallSendsItsImpactAndDigsACrater() {
        ServerPlayer dev = Wearers.wearing("Dev");
        Vec3 was = dev.position();
        BlockPos wall = new BlockPos(200, 91, 40);
        // Craters from 1 block a tick, as fast as gear 2 gets here.
        Integer craterSpeed = Game.setting("flight.craterSpeed", 20);
        try {
            // A 7-by-7 stone wall stands upright at z 40, about 40 blocks ahead of the start at z
            // 0.5.
            for (int x = -3; x <= 3; x++) for (int y = -3; y <= 3; y++) dev.serverLevel().setBlock(wall.offset(x, y, 0), Blocks.STONE.defaultBlockState(), 3);
            Game.type("tick 20");
            dev.teleportTo(dev.serverLevel(), 200.5, 90, 0.5, 0, 0);
            // A double jump starts flight, then four forward presses, one tick apart, raise the
            // gear.
            for (String line : List.of("tick 1", "key jump", "tick 1", "key jump", "tick 5", "key forward", "tick 1", "key forward", "tick 1", "key forward", "tick 1", "key forward"))
                Game.type(line);
            // Collects the payloads the client sends while forward is held for 40 ticks; one of
            // them must be an impact payload.
            List<CustomPacketPayload> sent = Game.clientSends(() -> {
                Game.type("key forward down");
                Game.type("tick 40");
                Game.type("key forward up");
            });
            assertTrue(sent.stream().anyMatch(p -> p instanceof FlightImpactPayload), sent.toString());
            Game.type("tick 20");
            // At least one of the wall's 49 blocks must have turned to air.
            assertTrue(BlockPos.betweenClosedStream(wall.offset(-3, -3, 0), wall.offset(3, 3, 0)).anyMatch(p -> dev.serverLevel().getBlockState(p).isAir()),
                    "a crater where it struck");
        } finally {
            // Clears a 7-by-7-by-7 cube around the wall's centre, which reaches past the single
            // layer that was built.
            for (int x = -3; x <= 3; x++) for (int y = -3; y <= 3; y++) for (int z = -3; z <= 3; z++)
                dev.serverLevel().setBlock(wall.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            Game.setting("flight.craterSpeed", craterSpeed);
            Wearers.tidy(dev);
            dev.teleportTo(dev.serverLevel(), was.x, was.y, was.z, 0, 0);
            Game.type("tick 1");
        }
    }

    @Test
    void aHardLandingIsAHeroLandingWhoseShockwaveThrowsWhatIsNear() {
        ServerPlayer dev = Wearers.wearing("Dev");
        Vec3 was = dev.position();
        ServerLevel level = dev.serverLevel();
        BlockPos ground = new BlockPos(300, 74, 0);
        // A 9-by-9 stone floor at y 74; the zombie stands on it 2 blocks east of the landing spot.
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) level.setBlock(ground.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
        LivingEntity near = EntityType.ZOMBIE.create(level);
        near.moveTo(302.5, 75, 0.5, 0, 0);
        level.addFreshEntity(near);
        try {
            Game.type("tick 20");
            // Falling from 25 blocks up with the ring lit, as the client's moves bring it down.
            dev.teleportTo(level, 300.5, 100, 0.5, 0, 0);
            List<?> sent = Wearers.sent(dev, () -> Game.type("tick 40"));
            assertTrue(sent.stream().anyMatch(p -> p instanceof FxPayload fx && fx.kind() == LightFx.Kind.HERO_LANDING), sent.toString());
            // The zombie must end up more than 0.1 block east of where it started, away from the
            // landing.
            assertTrue(near.getX() > 302.6, "pushed away: " + near.position());
        } finally {
            near.discard();
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) level.setBlock(ground.offset(x, 0, z), Blocks.AIR.defaultBlockState(), 3);
            Wearers.tidy(dev);
            dev.teleportTo(level, was.x, was.y, was.z, 0, 0);
            Game.type("tick 1");
        }
    }

    @Test
    void aWalkersTooQuickMoveIsPutBackWhileAFliersFastFlightIsLetThrough() {
        ServerPlayer walker = Game.player("Walker");
        ServerPlayer flier = flying("Flier", 600.5, 90, 0.5);
        try {
            walker.teleportTo(610.5, 70, 0.5);
            Game.type("as Walker");
            Game.type("move 0 0 12");
            // The walker's 12-block move is refused, so z stays at 0.5.
            assertEquals(0.5, walker.getZ());
            Wearers.send(flier, new FlightGearPayload(FlightLimits.topGear()));
            Game.type("as Flier");
            Game.type("move 0 0 12");
            // At top gear the flier's same 12-block move is taken in full, from z 0.5 to 12.5.
            assertEquals(12.5, flier.getZ());
        } finally {
            Wearers.tidy(flier);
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
            // Water is placed only at the eye block, enough to put the head under water.
            player.serverLevel().setBlock(eyes, Blocks.WATER.defaultBlockState(), 3);
            float before = state.energy();
            Game.type("tick 40");
            // After 40 ticks the air supply must still be full, and the ring must have paid for it
            // in energy.
            assertEquals(player.getMaxAirSupply(), player.getAirSupply());
            assertTrue(state.energy() < before, "breathing costs charge");
            // Reentry heat is Cosmonautics' burning; plain fire passes through to the body.
            float health = player.getHealth();
            before = state.energy();
            player.hurt(player.damageSources().onFire(), 2f);
            assertEquals(health - 2f, player.getHealth(), 0.01f);
            // Plain fire deals its full 2 points and the energy stays the same.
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
            // Five ticks after a cruise of 5 toward +z is asked, the player must not have moved
            // and must not be cruising.
            assertEquals(at, player.position());
            assertFalse(SpaceFlight.cruising(player));
        } finally {
            Wearers.tidy(player);
        }
    }
}
