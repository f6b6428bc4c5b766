package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.network.ShoulderAimPayload;

import io.github.priteto.createlanterns.registry.GLDataComponents;
import io.github.priteto.createlanterns.weapon.Weapons;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Shoulder lasers as a player drives them: chosen on the ability wheel, summoned by the power key, aimed by the look, joined by sneaking. */
class ShoulderLasersTest {

    private ServerPlayer dev;

    @BeforeEach
    void stage() {
        dev = Stage.set();
    }

    @AfterEach
    void clear() {
        Game.type("key sneak up");
        ShoulderLasers.dismiss(dev);
        Stage.strike();
    }

    /** Summoned on the key, they charge, fire at the aimed foe, join into one beam with two rings, and go on the key again. */
    @Test
    void summonAimJoinAndDismiss() {
        RingState state = Stage.wear("green");
        ItemStack blue = Stage.ring("blue");
        blue.set(GLDataComponents.BOND, RingBond.of(dev));
        assertEquals(RingService.Outcome.WORN, RingService.putOnOther(dev, blue, worn -> {}));
        Zombie zombie = Stage.mob(EntityType.ZOMBIE, 0, 6);
        Stage.choose("green", ShoulderLasers.ID);
        List<CustomPacketPayload> sent = Game.clientSends(() -> {
            Game.type("key power");
            Game.type("tick 5");
        });
        assertTrue(ShoulderLasers.summoned(dev));
        assertEquals(2, ShoulderLasers.rifles(dev));

        float health = zombie.getHealth();
        sent.addAll(Game.clientSends(() -> Game.type("tick 60")));
        assertTrue(sent.contains(new ShoulderAimPayload(zombie.getId())), "the client aims at what Dev looks at: " + sent);
        assertTrue(zombie.getHealth() < health || !zombie.isAlive(), "the rifles hit what they aim at");

        Game.type("key sneak down");
        Game.type("tick 2");
        assertTrue(ShoulderLasers.joined(dev));
        assertTrue(state.shoulderJoined());

        Game.type("key power");
        assertFalse(ShoulderLasers.summoned(dev));
        assertEquals(0, state.shoulders());
    }

    /** A rifle's beam of more power meeting a shoulder laser head on overpowers it: the laser goes and its side rests. */
    @Test
    void aStrongerRifleBeamOverpowersTheLaser() {
        RingState state = Stage.wear("green");
        Weapons.builder("Rifler", 7200);
        try {
            Weapons.build(7200, "weapon_mount", "weapon_cog", "laser_rifle");
            Game.type("hold createlanterns:laser_cell 8");
            Game.type("useon 7200 65 3");
            Game.type("hold minecraft:redstone_block");
            Game.type("useon 7201 62 3");
            Game.type("tick 40");
            Game.type("as Dev");
            // Below the rifle, its laser hovering under the rifle's muzzle, looking up into the beam.
            dev.teleportTo(7201.625, 40, 6);
            for (int z = 5; z <= 6; z++) dev.serverLevel().setBlock(new BlockPos(7201, 39, z), Blocks.STONE.defaultBlockState(), 3);
            Game.type("look 0 -90");
            Stage.choose("green", ShoulderLasers.ID);
            Game.type("key power");
            String out = Game.type("tick 60");
            assertTrue(out.contains("[Dev] action bar: Your shoulder laser was overpowered"), out);
            assertFalse(ShoulderLasers.summoned(dev));
            assertTrue(ShoulderLasers.resting(state, 0, dev.level().getGameTime()));
        } finally {
            Weapons.clear(7200, new BlockPos(7201, 62, 3));
            for (int z = 5; z <= 6; z++) dev.serverLevel().setBlock(new BlockPos(7201, 39, z), Blocks.AIR.defaultBlockState(), 3);
            state.setReadyAt(ShoulderLasers.restKey(0), 0, dev.level().getGameTime());
        }
    }
}
