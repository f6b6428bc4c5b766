/*
 * Builds central power batteries by command and checks four things. They form from their parts,
 * fall apart and give the parts back when broken, and form again when a medium battery's window is
 * put back. In reach, they charge lanterns, worn rings and blaze burners and turn their shaft. An
 * unknown size is refused. builder makes an operator facing south at the given x, so each test
 * works on its own ground and can compute positions from it. Each test ends by switching the actor
 * back to Dev.
 */
package io.github.priteto.createlanterns.central;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.battery.PowerBatteryBlockEntity;
import io.github.priteto.createlanterns.ring.RingService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class CentralBatteryTest {

    /** An operator of this test's own, standing at x facing south, so the core of a small battery is at (x, 66, 3). */
    private static ServerPlayer builder(String name, int x) {
        ServerPlayer player = Game.player(name);
        Game.server().getPlayerList().op(player.getGameProfile(), 4);
        player.moveTo(x + 0.5, 65, 0.5, 0, 0);
        Game.type("as " + name);
        return player;
    }

    @Test
    void formsFromItsPartsAndRestoresThemWhenBroken() {
        ServerPlayer player = builder("Cora", 3000);
        ServerLevel level = player.serverLevel();
        BlockPos core = new BlockPos(3000, 66, 3);
        // One block up and one block diagonally out from the core, a spot that must be a battery
        // part while the battery is formed.
        BlockPos pillar = core.offset(1, 1, 1);
        try {
            assertTrue(Game.type("/createlanterns battery spawn green").contains("Built a Small Green Central Power Battery at 3000, 66, 3"));
            // The battery needs a tick pass to form after being built.
            Game.type("tick 20");
            PowerCoreBlockEntity battery = (PowerCoreBlockEntity) level.getBlockEntity(core);
            assertTrue(battery.formed());
            assertTrue(level.getBlockState(pillar).getBlock() instanceof CentralBatteryPartBlock);

            // A part broken: the battery falls apart and every other part is itself again.
            assertTrue(Game.type("break 3001 66 4").contains("break: true"));
            Game.type("tick 20");
            assertFalse(battery.formed());
            // The untouched part goes back to being a plain emerald block.
            assertTrue(level.getBlockState(pillar).is(Blocks.EMERALD_BLOCK));

            // Built again and its core broken: the parts and the tank come back.
            Game.type("/createlanterns battery spawn green");
            Game.type("tick 20");
            assertTrue(level.getBlockState(pillar).getBlock() instanceof CentralBatteryPartBlock);
            Game.type("break 3000 66 3");
            // This is checked with no tick in between, so breaking the core restores its parts at
            // once.
            assertTrue(level.getBlockState(pillar).is(Blocks.EMERALD_BLOCK));
            assertTrue(level.getBlockState(CentralBattery.tankAt(core)).is(AllBlocks.FLUID_TANK.get()));
        } finally {
            Game.type("as Dev");
        }
    }

    @Test
    void aMediumBatteryFormsAgainWhenABrokenWindowIsPutBack() {
        ServerPlayer player = builder("Mira", 3800);
        ServerLevel level = player.serverLevel();
        try {
            Game.type("/createlanterns battery spawn green medium");
            Game.type("tick 20");
            // A medium battery's core is at z 7 rather than z 3.
            PowerCoreBlockEntity battery = (PowerCoreBlockEntity) level.getBlockEntity(new BlockPos(3800, 66, 7));
            assertTrue(battery.formed());
            Game.type("break 3805 67 7");
            Game.type("tick 20");
            assertFalse(battery.formed());

            // Its tanks came back as single blocks, and join again on their first tick.
            Game.type("hold minecraft:glass");
            Game.type("useon 3805 66 7");
            // 40 ticks give the tanks their first tick to join and the battery time to form again.
            Game.type("tick 40");
            assertTrue(battery.formed());
        } finally {
            Game.type("hold minecraft:air");
            // The core is broken to clear the battery away.
            Game.type("break 3800 66 7");
            Game.type("as Dev");
        }
    }

    @Test
    void chargesLanternsRingsAndBurnersInReachAndTurnsItsShaft() {
        ServerPlayer player = builder("Volta", 3400);
        ServerLevel level = player.serverLevel();
        BlockPos core = new BlockPos(3400, 66, 3);
        try {
            Game.type("/createlanterns spectrum Volta green 1000");
            Game.type("hold createlanterns:power_ring");
            Game.type("use");
            // Energy and reservoir are emptied, so any amount above zero later can only have come
            // from the battery.
            RingService.worn(player).setEnergy(0);
            Game.type("hold createlanterns:power_battery");
            Game.type("useon 3403 64 0");
            PowerBatteryBlockEntity lantern = (PowerBatteryBlockEntity) level.getBlockEntity(new BlockPos(3403, 64, 0));
            lantern.setReservoir(0);
            // The burner is at x 3397 and the lantern at x 3403, each three blocks from the core's
            // x, on either side.
            BlockPos burnerAt = new BlockPos(3397, 64, 0);
            level.setBlock(burnerAt, AllBlocks.BLAZE_BURNER.getDefaultState(), 3);
            Game.type("hold minecraft:air");

            Game.type("/createlanterns battery spawn green");
            Game.type("tick 41");
            PowerCoreBlockEntity battery = (PowerCoreBlockEntity) level.getBlockEntity(core);
            assertTrue(lantern.reservoir() > 0, "lantern " + lantern.reservoir());
            assertTrue(RingService.worn(player).energy() > 0);
            // Remaining burn time must be within 20 ticks of BURNER_FUEL_TICKS, allowing for
            // burning between the refuel and this read.
            assertEquals(PowerCoreBlockEntity.BURNER_FUEL_TICKS, ((BlazeBurnerBlockEntity) level.getBlockEntity(burnerAt)).getRemainingBurnTime(), 20);
            assertTrue(battery.getSpeed() != 0);

            // What the goggles show of it.
            List<Component> goggles = new ArrayList<>();
            battery.addToGoggleTooltip(goggles, false);
            String shown = String.join("\n", goggles.stream().map(Component::getString).toList());
            // The tooltip must count exactly 1 lantern and 1 ring being charged.
            assertTrue(shown.contains("Built") && shown.contains("Charging 1 Lanterns and 1 rings"), shown);
        } finally {
            // The core is broken to clear the battery away.
            Game.type("break 3400 66 3");
            Game.type("as Dev");
        }
    }

    @Test
    void refusesAnUnknownSize() {
        // Reuses Cora at x 3000; nothing is built, since the size is refused.
        builder("Cora", 3000);
        try {
            String out = Game.type("/createlanterns battery spawn green huge");
            assertTrue(out.contains("[Cora] chat: There is no battery size called huge"), out);
        } finally {
            Game.type("as Dev");
        }
    }
}
