package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.network.GripPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The grip as the client's grip payloads drive it. */
class GripTest {

    private ServerPlayer dev;

    @BeforeEach
    void stage() {
        dev = Stage.set();
    }

    @AfterEach
    void clear() {
        PacketDistributor.sendToServer(GripPayload.of(GripPayload.Action.LET_GO));
        Stage.strike();
    }

    /** Take a mob, hold it up before the eyes, reach it out, spin it, wind and hurl it; then take, pin and let go. */
    @Test
    void takeHoldReachSpinWindHurlPinAndLetGo() {
        RingState state = Stage.wear("green");
        Zombie zombie = Stage.mob(EntityType.ZOMBIE, 0, 3);
        float energy = state.energy();
        send(GripPayload.takeEntity(zombie.getId()));
        assertSame(zombie, HeldEntities.held(dev));
        assertTrue(state.energy() < energy);
        Game.type("tick 20");
        assertTrue(zombie.getY() > dev.getY() + 0.3, "lifted: " + zombie.position());

        send(GripPayload.reach(6));
        assertEquals(6, HeldEntities.distance(dev), 1e-6);
        Game.type("tick 20");
        assertTrue(zombie.position().distanceTo(dev.getEyePosition()) > 4.5, "reached out: " + zombie.position());

        Quaterniond before = new Quaterniond(HeldEntities.orientation(zombie));
        send(GripPayload.spin(0.5, 0, 0));
        Game.type("tick 2");
        assertFalse(before.equals(HeldEntities.orientation(zombie), 1e-6));

        send(GripPayload.wind(true));
        Game.type("tick " + RingGrip.WIND_CHARGE_TICKS);
        assertTrue(RingGrip.windBoost(dev) > 1);
        send(GripPayload.of(GripPayload.Action.HURL));
        assertFalse(HeldEntities.isHeld(zombie));
        assertTrue(HeldEntities.loose(zombie));
        assertTrue(zombie.getDeltaMovement().z > 0.5, "hurled ahead: " + zombie.getDeltaMovement());
        // It flies on until a wall ahead stops it.
        int wallZ = (int) Math.floor(zombie.getZ()) + 4;
        Iterable<BlockPos> wall = BlockPos.betweenClosed(zombie.getBlockX() - 3, zombie.getBlockY() - 3, wallZ, zombie.getBlockX() + 3, zombie.getBlockY() + 4, wallZ);
        wall.forEach(at -> dev.level().setBlock(at, Blocks.STONE.defaultBlockState(), 3));
        Game.type("tick 10");
        assertTrue(zombie.getZ() > wallZ - 2 && zombie.getBoundingBox().maxZ <= wallZ + 1e-6, "stopped by the wall: " + zombie.position());
        wall.forEach(at -> dev.level().setBlock(at, Blocks.AIR.defaultBlockState(), 3));

        Zombie other = Stage.mob(EntityType.ZOMBIE, 0, 3);
        send(GripPayload.takeEntity(other.getId()));
        Game.type("tick 10");
        send(GripPayload.of(GripPayload.Action.PIN));
        assertTrue(HeldEntities.pinned(other));
        assertEquals(null, HeldEntities.held(dev));
        Vec3 pinnedAt = other.position();
        Game.type("tick 10");
        assertEquals(pinnedAt, other.position());

        send(GripPayload.takeEntity(other.getId()));
        assertSame(other, HeldEntities.held(dev));
        send(GripPayload.of(GripPayload.Action.LET_GO));
        assertFalse(HeldEntities.isHeld(other));
        assertFalse(HeldEntities.pinned(other));
    }

    private static void send(GripPayload payload) {
        PacketDistributor.sendToServer(payload);
    }
}
