/*
 * Puts a worn ring through the life events of its wearer and checks what the ring keeps and what
 * it loses: a blow, death, respawn, login with bad saved data, leaving and joining, a change of
 * dimension and logout while flying. Each test makes its player, drives the game with typed
 * console commands, and then reads RingService.worn and the RingState it returns. Commands such as
 * "leave" and "respawn" are typed after "as" with the player's name. Every test ends in a finally
 * that hands the player to Wearers.tidy, so the next test starts from a clean wearer.
 */
package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.network.ProfileSyncPayload;
import io.github.priteto.createlanterns.network.RingActionPayload;
import io.github.priteto.createlanterns.registry.GLAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** The worn ring through damage, death, respawn, login, dimension change and logout. */
class RingLifeTest {

    @Test
    void aBlowShakesTheRingAndDeathPutsItOutAndTakesItsShare() {
        ServerPlayer player = Wearers.wearing("Mortal");
        try {
            RingState state = RingService.worn(player);
            // A second of ticks passes before the blow, so the ring has been running when it is
            // struck.
            Game.type("tick 20");
            player.hurt(player.damageSources().generic(), 4f);
            // A blow of 4 lowers resolve from its full value of 1.
            assertTrue(state.resolve() < 1f, "shaken to " + state.resolve());
            float energy = state.energy();
            player.hurt(player.damageSources().generic(), 1000f);
            assertFalse(player.isAlive());
            assertEquals(RingPower.INACTIVE, state.power());
            // Death keeps the share of charge that GLConfig's deathChargeLoss leaves: with 100
            // charge and a loss of 0.25, 75 should remain, within 0.01.
            assertEquals(energy * (1 - GLConfig.SERVER.deathChargeLoss()), state.energy(), 0.01f);
            // Death also sets resolve back to full.
            assertEquals(1f, state.resolve());
        } finally {
            Wearers.tidy(player);
        }
    }

    @Test
    void theRingStaysOnThroughRespawnAndTheProfileIsSentAgain() {
        ServerPlayer player = Wearers.wearing("Reborn");
        // The player dies before the respawn command, so there is something for it to do.
        player.hurt(player.damageSources().generic(), 1000f);
        Game.type("as Reborn");
        try {
            // No single recipient is given to Wearers.sent here, because after the respawn the
            // player is looked up again by name.
            assertTrue(Wearers.sent(null, () -> Game.type("respawn")).stream().anyMatch(p -> p instanceof ProfileSyncPayload));
            player = Game.player("Reborn");
            assertTrue(player.isAlive());
            assertNotNull(RingService.worn(player));
        } finally {
            Wearers.tidy(player);
        }
    }

    @Test
    void loginGivesBackWhatIsNoRing() {
        ServerPlayer player = Game.player("Returner");
        // Saved data that holds a block where the ring goes.
        player.getData(GLAttachments.RING).wear(new ItemStack(Items.GOLD_BLOCK), 0f, 0L);
        Game.type("as Returner");
        // After leaving, Game.player brings the player in again, and that login finds the gold
        // block in the ring's place.
        Game.type("leave");
        player = Game.player("Returner");
        try {
            assertNull(RingService.worn(player));
            assertTrue(player.getInventory().contains(s -> s.is(Items.GOLD_BLOCK)));
        } finally {
            Wearers.tidy(player);
        }
    }

    @Test
    void aBearersRingChargeAndBondComeBackAfterLeavingAndJoining() {
        ServerPlayer player = Wearers.wearing("Homecomer");
        RingState state = RingService.worn(player);
        // Half of capacity is a value the rejoin check can tell apart from an empty or a full
        // ring.
        state.setEnergy(state.capacity() / 2);
        Game.type("as Homecomer");
        Game.type("leave");
        ServerPlayer back = Game.player("Homecomer");
        try {
            RingState again = RingService.worn(back);
            assertNotNull(again);
            assertEquals(state.energy(), again.energy(), 0.01f);
            assertTrue(RingItem.bond(again.ring()).isBearer(back));
        } finally {
            Wearers.tidy(back);
        }
    }

    @Test
    void throughAPortalTheRingIsKeptAndItsProfileSentAgain() {
        ServerPlayer player = Wearers.wearing("Traveller");
        RingState state = RingService.worn(player);
        Game.type("as Traveller");
        try {
            // The same player object is used before and after the portal, so its own sent payloads
            // are watched.
            assertTrue(Wearers.sent(player, () -> Game.type("dimension the_nether")).stream().anyMatch(p -> p instanceof ProfileSyncPayload));
            assertEquals(Level.NETHER, player.level().dimension());
            // The very same RingState goes with the player through the dimension change.
            assertSame(state, RingService.worn(player));
        } finally {
            // The player is sent back to the overworld even if a check fails, so later tests do
            // not start in the Nether.
            Game.type("dimension overworld");
            Wearers.tidy(player);
        }
    }

    @Test
    void logoutLandsAFlyingWearer() {
        ServerPlayer player = Wearers.wearing("Leaver");
        try {
            Game.type("tick 20");
            RingState state = RingService.worn(player);
            // Flight is turned on with the payload a client sends for its toggle.
            Wearers.send(player, new RingActionPayload(RingActionPayload.Action.TOGGLE_FLIGHT));
            assertTrue(state.flying());
            Game.type("as Leaver");
            Game.type("leave");
            // Logging out turns flight off on the state and takes away the player's ability to
            // fly.
            assertFalse(state.flying());
            assertFalse(player.mayFly());
        } finally {
            Wearers.tidy(player);
        }
    }
}
