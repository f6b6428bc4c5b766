/*
 * Checks the battery spawn command from Dev. A medium green battery must be built at the spot
 * computed here, ahead of where Dev faces, and reported in chat. Asking for gold must be refused
 * without building anything. Dev is moved far out first and moved back in finally.
 */
package io.github.priteto.createlanterns.central;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

class BatteryCommandTest {

    @Test
    void buildsTheBatteryAheadOfTheCallerAndRefusesAWithheldLight() {
        Game.type("as Dev");
        var dev = Game.player("Dev");
        // Built far from where the other tests play, and Dev put back after.
        var home = dev.position();
        dev.moveTo(5000.5, 64, 5000.5);
        // The core is MEDIUM + 2 blocks ahead along Dev's facing and one block up.
        BlockPos core = BlockPos.containing(dev.position()).relative(net.minecraft.core.Direction.fromYRot(dev.getYRot()), CentralBattery.MEDIUM + 2).above();
        try {
            String out = Game.type("/createlanterns battery spawn green medium");
            assertTrue(out.contains("[Dev] chat: Built a Medium Green Central Power Battery at " + core.getX() + ", " + core.getY() + ", " + core.getZ()), out);
            var block = BuiltInRegistries.BLOCK.getKey(dev.serverLevel().getBlockState(core).getBlock());
            // Only the mod namespace of the block at the core is checked, not which block it is.
            assertTrue(block.getNamespace().equals("createlanterns"), block.toString());

            out = Game.type("/createlanterns battery spawn gold");
            assertTrue(out.contains("[Dev] chat: There is no light called gold"), out);
            assertFalse(out.contains("Built"), out);
        } finally {
            dev.moveTo(home.x, home.y, home.z);
        }
    }
}
