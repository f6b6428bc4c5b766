package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Zones of light opened by their powers, and what they do to those inside; the sworn and the risen. */
class ZonesTest {

    private ServerPlayer dev;

    @BeforeEach
    void stage() {
        dev = Stage.set();
    }

    @AfterEach
    void clear() {
        Stage.strike();
    }

    private LightZone zone(LightZone.Kind kind) {
        return LightZone.find((ServerLevel) dev.level(), dev.position(), kind);
    }

    /** The cage holds the foe it closed on: one who steps out is put back and struck. */
    @Test
    void theCageHoldsAFoeIn() {
        Stage.wear("yellow");
        Zombie zombie = Stage.mob(EntityType.ZOMBIE, 0, 2);
        Stage.cast("yellow", "cage");
        LightZone cage = zone(LightZone.Kind.CAGE);
        assertNotNull(cage);
        zombie.teleportTo(zombie.getX(), zombie.getY(), zombie.getZ() + cage.radius() + 3);
        float health = zombie.getHealth();
        Game.type("tick 2");
        assertTrue(zombie.position().distanceTo(cage.centre()) < cage.radius() + 1, "put back: " + zombie.position());
        assertTrue(zombie.getHealth() < health);
    }

    /** The sanctuary drives a foe out. */
    @Test
    void theSanctuaryDrivesAFoeOut() {
        Stage.wear("blue");
        Stage.cast("blue", "sanctuary");
        LightZone sanctuary = zone(LightZone.Kind.SANCTUARY);
        assertNotNull(sanctuary);
        Zombie zombie = Stage.mob(EntityType.ZOMBIE, 1, 1);
        double from = zombie.position().distanceTo(sanctuary.centre());
        Game.type("tick 10");
        assertTrue(zombie.position().distanceTo(sanctuary.centre()) > from + 1, "pushed out: " + zombie.position());
    }

    /** The night swears the undead in it to its bearer, and what dies in it rises sworn. */
    @Test
    void theNightSwearsTheUndeadAndRaisesTheDead() {
        Stage.wear("black");
        Zombie zombie = Stage.mob(EntityType.ZOMBIE, 0, 4);
        Stage.cast("black", "night");
        assertNotNull(zone(LightZone.Kind.NIGHT));
        Game.type("tick 20");
        assertTrue(Sworn.to(zombie, dev));

        IronGolem foe = Stage.mob(EntityType.IRON_GOLEM, 3, 3);
        foe.setTarget(dev);
        foe.hurt(dev.damageSources().playerAttack(dev), 1000);
        assertEquals(1, dev.level().getEntitiesOfClass(Zombie.class, dev.getBoundingBox().inflate(16),
                risen -> risen != zombie && Sworn.to(risen, dev)).size());
    }

    /** The day sears the undead and mends the bearer. */
    @Test
    void theDaySearsTheUndeadAndMends() {
        Stage.wear("white");
        Zombie zombie = Stage.mob(EntityType.ZOMBIE, 0, 4);
        dev.setHealth(6);
        Stage.cast("white", "day");
        assertNotNull(zone(LightZone.Kind.DAY));
        Game.type("tick 20");
        assertTrue(dev.getHealth() > 6);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth() || LightMarks.has(zombie, LightMarks.Kind.SEARING));
    }

    /** The red ring lifts the foes in it and slams them down. */
    @Test
    void theRedRingLiftsAndSlams() {
        Stage.wear("xbox");
        Zombie zombie = Stage.mob(EntityType.ZOMBIE, 0, 4);
        double ground = zombie.getY();
        Stage.cast("xbox", "red_ring_of_death");
        assertNotNull(zone(LightZone.Kind.RED_RING));
        Game.type("tick " + LightZone.RED_RING_SPIN_UP);
        assertTrue(zombie.getY() > ground + 0.5, "lifted: " + zombie.position());
        float health = zombie.getHealth();
        Game.type("tick " + (LightZone.RED_RING_TICKS - LightZone.RED_RING_SPIN_UP + 10));
        assertTrue(zombie.getHealth() < health || !zombie.isAlive());
    }
}
