/*
 * Fills a player's inventory with one ring of each rainbow light that Lights.on reports as on. A
 * power battery is placed and then used with an empty hand, which must unite the rings: the white
 * ring is worn and no rainbow ring is carried any more. The placed lantern is removed and the
 * actor reset in finally.
 */
package io.github.priteto.createlanterns.calling;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.config.Lights;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.RingService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class UnionTest {

    @Test
    void everyRainbowRingAtALanternBecomesWhite() {
        ServerPlayer uniter = Game.player("Uniter");
        uniter.moveTo(1600, 65, 0);
        for (var band : GLRegistries.RAINBOW_LIGHTS) {
            // Lights that are off get no ring, so the union here is expected with only the lights
            // that are on.
            if (Lights.on(band.get())) uniter.getInventory().add(new ItemStack(Calling.ring(band.get())));
        }
        Game.type("as Uniter");
        try {
            Game.type("hold createlanterns:power_battery");
            // This use places the power battery at (1602, 64, 0), the spot used with an empty hand
            // below and cleared in finally.
            Game.type("useon 1602 64 0");
            Game.type("hold minecraft:air");
            String out = Game.type("useon 1602 64 0");
            assertTrue(out.contains("[Uniter] chat: The lights of the spectrum are united in you."), out);
            assertSame(Calling.ring(GLRegistries.WHITE.get()), RingService.worn(uniter).ring().getItem());
            // Every rainbow light is checked, including those that were off and never had a ring.
            for (var band : GLRegistries.RAINBOW_LIGHTS) assertNull(Worthiness.carried(uniter, band.get()));
        } finally {
            uniter.level().setBlockAndUpdate(new BlockPos(1602, 64, 0), Blocks.AIR.defaultBlockState());
            Game.type("as Dev");
        }
    }
}
