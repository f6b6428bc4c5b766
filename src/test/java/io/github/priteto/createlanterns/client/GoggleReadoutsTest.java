package io.github.priteto.createlanterns.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.ring.RingService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A frame over a looked-at battery part, with a lit ring for goggles, shows Create's goggle tooltip with the mod's readout. */
class GoggleReadoutsTest {

    @Test
    void aLitRingOnABatteryPartReadsTheCentralBattery() {
        ServerPlayer dev = Game.player("Dev");
        Vec3 was = dev.position();
        BlockPos ground = new BlockPos(9100, 64, 0);
        dev.serverLevel().setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        dev.teleportTo(dev.serverLevel(), 9100.5, 65, 0.5, 0, 0);
        try {
            Game.type("/createlanterns battery spawn green");
            RingService.bestow(dev, new ItemStack(GLItems.POWER_RING.get()));
            Game.type("tick 20");
            Game.type("look 0 20");
            String frame = Game.type("frame");
            assertTrue(frame.contains("Central Power Battery") && frame.contains("Charge"), frame);
        } finally {
            RingService.pullOff(dev, true);
            dev.serverLevel().setBlock(ground, Blocks.AIR.defaultBlockState(), 3);
            dev.teleportTo(dev.serverLevel(), was.x, was.y, was.z, 0, 0);
            Game.type("tick 1");
        }
    }
}
