/*
 * Tests that a lantern is kept by whoever placed it. Another player's break is refused with an
 * action-bar message naming the keeper, and the block stays. The keeper's own break succeeds with
 * no action bar and leaves them carrying it.
 */
package io.github.priteto.createlanterns.battery;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class LanternKeeperTest {

    @Test
    void anotherPlayerIsToldWhoKeepsTheLanternAndCannotBreakIt() {
        ServerPlayer keeper = CarriedLanternTest.at("Kip", 4800);
        // Both players stand at the same x so the lantern is within reach of each.
        CarriedLanternTest.at("Nab", 4800);
        try {
            Game.type("as Kip");
            Game.type("hold createlanterns:power_battery");
            Game.type("useon 4802 64 0");
            Game.type("hold minecraft:air");
            Game.type("as Nab");
            String refused = Game.type("break 4802 64 0");
            assertTrue(refused.contains("break: false"), refused);
            assertTrue(refused.contains("[Nab] action bar: This Lantern is kept by Kip"), refused);
            assertTrue(keeper.level().getBlockState(new BlockPos(4802, 64, 0)).getBlock() instanceof PowerBatteryBlock);

            Game.type("as Kip");
            String taken = Game.type("break 4802 64 0");
            assertTrue(taken.contains("break: true"), taken);
            // No action bar at all for the keeper shows that the refusal message is only for
            // others.
            assertFalse(taken.contains("action bar"), taken);
            assertTrue(CarriedLantern.carrying(keeper));
        } finally {
            Game.type("as Dev");
        }
    }
}
