/*
 * Tests the green ring's grip and ride through typed keys against Sable sub-levels. One test
 * builds a two-block stone construct ahead of the player, then grips it, reaches it out, pins it,
 * frees it and hurls it. The other designs a deck underfoot through the construct wheel, walks
 * onto it and rides it with the grip key. The body field carries the construct's id to clear.
 * There, any grip is released, two ticks pass, and the sub-level is removed if it still exists.
 */
package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.construct.ConstructService;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sable bodies in the grip, and riding one's own construct from underfoot. */
class RideTest {

    private ServerPlayer dev;
    private ServerLevel level;
    /**
     * Set by construct or by the ride test, and read only in clear to find the sub-level to
     * remove.
     */
    private UUID body;

    @BeforeEach
    void stage() {
        dev = Stage.set();
        level = dev.serverLevel();
    }

    @AfterEach
    void clear() {
        // Pressing grip while something is held lets it go, so the body is released before its
        // sub-level is removed.
        if (RingGrip.held(dev).isPresent()) Game.type("key grip");
        Game.type("tick 2");
        SubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(body);
        if (sub != null) SubLevelContainer.getContainer(level).removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        Stage.strike();
    }

    /**
     * Sets stone at each position with flag 3, assembles those blocks into a design owned by the
     * player in slot 0, then sets designing to false. orElseThrow fails the test if assembly
     * yields no id.
     */
    private UUID construct(List<BlockPos> at) {
        for (BlockPos pos : at) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        UUID id = SableConstructs.assembleDesign(level, at, dev.getUUID(), 0).orElseThrow();
        SableConstructs.setDesigning(level, id, false);
        body = id;
        return id;
    }

    /** A body ahead is taken, reached out, pinned and let go; taken again, wound up and hurled along the look. */
    @Test
    void aBodyIsTakenReachedPinnedAndLetGo() {
        RingState state = Stage.wear("green");
        BlockPos ahead = dev.blockPosition().offset(0, 1, 3);
        UUID id = construct(List.of(ahead, ahead.above()));
        float energy = state.energy();
        Game.type("tick 1");
        Game.type("key grip");
        assertEquals(id, RingGrip.held(dev).orElse(null));
        // Taking hold of the body must spend ring energy.
        assertTrue(state.energy() < energy);

        double near = RingGrip.distance(dev);
        // Scrolling by 2 must push the held distance out by more than half a block.
        Game.type("scroll 2");
        assertTrue(RingGrip.distance(dev) > near + 0.5, near + " -> " + RingGrip.distance(dev));

        // The use key turns the held body into a pin, so it is no longer held but is listed in
        // pins.
        Game.type("key use");
        assertFalse(RingGrip.held(dev).isPresent());
        assertTrue(RingGrip.pins(dev).contains(id));

        // Grip is pressed twice here, and afterwards the body must be neither held nor pinned.
        Game.type("key grip");
        Game.type("key grip");
        assertFalse(RingGrip.held(dev).isPresent());
        assertFalse(RingGrip.pins(dev).contains(id));

        SubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(id);
        // The velocity is zeroed first, so the z speed measured later comes from the throw alone.
        sub.linearVelocity().zero();
        Game.type("key grip");
        Game.type("key attack down");
        // Attack is held down for RingGrip.WIND_CHARGE_TICKS ticks before release, the wind-up the
        // hurl needs.
        Game.type("tick " + RingGrip.WIND_CHARGE_TICKS);
        Game.type("key attack up");
        Game.type("tick 1");
        assertFalse(RingGrip.held(dev).isPresent());
        // The body was built on the +z side of the player, so a hurl along the look must show as a
        // z velocity above 1.
        assertTrue(sub.linearVelocity().z() > 1, "hurled ahead: " + sub.linearVelocity());
    }

    /** A deck designed by Dev and finished bears Dev when it steps onto it; the grip key, standing there, rides it; pressed again it lets go. */
    @Test
    void theGripKeyOnYourConstructUnderfootRidesIt() {
        Stage.wear("green");
        BlockPos feet = dev.blockPosition();
        try {
            // Opening the construct wheel, moving the mouse by (0, -40) and closing it picks a
            // wheel option before gold blocks are placed.
            Game.type("key construct_wheel down");
            Game.type("tick 1");
            Game.type("mouse 0 -40");
            Game.type("key construct_wheel up");
            Game.type("hold minecraft:gold_block 2");
            // The gold block is placed one block toward +z from the player's feet, where the
            // player later steps.
            Game.type("useon " + feet.getX() + " " + feet.getY() + " " + (feet.getZ() + 1));
            Game.type("tick 1");
            Game.type("key construct_wheel down");
            Game.type("tick 1");
            // A second pass through the wheel, with a left click and then enter, must leave an
            // active construct in slot 0, read just below.
            Game.type("click left");
            Game.type("key construct_wheel up");
            Game.type("press enter");
            Game.type("tick 1");
            UUID id = body = ConstructService.activeConstruct(dev, 0).orElseThrow();

            // The move of one up and one toward +z must report being on the ground. Ten ticks
            // later the player must stand one block above and south of the start, on the deck.
            assertTrue(Game.type("move 0 1 1").contains("on the ground"));
            Game.type("tick 10");
            assertEquals(feet.above().south(), dev.blockPosition());
            assertTrue(dev.onGround());
            Game.type("key grip");
            assertEquals(id, RingRide.riding(dev));
            Game.type("key grip");
            Game.type("tick 2");
            // Two ticks after the second grip press, the player must no longer be riding this
            // construct.
            assertFalse(id.equals(RingRide.riding(dev)));
        } finally {
            // Releases every construct of the player and empties blueprint slot 0, so the design
            // does not carry over into later tests.
            ConstructService.releaseAll(dev, false);
            RingService.profile(dev).setBlueprint(0, java.util.Optional.empty());
        }
    }
}
