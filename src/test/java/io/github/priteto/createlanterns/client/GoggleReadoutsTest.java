/*
 * Builds a stone floor at x 9100 and puts Dev on it, then spawns a green battery by command. It
 * gives Dev Create's goggles in slot 5 and renders a frame, whose text must hold four readout
 * lines of the formed core. The finally block undoes each step in turn: goggles, game mode, floor
 * block and Dev's position.
 */
package io.github.priteto.createlanterns.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A frame over a formed battery's core, with Create's goggles on the head, shows the core's formed readout. */
class GoggleReadoutsTest {

    @Test
    void gogglesOnAFormedBatteryCoreReadItsFormedLines() {
        ServerPlayer dev = Game.player("Dev");
        // Dev's position is saved so finally can return him there.
        Vec3 was = dev.position();
        BlockPos ground = new BlockPos(9100, 64, 0);
        dev.serverLevel().setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        dev.teleportTo(dev.serverLevel(), 9100.5, 65, 0.5, 0, 0);
        try {
            Game.type("/createlanterns battery spawn green");
            // Twenty ticks pass between spawning the battery and reading its readout.
            Game.type("tick 20");
            Game.type("gamemode creative");
            Game.type("creativeslot 5 create:goggles");
            Game.type("look 0 10");
            String frame = Game.type("frame");
            // Each line is checked on its own, and the whole frame is printed on failure.
            for (String line : new String[] {"[frame]      ✔ Built", "[frame]      Size: Small", "[frame]      Charge: 100%", "[frame]      ✔ Drive: 64 RPM"}) {
                assertTrue(frame.contains(line), frame);
            }
        } finally {
            Game.type("creativeslot 5 minecraft:air");
            Game.type("gamemode survival");
            dev.serverLevel().setBlock(ground, Blocks.AIR.defaultBlockState(), 3);
            dev.teleportTo(dev.serverLevel(), was.x, was.y, was.z, 0, 0);
            Game.type("tick 1");
        }
    }
}
