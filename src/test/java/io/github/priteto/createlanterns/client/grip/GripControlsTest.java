/*
 * Drives the grip key against a zombie placed ahead of Dev on a 9×9 stone floor at y 99. take
 * grabs the zombie and checks the take payload. The tests then turn Dev and check the zombie
 * swings with him, and check the let-go payload. They also spin the held body with the turn key
 * and mouse, reel it in with the wheel, and hurl it with attack. The AfterEach discards the
 * zombie, returns Dev home with the ring still on, then pulls the ring and removes the floor.
 */
package io.github.priteto.createlanterns.client.grip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.network.GripPayload;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The grip key: take the entity in sight, and let it go again. */
class GripControlsTest {

    private final ServerPlayer dev = Game.player("Dev");
    /**
     * Set by take, and null if a test failed before take found it.
     */
    private Zombie zombie;
    private final net.minecraft.world.phys.Vec3 was = dev.position();
    private final float yaw = dev.getYRot();
    private final float pitch = dev.getXRot();

    @AfterEach
    void clear() {
        if (zombie != null) zombie.discard();
        // Home with the ring still on: its landing watch follows, and does not read the way down as a fall when a ring is next worn.
        dev.teleportTo(dev.serverLevel(), was.x, was.y, was.z, yaw, pitch);
        dev.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        Game.type("tick 1");
        // The ring comes off only after the tick, so the move home is seen while the ring is worn.
        RingService.pullOff(dev, true);
        // The floor is removed after the ring is off, and a last tick follows.
        floor(Blocks.AIR);
        Game.type("tick 1");
    }

    @Test
    void theGripKeyTakesTheEntityInSightWhichFollowsTheTurningBearerAndLetsItGo() {
        take();
        Game.type("look 90 0");
        Game.type("tick 20");
        // Dev starts facing +z with the zombie ahead. Turning him to yaw 90 faces -x, so after 20
        // ticks a held zombie must have moved below x -1.5.
        assertTrue(zombie.getX() < -1.5, "held to the west now: " + zombie.position());
        List<CustomPacketPayload> sent = Game.clientSends(() -> Game.type("key grip"));
        // With a body held, the grip key sends only LET_GO.
        assertEquals(List.of(GripPayload.of(GripPayload.Action.LET_GO)), sent);
    }

    @Test
    void withTheTurnKeyDownTheMouseSpinsTheHeldBodyNotTheView() {
        take();
        float yawBefore = Minecraft.getInstance().player.getYRot();
        Game.type("key grip_turn down");
        try {
            // The mouse moves while the turn key is down, and the client's view yaw must not
            // change.
            Game.type("mouse 100 -50");
            assertEquals(yawBefore, Minecraft.getInstance().player.getYRot());
            // The spin request goes out on the following tick, so the capture wraps the tick and
            // not the mouse move.
            List<CustomPacketPayload> sent = Game.clientSends(() -> Game.type("tick 1"));
            assertTrue(sent.stream().anyMatch(p -> p instanceof GripPayload grip && grip.action() == GripPayload.Action.SPIN), sent.toString());
        } finally {
            // The key is released in finally so later mouse moves turn the view again.
            Game.type("key grip_turn up");
        }
        Game.type("mouse 100 0");
        // Once the key is up, the same kind of mouse move turns the view.
        assertTrue(Minecraft.getInstance().player.getYRot() != yawBefore);
    }

    @Test
    void theWheelReelsTheHeldBodyInAndAnAttackHurlsIt() {
        take();
        // Five ticks let the held body settle before its distance is taken as the start.
        Game.type("tick 5");
        double far = zombie.distanceTo(dev);
        List<CustomPacketPayload> reeled = Game.clientSends(() -> Game.type("scroll -2"));
        assertTrue(reeled.stream().anyMatch(p -> p instanceof GripPayload grip && grip.action() == GripPayload.Action.REACH), reeled.toString());
        Game.type("tick 10");
        // Ten ticks after the REACH payload, the body must be over half a block closer.
        assertTrue(zombie.distanceTo(dev) < far - 0.5, far + " -> " + zombie.distanceTo(dev));
        List<CustomPacketPayload> hurled = Game.clientSends(() -> Game.type("key attack"));
        assertTrue(hurled.contains(GripPayload.of(GripPayload.Action.HURL)), hurled.toString());
        // A speed above 0.5 after the HURL payload shows the server threw the body.
        assertTrue(zombie.getDeltaMovement().length() > 0.5, "thrown: " + zombie.getDeltaMovement());
    }

    /** Dev, with a lit ring, takes a zombie summoned three blocks ahead with the grip key. */
    private void take() {
        RingService.bestow(dev, new ItemStack(GLItems.POWER_RING.get()));
        RingState state = RingService.worn(dev);
        // Capacity is raised to at least 100 and filled, as the grip key needs a lit ring.
        state.setCapacity(Math.max(state.capacity(), 100));
        state.setEnergy(state.capacity());
        floor(Blocks.STONE);
        // Dev stands on the floor at y 99, facing +z (yaw 0, pitch 0).
        dev.teleportTo(dev.serverLevel(), 0.5, 100, 0.5, 0, 0);
        Game.type("summon zombie");
        // Takes the first zombie within four blocks of Dev; getFirst throws if none was summoned
        // there.
        zombie = dev.serverLevel().getEntitiesOfClass(Zombie.class, dev.getBoundingBox().inflate(4)).getFirst();
        Game.type("tick 1");

        // A one-slot array lets the lambda hand back the typed command's output.
        String[] out = new String[1];
        List<CustomPacketPayload> sent = Game.clientSends(() -> out[0] = Game.type("key grip"));
        // The grip key sends exactly one take payload, carrying the zombie's entity id.
        assertEquals(List.of(GripPayload.takeEntity(zombie.getId())), sent);
        // The output must show the server sending the grips update back to Dev.
        assertTrue(out[0].contains("[payload] Dev <- createlanterns:grips"), out[0]);
    }

    private void floor(net.minecraft.world.level.block.Block block) {
        // The flag 3 setBlock is applied to each position of the 9×9 square at y 99 from -4 to 4.
        for (BlockPos at : BlockPos.betweenClosed(-4, 99, -4, 4, 99, 4)) dev.level().setBlock(at, block.defaultBlockState(), 3);
    }
}
