/*
 * Measures the ring's upkeep over 20-tick windows. The profile's grown value and the worn ring's
 * energy are read before and after a tick command, first with no build out and then with
 * DesignTest.pillar out. The other two tests turn the constructs setting off through reflection or
 * put a ring on from the hand. Each then checks that the build in slot 0 is gone.
 */
package io.github.priteto.createlanterns.construct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.config.ConstructSettings;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;

import java.lang.reflect.Field;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;

/** The ring tick's upkeep while builds are out: drain, growth, and dismissal where constructs are off. */
class UpkeepTest {

    @Test
    void aBuildOutDrainsTheRingAndGrowsTheAllowanceTwiceAsFast() {
        ServerPlayer keeper = Bearers.dev(4000);
        try {
            RingState state = RingService.worn(keeper);
            // grown is sampled before any build goes out, so the first window gives the idle rate.
            float idle = RingService.profile(keeper).grown();
            Game.type("tick 20");
            float idleGrowth = RingService.profile(keeper).grown() - idle;
            // Idle growth must be positive, or the doubled comparison below would pass trivially
            // at zero.
            assertTrue(idleGrowth > 0, "no growth");
            RingService.profile(keeper).setBlueprint(0, Optional.of(DesignTest.pillar()));
            Bearers.wheel(0);
            float energy = state.energy();
            float out = RingService.profile(keeper).grown();
            Game.type("tick 20");
            float outGrowth = RingService.profile(keeper).grown() - out;
            assertTrue(state.energy() < energy, "no upkeep drained");
            // Growth with a build out must be twice the idle growth within one percent; 0.1 idle
            // over 20 ticks expects 0.2 plus or minus 0.001.
            assertEquals(2 * idleGrowth, outGrowth, idleGrowth * 0.01f);
        } finally {
            RingService.profile(keeper).setBlueprint(0, Optional.empty());
            Bearers.tidy(keeper);
        }
    }

    @Test
    void buildsOutAreDismissedWhenConstructsAreTurnedOff() throws Exception {
        ServerPlayer keeper = Bearers.dev(4100);
        // The enabled value is reached through reflection on ConstructSettings so it can be set
        // directly while the game runs.
        Field field = ConstructSettings.class.getDeclaredField("enabled");
        field.setAccessible(true);
        ModConfigSpec.BooleanValue enabled = (ModConfigSpec.BooleanValue) field.get(GLConfig.SERVER.constructs());
        try {
            RingService.profile(keeper).setBlueprint(0, Optional.of(DesignTest.pillar()));
            Bearers.wheel(0);
            assertTrue(ConstructService.activeConstruct(keeper, 0).isPresent());
            // Once the setting is off, twenty ticks must be enough for the ring tick to dismiss
            // the build.
            enabled.set(false);
            Game.type("tick 20");
            assertTrue(ConstructService.activeConstruct(keeper, 0).isEmpty());
        } finally {
            // The setting goes back on in finally so later tests can summon even if this one
            // fails.
            enabled.set(true);
            RingService.profile(keeper).setBlueprint(0, Optional.empty());
            Bearers.tidy(keeper);
        }
    }

    @Test
    void buildsOutAreReleasedWhenAnotherRingIsPutOnFromTheHand() {
        ServerPlayer keeper = Bearers.dev(4200);
        try {
            RingService.profile(keeper).setBlueprint(0, Optional.of(DesignTest.pillar()));
            Bearers.wheel(0);
            assertTrue(ConstructService.activeConstruct(keeper, 0).isPresent());
            // A ring bound to the bearer goes on from the hand without a trial.
            keeper.setItemInHand(InteractionHand.MAIN_HAND, RingService.worn(keeper).ring().copy());
            // Using a copy of the worn ring's stack from the hand puts it on in place of the worn
            // one, which must release slot 0's build.
            Game.type("use");
            assertTrue(ConstructService.activeConstruct(keeper, 0).isEmpty());
        } finally {
            Bearers.tidy(keeper);
        }
    }
}
