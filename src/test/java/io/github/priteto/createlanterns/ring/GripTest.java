/*
 * Tests the ring's grip on a mob, worked by Dev through typed keys, wheel scrolls and ticks.
 * Stage.set gives the player before each test, and Stage.strike clears the stage after it. The
 * single test is one ordered sequence: take, lift, reach, spin, charge and hurl, stop at a wall,
 * then take, pin, retake and let go. Each step depends on the one before.
 */
package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The grip as Dev works it: the grip key, the wheel, the turn key, attack and use. */
class GripTest {

    /**
     * Set again before each test from Stage.set, and used by the cleanup to see whether anything
     * is still held.
     */
    private ServerPlayer dev;

    @BeforeEach
    void stage() {
        dev = Stage.set();
    }

    @AfterEach
    void clear() {
        // If a failed test left something held, the grip key is pressed once more to let it go
        // before the stage is cleared.
        if (HeldEntities.held(dev) != null) Game.type("key grip");
        Stage.strike();
    }

    /** Take a mob, hold it up before the eyes, reach it out, spin it, wind and hurl it; then take, pin and let go. */
    @Test
    void takeHoldReachSpinWindHurlPinAndLetGo() {
        RingState state = Stage.wear("green");
        Zombie zombie = Stage.mob(EntityType.ZOMBIE, 0, 3);
        float energy = state.energy();
        Game.type("tick 1");
        Game.type("key grip");
        assertSame(zombie, HeldEntities.held(dev));
        // Taking hold costs ring energy, so the energy must drop below the value read before the
        // grip.
        assertTrue(state.energy() < energy);
        Game.type("tick 20");
        assertTrue(zombie.getY() > dev.getY() + 0.3, "lifted: " + zombie.position());

        double near = HeldEntities.distance(dev);
        Game.type("scroll 6");
        // Six wheel steps must push the hold distance out by more than 2 blocks from where it
        // started.
        assertTrue(HeldEntities.distance(dev) > near + 2, near + " -> " + HeldEntities.distance(dev));
        Game.type("tick 20");
        assertTrue(zombie.position().distanceTo(dev.getEyePosition()) > 4.5, "reached out: " + zombie.position());

        Quaterniond before = new Quaterniond(HeldEntities.orientation(zombie));
        // While the turn key is down, the wheel turns the held mob instead of moving it, so one
        // scroll changes its orientation.
        Game.type("key grip_turn down");
        Game.type("scroll 1");
        Game.type("key grip_turn up");
        Game.type("tick 2");
        assertFalse(before.equals(HeldEntities.orientation(zombie), 1e-6));

        Game.type("key attack down");
        // Holding attack for WIND_CHARGE_TICKS charges the wind-up, so the boost is above 1 by the
        // time attack is released.
        Game.type("tick " + RingGrip.WIND_CHARGE_TICKS);
        assertTrue(RingGrip.windBoost(dev) > 1);
        Game.type("key attack up");
        Game.type("tick 1");
        assertFalse(HeldEntities.isHeld(zombie));
        assertTrue(HeldEntities.loose(zombie));
        // Releasing attack throws the mob: it is no longer held, it is marked loose, and its z
        // speed is above 0.5, along the direction Dev faces.
        assertTrue(zombie.getDeltaMovement().z > 0.5, "hurled ahead: " + zombie.getDeltaMovement());
        // It flies on until a wall ahead stops it.
        int wallZ = (int) Math.floor(zombie.getZ()) + 4;
        Iterable<BlockPos> wall = BlockPos.betweenClosed(zombie.getBlockX() - 3, zombie.getBlockY() - 3, wallZ, zombie.getBlockX() + 3, zombie.getBlockY() + 4, wallZ);
        wall.forEach(at -> dev.level().setBlock(at, Blocks.STONE.defaultBlockState(), 3));
        Game.type("tick 10");
        // "Stopped" means the mob ends within 2 blocks before the wall and its box does not pass
        // the wall's face.
        assertTrue(zombie.getZ() > wallZ - 2 && zombie.getBoundingBox().maxZ <= wallZ + 1e-6, "stopped by the wall: " + zombie.position());
        wall.forEach(at -> dev.level().setBlock(at, Blocks.AIR.defaultBlockState(), 3));

        Zombie other = Stage.mob(EntityType.ZOMBIE, 0, 3);
        Game.type("tick 1");
        Game.type("key grip");
        Game.type("tick 10");
        // Use while holding pins the mob where it is and releases the hold; ten more ticks must
        // leave it at exactly the same position.
        Game.type("key use");
        assertTrue(HeldEntities.pinned(other));
        assertEquals(null, HeldEntities.held(dev));
        Vec3 pinnedAt = other.position();
        Game.type("tick 10");
        assertEquals(pinnedAt, other.position());

        // Grip on a pinned mob takes it again, and a second grip lets it go, both unpinned and
        // unheld.
        Game.type("key grip");
        assertSame(other, HeldEntities.held(dev));
        Game.type("key grip");
        assertFalse(HeldEntities.isHeld(other));
        assertFalse(HeldEntities.pinned(other));
    }
}
