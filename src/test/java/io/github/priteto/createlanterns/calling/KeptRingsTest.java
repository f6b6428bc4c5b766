/*
 * Checks two things that keep violet from calling a player whose score and back-dated beat would
 * otherwise bring a seeker: carrying the violet ring, and the ring census having reached its
 * configured most. The first is checked on its own. The ring is then removed and the census limit
 * set to the current total before a second tick is run. Once the limit and census entry are put
 * back, one more tick must send a seeker.
 */
package io.github.priteto.createlanterns.calling;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLRegistries;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class KeptRingsTest {

    @Test
    void aKeptRingOrAFullCensusKeepsALightFromCalling() {
        ServerPlayer keeper = Game.player("Keeper");
        keeper.moveTo(2100, 65, 0);
        Ledger ledger = Calling.ledger(keeper);
        ledger.set("violet", 500f);
        // Beat 2 is dated one story length back, so only the kept ring or the census can be
        // holding violet back.
        ledger.reachBeat("violet", 2, keeper.level().getGameTime() - GLConfig.SERVER.storyTicks());
        Item ring = Calling.ring(GLRegistries.VIOLET.get());
        keeper.getInventory().add(new ItemStack(ring));
        Game.type("tick 20");
        assertNull(Calling.findSeeker(keeper));

        // Every stack of the violet ring is removed from the main inventory, leaving other stacks
        // as they are.
        keeper.getInventory().items.replaceAll(stack -> stack.is(ring) ? ItemStack.EMPTY : stack);
        ledger.kept("violet", Long.MIN_VALUE);
        RingCensus.made(Game.server(), GLRegistries.VIOLET.get());
        // The limit is set to the census total after the made call, so the census is exactly full.
        // Game.setting returns the earlier value, which finally restores.
        int most = Game.setting("calling.mostRings", RingCensus.get(Game.server()).total());
        try {
            Game.type("tick 20");
            assertNull(Calling.findSeeker(keeper));
        } finally {
            Game.setting("calling.mostRings", most);
            // gone undoes the made call above, so the census holds what it held before the test.
            RingCensus.gone(Game.server(), GLRegistries.VIOLET.get());
        }
        Game.type("tick 20");
        RingSeeker seeker = Calling.findSeeker(keeper);
        assertNotNull(seeker);
        seeker.discard();
    }
}
