/*
 * Checks that a zombie gripped by a ring wearer has its own SELF moves replaced by a steered step.
 * The wearer grips it with a grip payload and one tick passes, then three moves are compared with
 * the spot the first one reached. The finally block lets go, discards the zombie and tidies the
 * wearer, so no grip or mob outlasts the test.
 */
package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.network.GripPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A held mob's own move goes where its holder steers it (HeldEntities.steer, through Entity.move). */
class HeldMoveTest {

    @Test
    void aHeldMobMovingItselfTakesTheHoldersStepAndNoMore() {
        ServerPlayer player = Wearers.wearing("Lifter");
        player.moveTo(600.5, 70, 0.5, 0, 0);
        Zombie zombie = EntityType.ZOMBIE.create(player.serverLevel());
        // The zombie starts 4 blocks toward +z from the player (z 4.5 against 0.5), at the same x
        // and height.
        zombie.moveTo(600.5, 70, 4.5, 0, 0);
        player.serverLevel().addFreshEntity(zombie);
        try {
            // Twenty ticks pass before the grip payload is sent.
            Game.type("tick 20");
            Wearers.send(player, GripPayload.takeEntity(zombie.getId()));
            assertTrue(HeldEntities.isHeld(zombie));
            // The server's tick stored this tick's step; the mob's own walk then asks for 5 blocks east.
            Game.type("tick 1");
            Vec3 from = zombie.position();
            zombie.move(MoverType.SELF, new Vec3(5, 0, 0));
            // This only asks that the x change differ from the asked 5 blocks by more than 0.001,
            // so any steered step passes and a plain walk of exactly 5 fails.
            assertTrue(Math.abs(zombie.getX() - from.x - 5) > 1e-3, "steered, not walked: " + zombie.position().subtract(from));
            Vec3 steered = zombie.position();
            zombie.move(MoverType.SELF, new Vec3(5, 0, 0));
            // Exact equality: a second SELF move in the same tick must not move the zombie at all.
            assertEquals(steered, zombie.position(), "a second self-move in the tick goes nowhere");
            zombie.move(MoverType.PLAYER, new Vec3(1, 0, 0));
            // MoverType.PLAYER is not steered: from the steered spot, a 1-block push must land
            // exactly 1 block east, within 1e-6.
            assertEquals(steered.x + 1, zombie.getX(), 1e-6, "a push is not steered");
        } finally {
            Wearers.send(player, GripPayload.of(GripPayload.Action.LET_GO));
            zombie.discard();
            Wearers.tidy(player);
        }
    }
}
