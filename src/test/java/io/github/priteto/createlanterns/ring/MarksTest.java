package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Light marks on bodies, as their tick and the blows that meet them play them out. */
class MarksTest {

    private ServerPlayer dev;

    @BeforeEach
    void stage() {
        dev = Stage.set();
    }

    @AfterEach
    void clear() {
        Stage.strike();
    }

    /** Red plasma leaves its caster unhurt and is stopped by a green shield in its way, which it wears. */
    @Test
    void plasmaLeavesItsCasterAndAShieldInItsWayTakesIt() {
        Stage.wear("red");
        Zombie zombie = Stage.mob(EntityType.ZOMBIE, 0, 6);
        LightMarks.Mark shield = LightMarks.put(zombie, LightMarks.Kind.SHIELD, 600, 40, 0x00ff00, null);
        float health = dev.getHealth(), zombieHealth = zombie.getHealth();
        Stage.cast("red", "plasma");
        Game.type("tick 6");
        assertTrue(dev.level().getEntitiesOfClass(RagePlasma.class, dev.getBoundingBox().inflate(40)).isEmpty());
        assertEquals(health, dev.getHealth());
        assertEquals(zombieHealth, zombie.getHealth());
        assertTrue(LightMarks.get(zombie, LightMarks.Kind.SHIELD).amount() < shield.amount());
    }

    /** A corroding mark hurts once a second while its giver's ring is lit, and ends at its time. */
    @Test
    void aCorrodingMarkHurtsUntilItEnds() {
        Stage.wear("red");
        Zombie zombie = Stage.mob(EntityType.ZOMBIE, 0, 3);
        LightMarks.put(zombie, LightMarks.Kind.CORRODING, 45, 2, 0xff0000, dev);
        float health = zombie.getHealth();
        Game.type("tick 46");
        assertEquals(health - 4, zombie.getHealth());
        assertFalse(LightMarks.has(zombie, LightMarks.Kind.CORRODING));
    }
}
