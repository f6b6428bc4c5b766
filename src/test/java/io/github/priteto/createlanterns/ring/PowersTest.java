package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.network.PowerChoicePayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Powers as a player asks for them: the choice clicked on the ability wheel, then the power key. */
class PowersTest {

    private ServerPlayer dev;

    @BeforeEach
    void stage() {
        dev = Stage.set();
    }

    @AfterEach
    void clear() {
        Stage.strike();
    }

    /** Every ability of the light casts on its choice and key: the energy goes and the slot cools down. */
    @ParameterizedTest
    @ValueSource(strings = {"red", "orange", "yellow", "green", "blue", "indigo", "violet", "black", "white",
            "xbox", "playstation", "steam", "whatsapp", "miku"})
    void everyAbilityOfALightCasts(String light) {
        RingState state = Stage.wear(light);
        List<String> failed = new ArrayList<>();
        for (Ability ability : Abilities.of(light)) {
            if (List.of("orange.hoard", "xbox.quick_resume", "steam.refund", "indigo.solace").contains(ability.key())) continue;
            // The last cast's delayed work (rising spears) is done; then a foe straight ahead, a hurt friend to the side (rescued, gathered).
            Game.type("tick 10");
            Stage.set();
            Stage.mob(EntityType.ZOMBIE, 0, 3);
            Stage.mob(EntityType.IRON_GOLEM, -4, 1).setHealth(10);
            if (!cast(state, ability)) failed.add(ability.key());
        }
        assertEquals(List.of(), failed);
    }

    /** Solace mends the friend looked at, never a foe. */
    @Test
    void solaceMendsTheFriendLookedAt() {
        RingState state = Stage.wear("indigo");
        LivingEntity zombie = Stage.mob(EntityType.ZOMBIE, 0, 3);
        zombie.setHealth(5);
        assertFalse(cast(state, Abilities.find("indigo", "solace")));
        zombie.discard();
        LivingEntity golem = Stage.mob(EntityType.IRON_GOLEM, 0, 4);
        golem.setHealth(10);
        assertTrue(cast(state, Abilities.find("indigo", "solace")));
        assertTrue(golem.getHealth() > 10);
    }

    /** Powers that work from what came before: kills kept (hoard), the way back (quick resume), a loss (refund). */
    @Test
    void powersThatRecallThePast() {
        RingState state = Stage.wear("orange");
        assertFalse(cast(state, Abilities.find("orange", "hoard")));
        LivingEntity zombie = Stage.mob(EntityType.ZOMBIE, 2, 3);
        zombie.hurt(dev.damageSources().playerAttack(dev), 1000);
        assertTrue(cast(state, Abilities.find("orange", "hoard")));

        state = Stage.wear("xbox");
        Game.type("tick 120");
        dev.teleportTo(dev.getX() + 6, dev.getY(), dev.getZ());
        double away = dev.getX();
        assertTrue(cast(state, Abilities.find("xbox", "quick_resume")));
        assertTrue(dev.getX() < away - 2, "taken back");

        state = Stage.wear("steam");
        Game.type("tick 20");
        assertFalse(cast(state, Abilities.find("steam", "refund")));
        dev.setHealth(4);
        assertTrue(cast(state, Abilities.find("steam", "refund")));
        assertTrue(dev.getHealth() > 4);
    }

    /** Gold and ultraviolet are not sold: no ring goes on and no choice of theirs is taken. */
    @Test
    void goldAndUltravioletAreRefused() {
        for (String light : List.of("gold", "ultraviolet")) {
            assertEquals(RingService.Outcome.REFUSED, RingService.bestow(dev, Stage.ring(light)).outcome());
            assertNull(RingService.worn(dev));
        }
        RingState state = Stage.wear("red");
        PacketDistributor.sendToServer(new PowerChoicePayload("gold", "rapture"));
        assertFalse("gold".equals(state.chosen()));
    }

    /** The gate: a cooling slot, too little energy and an ultimate without resolve all fizzle, spending nothing. */
    @Test
    void aCastIsRefusedUntilTheSlotCoolsWithEnoughEnergyAndResolve() {
        RingState state = Stage.wear("white");
        Ability life = Abilities.find("white", "life");
        assertTrue(cast(state, life));
        float left = state.energy();
        long ready = state.readyAt(life.readyKey());
        press(life);
        assertEquals(left, state.energy());
        assertEquals(ready, state.readyAt(life.readyKey()));

        Ability purge = Abilities.find("white", "purge");
        state.setReadyAt(purge.readyKey(), 0, dev.level().getGameTime());
        state.setEnergy(1);
        press(purge);
        assertEquals(0L, state.readyAt(purge.readyKey()));

        Ability day = Abilities.find("white", "day");
        state.setReadyAt(day.readyKey(), 0, dev.level().getGameTime());
        state.setEnergy(state.capacity());
        state.setResolve(0);
        press(day);
        assertEquals(0L, state.readyAt(day.readyKey()));
    }

    /** Devotion: a wielder who cannot be hurt (creative) pays no share, so the kept friend takes the whole blow. */
    @Test
    void aDevotedWielderWhoCannotBeHurtSharesNothing() {
        RingState state = Stage.wear("violet");
        assertTrue(cast(state, Abilities.find("violet", "devotion")));
        LivingEntity golem = Stage.mob(EntityType.IRON_GOLEM, -4, 1);
        Game.type("gamemode creative");
        try {
            float health = golem.getHealth();
            golem.hurt(dev.damageSources().generic(), 10);
            assertEquals(health - 10, golem.getHealth());
        } finally {
            Game.type("gamemode survival");
        }
    }

    /** Full energy and resolve, the slot open; chooses and presses; true if it cast. */
    private boolean cast(RingState state, Ability ability) {
        state.setEnergy(state.capacity());
        state.setResolve(1);
        state.setReadyAt(ability.readyKey(), 0, dev.level().getGameTime());
        press(ability);
        return state.readyAt(ability.readyKey()) > dev.level().getGameTime() && state.energy() < state.capacity();
    }

    /** The wheel's choice, the power key, the wind-up. */
    private void press(Ability ability) {
        Stage.choose(ability.light(), ability.id());
        assertEquals(ability.id(), RingService.worn(dev).pick(ability.light()));
        String out = Game.type("key power") + Game.type("tick " + (ability.base().windUp() + 1));
        assertFalse(out.contains("error:"), out);
    }
}
