/*
 * Tests that emotion dust, once used, heightens the user in the dust's colour. While heightened,
 * recorded deeds and willpower training count EmotionDust.times() over for that player, and a
 * plain player with the same setup counts them once. Each step is a typed game command through
 * Game.type, which returns the text the game reported. Every test puts inventories, effects and
 * the active player back to Dev in its finally block, so later tests start from a known state.
 */
package io.github.priteto.createlanterns.dust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.calling.Calling;
import io.github.priteto.createlanterns.calling.Deed;
import io.github.priteto.createlanterns.ring.RingService;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class EmotionDustTest {

    @Test
    void eatenDustHeightensItsLightAndMultipliesItsDeedsAndWill() {
        ServerPlayer eater = Game.player("Duster");
        ServerPlayer plain = Game.player("Plainer");
        // Both players get the same spectrum setting, so the only difference between them is the
        // dust one of them eats.
        Game.type("/createlanterns spectrum Duster green 1000");
        Game.type("/createlanterns spectrum Plainer green 1000");
        try {
            // Plainer puts on its ring first and Duster last, so the last "as" leaves Duster as
            // the acting player for the dust that follows.
            for (String name : new String[] {"Plainer", "Duster"}) {
                Game.type("as " + name);
                Game.type("hold createlanterns:power_ring");
                Game.type("use");
            }
            Game.type("hold createlanterns:green_dust");
            Game.type("use");
            // One tick more than USE_TICKS lets the dust's use run to its end before the output is
            // checked.
            String out = Game.type("tick " + (EmotionDust.USE_TICKS + 1));
            assertTrue(out.contains("[Duster] action bar: You ate the dust. Your Will is heightened."), out);
            assertTrue(EmotionDust.heightened(eater, "green") && !EmotionDust.heightened(eater, "red"));
            assertTrue(eater.getMainHandItem().isEmpty());

            // Gains are compared rather than totals: each player's score is read before the same
            // deed, so the eater's gain must be times() times the plain player's gain, within 0.1.
            float eaterBefore = Calling.ledger(eater).score("green");
            float plainBefore = Calling.ledger(plain).score("green");
            Calling.record(eater, Deed.FACE_THE_DARK);
            Calling.record(plain, Deed.FACE_THE_DARK);
            assertEquals(EmotionDust.times() * (Calling.ledger(plain).score("green") - plainBefore),
                    Calling.ledger(eater).score("green") - eaterBefore, 0.1);

            float will = RingService.profile(eater).willpower();
            // Training by exactly 1.0 makes the expected gains easy to read: times() for the
            // eater, 1.0 for the plain player.
            RingService.train(eater, 1.0F);
            assertEquals(will + EmotionDust.times(), RingService.profile(eater).willpower(), 1e-3);
            float plainWill = RingService.profile(plain).willpower();
            RingService.train(plain, 1.0F);
            assertEquals(plainWill + 1.0F, RingService.profile(plain).willpower(), 1e-3);
        } finally {
            for (ServerPlayer player : new ServerPlayer[] {eater, plain}) {
                RingService.strip(player);
                player.getInventory().clearContent();
                player.removeAllEffects();
            }
            Game.type("as Dev");
        }
    }

    @Test
    void snortedWhenTheSettingSaysSo() {
        ServerPlayer snorter = Game.player("Snorter");
        // Game.setting returns the value it replaced, which the finally block writes back.
        Boolean was = Game.setting("dust.snortIt", true);
        Game.type("as Snorter");
        try {
            Game.type("hold createlanterns:red_dust");
            Game.type("use");
            String out = Game.type("tick " + (EmotionDust.USE_TICKS + 1));
            assertTrue(out.contains("[Snorter] action bar: You snorted the dust."), out);
            assertTrue(EmotionDust.heightened(snorter, "red"));
            // Only the heightened colour is multiplied: red gives times(), while green, which was
            // not eaten, stays at 1.0.
            assertEquals(EmotionDust.times(), EmotionDust.deedTimes(snorter, "red"));
            assertEquals(1.0F, EmotionDust.deedTimes(snorter, "green"));
        } finally {
            Game.setting("dust.snortIt", was);
            snorter.removeAllEffects();
            snorter.getInventory().clearContent();
            Game.type("as Dev");
        }
    }
}
