package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.network.PowerChoicePayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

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

    /** Green's resolve raises a shield; a foe's plasma flying at it is stopped and wears the shield, not the bearer. */
    @Test
    void aShieldStopsAProjectileAndWears() {
        Stage.wear("green");
        PacketDistributor.sendToServer(new PowerChoicePayload("green", "resolve"));
        Game.type("key power");
        Game.type("tick 8");
        LightMarks.Mark shield = LightMarks.get(dev, LightMarks.Kind.SHIELD);
        assertNotNull(shield);

        Zombie zombie = Stage.mob(EntityType.ZOMBIE, 0, 6);
        RagePlasma plasma = new RagePlasma(dev.level(), zombie);
        plasma.setStrength(0.2F);
        plasma.setPos(dev.getX(), dev.getY() + 1, dev.getZ() + 2.5);
        plasma.setDeltaMovement(new Vec3(0, 0, -1));
        dev.level().addFreshEntity(plasma);
        float health = dev.getHealth();
        Game.type("tick 4");
        assertTrue(plasma.isRemoved());
        assertEquals(health, dev.getHealth());
        assertTrue(LightMarks.get(dev, LightMarks.Kind.SHIELD).amount() < shield.amount());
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
