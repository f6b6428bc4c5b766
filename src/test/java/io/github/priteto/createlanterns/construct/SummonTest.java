/*
 * Summons DesignTest.pillar from the wheel and checks its block count and energy cost. It then
 * dismisses the build and waits out its fade. The second test fills slots one past the limit that
 * ConstructService.maxActive gives. A second Bearers.wheel call on the same slot dismisses the
 * build instead of summoning another.
 */
package io.github.priteto.createlanterns.construct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.ring.RingService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A slot's blueprint summoned from the construct wheel as a build for its form cost, and dismissed, fading out. */
class SummonTest {

    @Test
    void aSummonedBuildStandsForItsCostAndADismissedOneFadesAway() {
        ServerPlayer caller = Bearers.dev(3000);
        try {
            RingService.profile(caller).setBlueprint(0, Optional.of(DesignTest.pillar()));
            float before = RingService.worn(caller).energy();
            Bearers.wheel(0);
            UUID built = ConstructService.activeConstruct(caller, 0).orElseThrow();
            assertEquals(2, SableConstructs.blockCount(caller.serverLevel(), built));
            // More than half a unit of energy must have gone, so a summon is never free or nearly
            // so.
            assertTrue(RingService.worn(caller).energy() < before - 0.5f);

            Bearers.wheel(0);
            // Right after dismissal the build is dissolving but its sub-level still exists, so the
            // fade takes time instead of happening at once.
            assertTrue(SableConstructs.dissolving(built));
            assertNotNull(SableConstructs.subLevel(caller.serverLevel(), built));
            // Two ticks beyond lightTicks(2) let the whole fade finish before checking the build
            // is gone.
            Game.type("tick " + (SableConstructs.lightTicks(2) + 2));
            assertFalse(SableConstructs.exists(caller.serverLevel(), built));
        } finally {
            RingService.profile(caller).setBlueprint(0, Optional.empty());
            Bearers.tidy(caller);
        }
    }

    @Test
    void noMoreBuildsGoOutThanTheWillAllows() {
        ServerPlayer many = Bearers.dev(3100);
        try {
            // The limit comes from the profile's willpower, not from a fixed count.
            int most = ConstructService.maxActive(RingService.profile(many).willpower());
            // The loop runs most + 1 times; with a limit of 3 it fills slots 0 to 3, so the last
            // summon is one past the limit.
            for (int slot = 0; slot <= most; slot++) {
                RingService.profile(many).setBlueprint(slot, Optional.of(DesignTest.pillar()));
                // Each build is summoned ten blocks further along x, giving it its own spot.
                many.teleportTo(many.serverLevel(), many.getX() + 10, 65, 0.5, 0, 0);
                Bearers.wheel(slot);
            }
            assertTrue(ConstructService.activeConstruct(many, most - 1).isPresent());
            assertTrue(ConstructService.activeConstruct(many, most).isEmpty());
        } finally {
            // Slots 0 to 7 are cleared whatever limit was reached.
            for (int slot = 0; slot < 8; slot++) RingService.profile(many).setBlueprint(slot, Optional.empty());
            Bearers.tidy(many);
        }
    }
}
