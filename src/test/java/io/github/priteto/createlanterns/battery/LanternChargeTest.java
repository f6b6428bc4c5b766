/*
 * Tests that a lantern's stored charge goes with it. A reservoir set on the placed block is read
 * back from the carried stack and shown in its tooltip. The same amount is then found in the block
 * again once it is set down.
 */
package io.github.priteto.createlanterns.battery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;

class LanternChargeTest {

    @Test
    void theChargeGoesWithTheLanternWhenItIsTakenAndSetDown() {
        ServerPlayer player = CarriedLanternTest.at("Amp", 5200);
        ServerLevel level = player.serverLevel();
        try {
            Game.type("hold createlanterns:power_battery");
            Game.type("useon 5202 64 0");
            ((PowerBatteryBlockEntity) level.getBlockEntity(new BlockPos(5202, 64, 0))).setReservoir(321);
            Game.type("hold minecraft:air");
            Game.type("break 5202 64 0");
            assertEquals(321f, LanternCharge.of(CarriedLantern.lantern(player)), 0.01f);
            // Joins the tooltip lines into one string so that contains can find the number in any
            // of them.
            String tooltip = CarriedLantern.lantern(player).getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.Default.NORMAL)
                    .stream().map(Component::getString).toList().toString();
            assertTrue(tooltip.contains("321"), tooltip);

            Game.type("sneak on");
            Game.type("useon 5203 63 2");
            assertEquals(321f, ((PowerBatteryBlockEntity) level.getBlockEntity(new BlockPos(5203, 63, 2))).reservoir(), 0.01f);
        } finally {
            Game.type("sneak off");
            Game.type("as Dev");
        }
    }
}
