package io.github.priteto.createlanterns.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllItems;
import com.simibubi.create.content.equipment.goggles.GoggleOverlayRenderer;

import io.github.priteto.createlanterns.Game;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The goggle tooltip, as Create builds it each frame over the looked-at block, carries the mod's readouts. */
class GoggleReadoutsTest {

    @Test
    void gogglesOnABatteryPartReadTheCentralBattery() {
        ServerPlayer player = Game.player("Seer");
        Game.server().getPlayerList().op(player.getGameProfile(), 4);
        player.moveTo(3800.5, 65, 0.5, 0, 0);
        Game.type("as Seer");
        Minecraft mc = Minecraft.getInstance();
        BlockPos core = new BlockPos(3800, 66, 3);
        try {
            Game.type("/createlanterns battery spawn green");
            Game.type("tick 20");
            // The client's copy of the blocks around the battery, as the chunk data would bring it.
            ServerLevel level = player.serverLevel();
            for (BlockPos at : BlockPos.betweenClosed(core.offset(-3, -2, -3), core.offset(3, 12, 3))) {
                mc.level.setBlock(at, level.getBlockState(at), 3);
                BlockEntity server = level.getBlockEntity(at), client = mc.level.getBlockEntity(at);
                if (server != null && client != null) client.loadWithComponents(server.saveWithFullMetadata(level.registryAccess()), level.registryAccess());
            }
            BlockPos pillar = core.offset(1, 1, 1);
            mc.hitResult = new BlockHitResult(Vec3.atCenterOf(pillar), net.minecraft.core.Direction.NORTH, pillar, false);
            mc.player.setItemSlot(EquipmentSlot.HEAD, AllItems.GOGGLES.asStack());
            GoggleOverlayRenderer.renderOverlay(new GuiGraphics(mc, mc.renderBuffers()), DeltaTracker.ONE);
            String shown = GoggleOverlayRenderer.lastTooltip.stream().map(line -> line.getString()).toList().toString();
            assertTrue(shown.contains("Central Power Battery") && shown.contains("Charge"), shown);
        } finally {
            mc.player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            mc.hitResult = null;
            Game.type("as Dev");
        }
    }
}
