package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Knock-back of ring bearers, taken over from the game: the blow's push at the tick's end, told to the client. */
class KnockbackTest {

    private ServerPlayer dev;

    @BeforeEach
    void stage() {
        dev = Stage.set();
    }

    @AfterEach
    void clear() {
        dev.setDeltaMovement(Vec3.ZERO);
        Stage.strike();
    }

    /** A heavy blow throws the bearer away from the striker and the push is sent; a light one moves nothing. */
    @Test
    void aHeavyBlowThrowsTheBearerAndALightOneDoesNot() {
        Stage.wear("green");
        Zombie zombie = Stage.mob(EntityType.ZOMBIE, 0, 2);
        dev.hurt(dev.damageSources().mobAttack(zombie), 15);
        String out = Game.type("tick 1");
        assertTrue(out.contains("[payload] Dev <- createlanterns:knockback"), out);
        assertTrue(dev.getDeltaMovement().z < -0.3, "thrown away from the zombie: " + dev.getDeltaMovement());
        assertTrue(Knockback.thrown(dev));

        dev.setDeltaMovement(Vec3.ZERO);
        dev.setHealth(dev.getMaxHealth());
        Game.type("tick 5");
        dev.hurt(dev.damageSources().mobAttack(zombie), 2);
        out = Game.type("tick 1");
        assertFalse(out.contains("createlanterns:knockback"), out);
        assertEquals(Vec3.ZERO, dev.getDeltaMovement());
    }
}
