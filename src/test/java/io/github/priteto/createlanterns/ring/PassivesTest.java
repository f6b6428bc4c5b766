/*
 * Puts a ring of each light on the staged player and checks its passive. Orange makes a killed
 * player drop extra items. Eight lights give their bonus after 80 ticks of the ring tick. Yellow,
 * white and black answer a blow or an effect straight away. Every test starts from Stage.set and
 * ends with Stage.strike.
 */
package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each light's passive, as the ring tick (once a second) and the damage and effect events bring it on. */
class PassivesTest {

    private ServerPlayer dev;

    @BeforeEach
    void stage() {
        dev = Stage.set();
    }

    @AfterEach
    void clear() {
        Stage.strike();
    }

    /** Orange: what a foe it kills drops (a player's whole inventory) comes with extra half stacks. */
    @Test
    void orangeKillsDropExtra() {
        Stage.wear("orange");
        ServerPlayer hoarder = Game.player("Hoarder");
        hoarder.teleportTo(dev.getX(), dev.getY(), dev.getZ() + 2);
        // Slots 0 to 19 get full stacks of glass, so more than twenty item entities near the body
        // means something dropped beyond those stacks.
        for (int i = 0; i < 20; i++) hoarder.getInventory().items.set(i, new ItemStack(Items.GLASS, 64));
        Game.type("attack Hoarder 1000");
        assertTrue(dev.level().getEntitiesOfClass(ItemEntity.class, hoarder.getBoundingBox().inflate(3)).size() > 20);
        // The typed commands act as Hoarder from here on, which respawns the player that was just
        // killed.
        Game.type("as Hoarder");
        Game.type("respawn");
    }

    /** What a lit ring gives its wearer each second. */
    @ParameterizedTest
    @ValueSource(strings = {"red", "blue", "violet", "black", "xbox", "steam", "whatsapp", "miku"})
    void aLitRingsPassiveComesWithTheTick(String light) {
        Stage.wear(light);
        // The tamed wolf gives violet a pet to mark. The low health, empty air and exhaustion of 3
        // give blue, black and xbox something to restore.
        Wolf pet = Stage.mob(EntityType.WOLF, 2, 0);
        pet.tame(dev);
        dev.setHealth(4);
        dev.setAirSupply(0);
        dev.getFoodData().setExhaustion(3);
        // Eighty ticks are four seconds, so the once-a-second ring tick runs several times.
        Game.type("tick 80");
        switch (light) {
            case "red" -> assertTrue(LightMarks.has(dev, LightMarks.Kind.ENRAGED));
            case "blue" -> assertTrue(dev.getHealth() > 4);
            case "violet" -> assertTrue(LightMarks.has(pet, LightMarks.Kind.CHERISHED));
            case "black" -> assertEquals(dev.getMaxAirSupply(), dev.getAirSupply());
            case "xbox" -> assertTrue(dev.getFoodData().getExhaustionLevel() < 3);
            case "steam" -> assertTrue(dev.hasEffect(MobEffects.FIRE_RESISTANCE));
            case "whatsapp" -> assertTrue(dev.hasEffect(MobEffects.MOVEMENT_SPEED));
            case "miku" -> assertTrue(dev.hasEffect(MobEffects.JUMP));
            // A light added to the value list without a case here fails the test.
            default -> throw new IllegalArgumentException(light);
        }
    }

    /** Yellow frightens what it strikes; white saves its wearer from a lethal blow; black is not withered. */
    @Test
    void passivesThatAnswerBlowsAndEffects() {
        Stage.wear("yellow");
        Zombie zombie = Stage.mob(EntityType.ZOMBIE, 0, 2);
        zombie.hurt(dev.damageSources().playerAttack(dev), 1);
        assertTrue(LightMarks.of(zombie, LightMarks.Kind.AFRAID, dev));

        Stage.wear("white");
        dev.setHealth(6);
        // From 6 health a 1000-point generic hit would kill; white must leave the wearer alive at
        // exactly half of max health.
        dev.hurt(dev.damageSources().generic(), 1000);
        assertTrue(dev.isAlive());
        assertEquals(dev.getMaxHealth() / 2, dev.getHealth());

        Stage.wear("black");
        // Wither is checked straight after it is added, with no tick between, so black must refuse
        // the effect as it is applied.
        dev.addEffect(new MobEffectInstance(MobEffects.WITHER, 100));
        assertFalse(dev.hasEffect(MobEffects.WITHER));
    }
}
