package io.github.priteto.createlanterns.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.ring.RingService;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

/** A frame over a looked-at battery part, with a lit ring for goggles, shows Create's goggle tooltip with the mod's readout. */
class GoggleReadoutsTest {

    @Test
    void aLitRingOnABatteryPartReadsTheCentralBattery() {
        ServerPlayer dev = Game.player("Dev");
        double x = dev.getX(), y = dev.getY(), z = dev.getZ();
        dev.teleportTo(dev.serverLevel(), 3800.5, 65, 0.5, 0, 0);
        dev.serverLevel().setBlock(new BlockPos(3800, 64, 0), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
        Minecraft mc = Minecraft.getInstance();
        BlockPos core = new BlockPos(3800, 66, 3);
        try {
            Game.type("/createlanterns battery spawn green");
            RingService.bestow(dev, new ItemStack(GLItems.POWER_RING.get()));
            Game.type("tick 20");
            // The client's copy of the blocks around the battery, as the chunk data would bring it.
            ServerLevel level = dev.serverLevel();
            for (BlockPos at : BlockPos.betweenClosed(core.offset(-3, -2, -3), core.offset(3, 12, 3))) {
                mc.level.setBlock(at, level.getBlockState(at), 3);
                BlockEntity server = level.getBlockEntity(at), client = mc.level.getBlockEntity(at);
                if (server != null && client != null) client.loadWithComponents(server.saveWithFullMetadata(level.registryAccess()), level.registryAccess());
            }
            Game.type("look 0 20");
            String frame = Game.type("frame");
            assertTrue(frame.contains("Central Power Battery") && frame.contains("Charge"), frame);
        } finally {
            RingService.pullOff(dev, true);
            dev.serverLevel().setBlock(new BlockPos(3800, 64, 0), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            dev.teleportTo(dev.serverLevel(), x, y, z, 0, 0);
            Game.type("tick 1");
        }
    }
}
