/*
 * Walks one lantern through its phases with a half-charged green ring. Use starts LINK and marks
 * the ring as charging. LINK gives way to CHARGE, which runs until COMPLETE with the ring full,
 * and COMPLETE falls back to IDLE. A full ring gets FULL. Walking out of reach during a link gives
 * BROKEN and releases the ring. The comparator reading is checked against the block entity's own
 * signal.
 */
package io.github.priteto.createlanterns.battery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.battery.PowerBatteryBlockEntity.Phase;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class PowerBatteryBlockEntityTest {

    @Test
    void usingTheLanternLinksChargesCompletesAndAnswersFullOrBroken() {
        ServerPlayer player = CarriedLanternTest.at("Lux", 4400);
        Game.type("as Dev");
        Game.type("/createlanterns spectrum Lux green 1000");
        Game.type("as Lux");
        try {
            Game.type("hold createlanterns:power_ring");
            Game.type("use");
            RingState ring = RingService.worn(player);
            // Half capacity leaves room to charge, so the ring starts neither empty nor full.
            ring.setEnergy(ring.capacity() / 2);
            Game.type("hold createlanterns:power_battery");
            Game.type("useon 4401 64 0");
            PowerBatteryBlockEntity lantern = (PowerBatteryBlockEntity) player.level().getBlockEntity(new BlockPos(4401, 64, 0));
            Game.type("hold minecraft:air");

            Game.type("useon 4401 64 0");
            assertEquals(Phase.LINK, lantern.phase());
            assertTrue(ring.charging());
            // One tick past LINK_TICKS, so the link time has surely run out.
            Game.type("tick " + (PowerBatteryBlockEntity.LINK_TICKS + 1));
            assertEquals(Phase.CHARGE, lantern.phase());
            // Ticks ten at a time for at most 40 rounds, or 400 ticks, and stops as soon as the
            // phase leaves CHARGE.
            for (int i = 0; i < 40 && lantern.phase() == Phase.CHARGE; i++) Game.type("tick 10");
            assertEquals(Phase.COMPLETE, lantern.phase());
            assertEquals(ring.capacity(), ring.energy(), 0.5f);
            // The lantern gave up some of its reservoir, so it is now below the full LanternCharge
            // capacity.
            assertTrue(lantern.reservoir() < LanternCharge.capacity());
            // What a comparator beside it reads.
            BlockPos at = new BlockPos(4401, 64, 0);
            assertEquals(lantern.comparatorSignal(), player.level().getBlockState(at).getAnalogOutputSignal(player.level(), at));
            assertTrue(lantern.comparatorSignal() > 0);
            Game.type("tick " + PowerBatteryBlockEntity.COMPLETE_TICKS);
            assertEquals(Phase.IDLE, lantern.phase());

            // A full ring is answered, not linked.
            Game.type("useon 4401 64 0");
            assertEquals(Phase.FULL, lantern.phase());
            Game.type("tick " + PowerBatteryBlockEntity.FULL_TICKS);

            // Walking out of reach breaks the link and lets the ring go.
            ring.setEnergy(0);
            Game.type("useon 4401 64 0");
            // Moves the player 39 blocks from the lantern at 4401. One tick then lets the lantern
            // notice the distance.
            player.moveTo(4440.5, 65, 0.5);
            Game.type("tick 1");
            assertEquals(Phase.BROKEN, lantern.phase());
            assertFalse(ring.charging());
        } finally {
            Game.type("as Dev");
        }
    }
}
